/*
 * Draws an animated background of randomly jittered triangles as a scene2d actor that pauses the
 * sprite batch and renders its own mesh through a custom shader. On the first draw it triangulates
 * a jittered point grid twice the stage's size. For each triangle it bakes a base layer, a front
 * face whose first vertex carries a fold target in its texture coordinates, and a reverse-wound
 * back face. Triangles never picked as a fold target get one more back-colored triangle. Each act
 * call eases the flip position, angle and radius toward targets set by toggle and moves a second
 * flip point along a slow Lissajous path; draw passes all of these to the shader as uniforms.
 * Colors and brightness are baked in when the mesh is built, so changes to them show only after
 * dispose forces a rebuild on the next draw.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.zallalia.fastlikeafox.rendering.ShaderManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import org.poly2tri.Poly2Tri;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;
import org.poly2tri.triangulation.point.TPoint;
import org.poly2tri.triangulation.sets.PointSet;

public class FlippyThing extends Actor {

    /**
     * Read only while building the mesh: base layers use BASE_COLOR, front faces FRONT_COLOR, and
     * back faces and extra triangles BACK_COLOR.
     */
    public static Color FRONT_COLOR = new Color(0.25f, 0.49f, 0.65f, 1.0f);

    public static Color BACK_COLOR = new Color(0.5f, 0.8f, 1.0f, 1.0f);

    public static Color BASE_COLOR = new Color(0.95f, 0.95f, 0.95f, 1.0f);

    private float mExtraFlipX;

    private float mExtraFlipY;

    /**
     * Null until the first draw and again after dispose; draw treats null as the signal to
     * rebuild.
     */
    private Mesh mMesh;

    private float mMeshHeight;

    private float mMeshWidth;

    private Random mRandom;

    private ShaderProgram mShader;

    private Matrix4 mProjTransMatrix;

    /**
     * Upper bound of each triangle's shade: every triangle draws a random multiplier in
     * (brightness - 0.2, brightness], floored at 0, e.g. 0.4 to 0.6 at the default 0.6.
     */
    public float brightness;

    public float zoomFactor;

    /**
     * Each current flip value chases its target counterpart in act; the position uses the -1 (left
     * edge) to 1 (right edge) scale that toggle produces.
     */
    private float mFlipPosition;

    private float mFlipTargetPosition;

    private float mFlipAngle;

    private float mFlipTargetAngle;

    private float mFlipRadius;

    private float mFlipTargetRadius;

    float mDisplayDensity;

    float mTime;

    /**
     * Starts at rest with every target equal to its current value, so act changes nothing until
     * toggle is called; the mesh waits for the first draw because it needs the stage size.
     */
    public FlippyThing(ShaderManager shaderManager) {
        mRandom = new Random();

        mProjTransMatrix = new Matrix4();

        brightness = 0.6f;

        zoomFactor = 1.0f;

        mFlipPosition = -1.0f;
        mFlipTargetPosition = mFlipPosition;
        mFlipAngle = 0.25f;
        mFlipTargetAngle = mFlipAngle;
        mFlipRadius = 0.25f;
        mFlipTargetRadius = mFlipRadius;

        mDisplayDensity = Gdx.graphics.getDensity();

        mShader = shaderManager.getShader(ShaderManager.ShaderType.COLOR_FLIPPER);
    }

    /**
     * Builds one non-indexed triangle list with eight floats per vertex (position xy, texture
     * coordinates xy, RGBA), in the order the Mesh attributes declare at the end, so every group
     * of writes below must keep that order; runs only while no mesh exists.
     */
    private void createMesh(float width, float height, float stageWidth, float stageHeight) {
        assert mMesh == null;

        // Cells are one twelfth of the stage width, e.g. about 66.7 units on an 800-wide stage;
        // the jitter below moves each point at most a quarter cell per axis, so neighboring points
        // can never swap places.
        float triangleSize = stageWidth / 12.0f;
        int elementsPerVertex = 8;

        float x = 0.0f;
        float y = 0.0f;

        // Jittered grid of points to triangulate
        ArrayList<TriangulationPoint> points = new ArrayList<TriangulationPoint>();
        for (float py = y; py < y + height; py += triangleSize) {
            for (float px = x; px < x + width; px += triangleSize) {
                float x2 = px;
                float y2 = py;
                x2 += (mRandom.nextFloat() - 0.5f) * triangleSize / 2.0f;
                y2 += (mRandom.nextFloat() - 0.5f) * triangleSize / 2.0f;
                points.add(new TPoint(x2, y2));
            }
        }

        PointSet pointSet = new PointSet(points);
        Poly2Tri.triangulate(pointSet);

        // Nine vertices per triangle: three for the base layer, three for the front face and three
        // for the back face; extra triangles are appended later by growing the array.
        int vertexCount = pointSet.getTriangles().size() * 3 * 3;
        float[] vertices = new float[vertexCount * elementsPerVertex];

        int i = 0;
        // Base layer: texture coordinates equal the position and alpha is 1.
        for (DelaunayTriangle t : pointSet.getTriangles()) {
            float x0 = (float) t.points[0].getX();
            float y0 = (float) t.points[0].getY();
            float x1 = (float) t.points[1].getX();
            float y1 = (float) t.points[1].getY();
            float x2 = (float) t.points[2].getX();
            float y2 = (float) t.points[2].getY();
            float brightness0 = Math.max(0.0f, brightness - mRandom.nextFloat() * 0.2f);
            float brightness1 = brightness0;
            float brightness2 = brightness0;

            vertices[i++] = x0;
            vertices[i++] = y0;
            vertices[i++] = x0;
            vertices[i++] = y0;
            vertices[i++] = BASE_COLOR.r * brightness0;
            vertices[i++] = BASE_COLOR.g * brightness0;
            vertices[i++] = BASE_COLOR.b * brightness0;
            vertices[i++] = 1.0f;

            vertices[i++] = x1;
            vertices[i++] = y1;
            vertices[i++] = x1;
            vertices[i++] = y1;
            vertices[i++] = BASE_COLOR.r * brightness1;
            vertices[i++] = BASE_COLOR.g * brightness1;
            vertices[i++] = BASE_COLOR.b * brightness1;
            vertices[i++] = 1.0f;

            vertices[i++] = x2;
            vertices[i++] = y2;
            vertices[i++] = x2;
            vertices[i++] = y2;
            vertices[i++] = BASE_COLOR.r * brightness2;
            vertices[i++] = BASE_COLOR.g * brightness2;
            vertices[i++] = BASE_COLOR.b * brightness2;
            vertices[i++] = 1.0f;
        }

        HashSet<DelaunayTriangle> neighbors = new HashSet<DelaunayTriangle>();
        HashSet<Vector2> foldedTriangles = new HashSet<Vector2>();

        for (DelaunayTriangle t : pointSet.getTriangles()) {
            float x0 = (float) t.points[0].getX();
            float y0 = (float) t.points[0].getY();
            float x1 = (float) t.points[1].getX();
            float y1 = (float) t.points[1].getY();
            float x2 = (float) t.points[2].getX();
            float y2 = (float) t.points[2].getY();
            float brightness0 = Math.max(0.0f, brightness - mRandom.nextFloat()
                    * 0.2f);
            float brightness1 = brightness0;
            float brightness2 = brightness0;

            // Pick an edge whose neighbor has not been folded over yet, rotating the vertex order to match
            DelaunayTriangle n = t.neighborCW(t.points[2]);
            // The two rotations fall back to the neighbors reported for points[0] and then
            // points[1], rotating the local vertex order in step; if the last candidate is also
            // claimed it is still used, and if it is null the triangle has no fold target.
            if (n == null || neighbors.contains(n)) {
                float tmp;

                tmp = x0;
                x0 = x1;
                x1 = x2;
                x2 = tmp;

                tmp = y0;
                y0 = y1;
                y1 = y2;
                y2 = tmp;

                n = t.neighborCW(t.points[0]);
            }
            if (n == null || neighbors.contains(n)) {
                float tmp;

                tmp = x0;
                x0 = x1;
                x1 = x2;
                x2 = tmp;

                tmp = y0;
                y0 = y1;
                y1 = y2;
                y2 = tmp;

                n = t.neighborCW(t.points[1]);
            }
            // Claiming the neighbor makes later triangles pass over it when they choose.
            if (n != null) {
                neighbors.add(n);
            }

            float xl = Math.min(x0, Math.min(x1, x2));
            float xh = Math.max(x0, Math.max(x1, x2));
            float yl = Math.min(y0, Math.min(y1, y2));
            float yh = Math.max(y0, Math.max(y1, y2));
            float cx = (xl + xh) / 2.0f;
            float cy = (yl + yh) / 2.0f;
            float shadow = Math.min(cx - x, Math.min(cy - y, Math.min(x + width
                    - cx, y + height - cy)))
                    / (8.0f * mDisplayDensity);
            shadow = Math.min(shadow, 1.f);
            // Shadow alpha for both faces is a random value in [0.35, 0.65).
            shadow = 0.5f + (mRandom.nextFloat() - 0.5f) * 0.3f;

            // The first vertex folds onto the neighbor's farthest point
            float nx1 = x1;
            float ny1 = y1;
            // Squared distances avoid a square root, and starting dist at 0 lets any point away
            // from x0,y0 win; without a neighbor the target stays at x1,y1.
            if (n != null) {
                float dist = 0.0f;
                for (int j = 0; j < 3; j++) {
                    float x4 = (float) n.points[j].getX();
                    float y4 = (float) n.points[j].getY();
                    float d = (x4 - x0) * (x4 - x0) + (y4 - y0) * (y4 - y0);
                    if (d > dist) {
                        nx1 = x4;
                        ny1 = y4;
                        dist = d;
                    }
                }
            }

            // Front face: only the first vertex's texture coordinates differ from its position,
            // carrying the fold target into the shader's texcoord attribute.
            vertices[i++] = x0;
            vertices[i++] = y0;
            vertices[i++] = nx1;
            vertices[i++] = ny1;
            vertices[i++] = FRONT_COLOR.r * brightness0;
            vertices[i++] = FRONT_COLOR.g * brightness0;
            vertices[i++] = FRONT_COLOR.b * brightness0;
            vertices[i++] = shadow;

            vertices[i++] = x1;
            vertices[i++] = y1;
            vertices[i++] = x1;
            vertices[i++] = y1;
            vertices[i++] = FRONT_COLOR.r * brightness1;
            vertices[i++] = FRONT_COLOR.g * brightness1;
            vertices[i++] = FRONT_COLOR.b * brightness1;
            vertices[i++] = shadow;

            vertices[i++] = x2;
            vertices[i++] = y2;
            vertices[i++] = x2;
            vertices[i++] = y2;
            vertices[i++] = FRONT_COLOR.r * brightness2;
            vertices[i++] = FRONT_COLOR.g * brightness2;
            vertices[i++] = FRONT_COLOR.b * brightness2;
            vertices[i++] = shadow;

            // Keys the fold-target triangle by its coordinate sums (three times its centroid)
            // truncated to integers, so later passes compare triangles by position instead of
            // identity; any two triangles whose sums truncate alike share a key.
            foldedTriangles.add(new Vector2((int) (nx1 + x1 + x2),
                    (int) (ny1 + y1 + y2)));

            // Back face: the same three vertices in reverse winding order
            int j = i - 3 * elementsPerVertex;
            // j points at the front face just written; k = 0 copies its third vertex and k = 2 its
            // first, reversing the winding so that with GL_CULL_FACE on in draw only one face of
            // each pair survives culling. Colors come from BACK_COLOR, but alpha (a + 3 after four
            // reads is the eighth float) keeps the front's shadow.
            for (int k = 0; k < 3; k++) {
                int a = j + (2 - k) * elementsPerVertex;
                vertices[i++] = vertices[a++];
                vertices[i++] = vertices[a++];
                vertices[i++] = vertices[a++];
                vertices[i++] = vertices[a++];
                vertices[i++] = BACK_COLOR.r * brightness0;
                vertices[i++] = BACK_COLOR.g * brightness0;
                vertices[i++] = BACK_COLOR.b * brightness0;
                vertices[i++] = vertices[a + 3];
            }
        }

        // Counts triangles whose own key was never recorded as a fold target; this loop and the
        // filling loop below must compute the key identically, or the grown array would not match
        // what gets written into it.
        int additionalVertices = 0;
        for (DelaunayTriangle t : pointSet.getTriangles()) {
            float x0 = (float) t.points[0].getX();
            float y0 = (float) t.points[0].getY();
            float x1 = (float) t.points[1].getX();
            float y1 = (float) t.points[1].getY();
            float x2 = (float) t.points[2].getX();
            float y2 = (float) t.points[2].getY();
            float brightness0 = 0.5f * Math.max(0.0f, brightness
                    - mRandom.nextFloat() * 0.2f);
            float brightness1 = 0.5f * brightness0;
            float brightness2 = 0.5f * brightness0;
            Vector2 tv = new Vector2((int) (x0 + x1 + x2), (int) (y0 + y1 + y2));
            if (!foldedTriangles.contains(tv)) {
                additionalVertices++;
            }
        }

        if (additionalVertices > 0) {
            // Each uncovered triangle adds three vertices, e.g. 40 of them add 120 vertices and
            // 960 floats; Arrays.copyOf keeps everything written so far, and i carries on from the
            // end of the back faces.
            vertexCount += 3 * additionalVertices;
            vertices = Arrays.copyOf(vertices, vertices.length + additionalVertices * 3
                    * elementsPerVertex);

            for (DelaunayTriangle t : pointSet.getTriangles()) {
                float x0 = (float) t.points[0].getX();
                float y0 = (float) t.points[0].getY();
                float x1 = (float) t.points[1].getX();
                float y1 = (float) t.points[1].getY();
                float x2 = (float) t.points[2].getX();
                float y2 = (float) t.points[2].getY();
                float brightness0 = Math.max(0.0f, brightness - mRandom.nextFloat() * 0.2f);
                float brightness1 = brightness0;
                float brightness2 = brightness0;

                Vector2 tv = new Vector2((int) (x0 + x1 + x2), (int) (y0 + y1 + y2));
                // Uses the same test as the counting loop, so exactly as many triangles are
                // written as were counted.
                if (foldedTriangles.contains(tv)) {
                    continue;
                }

                vertices[i++] = x0;
                vertices[i++] = y0;
                vertices[i++] = x0;
                vertices[i++] = y0;
                vertices[i++] = BACK_COLOR.r * brightness0;
                vertices[i++] = BACK_COLOR.g * brightness0;
                vertices[i++] = BACK_COLOR.b * brightness0;
                vertices[i++] = 1.0f;

                vertices[i++] = x1;
                vertices[i++] = y1;
                vertices[i++] = x1;
                vertices[i++] = y1;
                vertices[i++] = BACK_COLOR.r * brightness1;
                vertices[i++] = BACK_COLOR.g * brightness1;
                vertices[i++] = BACK_COLOR.b * brightness1;
                vertices[i++] = 1.0f;

                vertices[i++] = x1;
                vertices[i++] = y1;
                vertices[i++] = x2;
                vertices[i++] = y2;
                vertices[i++] = BACK_COLOR.r * brightness2;
                vertices[i++] = BACK_COLOR.g * brightness2;
                vertices[i++] = BACK_COLOR.b * brightness2;
                vertices[i++] = 1.0f;
            }
        }

        // Static and without indices; the attribute sizes 2 + 2 + 4 must add up to
        // elementsPerVertex.
        mMesh = new Mesh(
                true,
                vertexCount,
                0,
                new VertexAttribute(VertexAttributes.Usage.Position, 2,
                        ShaderProgram.POSITION_ATTRIBUTE),
                new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2,
                        ShaderProgram.TEXCOORD_ATTRIBUTE),
                new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4,
                        ShaderProgram.COLOR_ATTRIBUTE));
        mMesh.setVertices(vertices);

        // The size of the point grid, which is twice the stage when the mesh is built from draw.
        mMeshWidth = width;
        mMeshHeight = height;
    }

    /**
     * Frees the GPU mesh and clears the sizes; the next draw rebuilds with fresh random triangles
     * and the current colors and brightness.
     */
    public void dispose() {
        if (mMesh != null) {
            mMesh.dispose();
            mMesh = null;
        }

        mMeshWidth = 0.0f;

        mMeshHeight = 0.0f;
    }

    @Override
    public void draw(Batch batch, float alpha) {
        // The batch is ended so its shader and state stay out of the mesh render, then begun again
        // at the end so later actors can keep drawing through it.
        batch.end();

        // Built lazily because the stage size is needed: the grid covers twice the stage on each
        // axis while the cell size follows the stage width.
        if (mMesh == null) {
            dispose();
            createMesh(getStage().getWidth() * 2.0f, getStage().getHeight() * 2.0f,
                    getStage().getWidth(), getStage().getHeight());
        }

        mShader.begin();

        // Height over width, e.g. 480 / 800 gives 0.6.
        float aspect = getStage().getHeight() / getStage().getWidth();
        // Combined opacity of this actor and its parent.
        float a = getColor().a * alpha;
        // The final matrix is projection × translation × batch transform, so the transform applies
        // first and the 2W by 2H grid is then shifted to span -W/2 to 3W/2, overhanging the stage
        // by half a stage on every side.
        mProjTransMatrix.set(batch.getProjectionMatrix());
        mProjTransMatrix.translate(-getStage().getWidth() / 2.0f,
                -getStage().getHeight() / 2.0f, 0.0f);
        mProjTransMatrix.mul(batch.getTransformMatrix());
        mShader.setUniformMatrix("u_projTrans", mProjTransMatrix);
        // Each uniform is set only if the shader declares it, so a shader lacking one gets no call
        // for it; the +0.5 shifts -1..1 to -0.5..1.5.
        if (mShader.hasUniform("u_flipPosition")) {
            mShader.setUniformf("u_flipPosition", mFlipPosition + 0.5f);
        }
        if (mShader.hasUniform("u_flipAngle")) {
            mShader.setUniformf("u_flipAngle", mFlipAngle);
        }
        if (mShader.hasUniform("u_flipRadius")) {
            mShader.setUniformf("u_flipRadius", mFlipRadius);
        }
        if (mShader.hasUniform("u_flipPosition2")) {
            mShader.setUniformf("u_flipPosition2", mExtraFlipX, mExtraFlipY);
        }
        if (mShader.hasUniform("u_aspectRatio")) {
            mShader.setUniformf("u_aspectRatio", aspect);
        }
        // Premultiplied by alpha, e.g. a white actor at a = 0.5 sends (0.5, 0.5, 0.5, 0.5).
        if (mShader.hasUniform("u_maskColor")) {
            mShader.setUniformf("u_maskColor", getColor().r * a, getColor().g * a,
                    getColor().b * a, a);
        }

        // Culling picks which face of each front/back pair shows; both culling and blending are
        // left disabled when control returns to the batch.
        Gdx.gl20.glEnable(GL20.GL_CULL_FACE);

        // Blending is enabled only when the actor is visibly translucent, so a fully opaque actor
        // draws without it.
        if (a < 0.99f) {
            Gdx.gl20.glEnable(GL20.GL_BLEND);
        }
        mMesh.render(mShader, GL20.GL_TRIANGLES);
        if (a < 0.99f) {
            Gdx.gl20.glDisable(GL20.GL_BLEND);
        }

        Gdx.gl20.glDisable(GL20.GL_CULL_FACE);

        mShader.end();

        batch.begin();
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        mTime += delta;

        // Each call closes a fixed fraction of the remaining gap regardless of delta, so the speed
        // follows the frame rate: from -1 toward 1, the position is -0.92 after one call.
        mFlipPosition += (mFlipTargetPosition - mFlipPosition) * 0.04f;
        mFlipAngle += (mFlipTargetAngle - mFlipAngle) * 0.05f;
        mFlipRadius += (mFlipTargetRadius - mFlipRadius) * 0.05f;

        // The second flip point circles (0.5, 0.5) within ±0.25 per axis, with periods of 4π
        // (about 12.6 s) and 6π (about 18.8 s), so the whole path repeats every 12π seconds.
        mExtraFlipX = 0.5f + MathUtils.sin(mTime / 2.0f) * 0.25f;
        mExtraFlipY = 0.5f + MathUtils.cos(mTime / 3.0f) * 0.25f;
    }

    /**
     * Random toggle, the same as toggle(0).
     */
    public void toggle() {
        toggle(0.0f);
    }

    /**
     * A nonzero x moves only the target position, mapping stage x onto -1..1 (x = 600 on an
     * 800-wide stage gives 0.5) and leaving angle and radius untouched; an x of exactly 0 takes
     * the random path instead. Needs the actor to be on a stage.
     */
    public void toggle(float x) {
        if (x != 0.0f) {
            mFlipTargetPosition = x / getStage().getWidth() * 2.0f - 1.0f;
        } else {
            // Mirrors the target across the center, jitters it by up to ±0.5 and clamps it: -0.8
            // with a jitter of 0.4 gives 1.2, clamped to 1.0.
            mFlipTargetPosition = -mFlipTargetPosition + (mRandom.nextFloat() - 0.5f);
            mFlipTargetPosition = MathUtils.clamp(mFlipTargetPosition, -1.0f, 1.0f);
            // The angle falls in [-0.375, 0.375) and the radius in [0.15, 0.40).
            mFlipTargetAngle = (mRandom.nextFloat() - 0.5f) * 0.75f;
            mFlipTargetRadius = 0.15f + mRandom.nextFloat() * 0.25f;
        }
    }

}
