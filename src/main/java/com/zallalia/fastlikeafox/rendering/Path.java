/*
 * Builds a textured band of fixed width along a polyline once, in the constructor, and draws it as
 * a scene2d actor with its own mesh and shader. Each path point is pushed out to both sides along
 * a normal to give two corner points. Each pair of consecutive points becomes two triangles that
 * sample one texture column in the middle of the region. Drawing suspends the caller's batch,
 * renders a prefix of the mesh whose length follows the actor's alpha, and resumes the batch.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.ArrayList;

public class Path extends Actor {
    ShapeRenderer mShapeRenderer = new ShapeRenderer();
    Matrix4 mCombinedMatrix = new Matrix4();
    ArrayList<Vector2> mVertices;
    float mDisplayDensity;
    Mesh mMesh;
    TextureRegion mRegion;
    ShaderProgram mShader;

    public Path(ArrayList<Vector2> path, TextureRegion textureRegion) {
        mVertices = path;
        mDisplayDensity = Gdx.graphics.getDensity();

        // Four floats per path point: the corner on the +normal side, then the one on the −normal
        // side.
        float[] points = new float[path.size() * 2 * 2];

        for (int i = 0; i < path.size(); i++) {
            int index1 = (i - 1 + path.size()) % path.size();
            int index2 = (i + 1) % path.size();
            Vector2 tangent = new Vector2();
            // End points use a one-sided difference and inner points use next minus previous;
            // reading index 1 here means a path needs at least two points, or get(1) throws.
            if (i == 0) {
                tangent.set(path.get(1));
                tangent.sub(path.get(0));
            } else if (i == path.size() - 1) {
                tangent.set(path.get(i));
                tangent.sub(path.get(i - 1));
            } else {
                tangent.set(path.get(index2));
                tangent.sub(path.get(index1));
            }
            // Offset to each side in density-scaled pixels, so the band is 8 × density wide.
            float width = 4 * mDisplayDensity;
            Vector2 normal = new Vector2(-tangent.y, tangent.x).nor();
            Vector2 p1 = new Vector2(path.get(i).x + normal.x * width, path.get(i).y + normal.y * width);
            Vector2 p2 = new Vector2(path.get(i).x - normal.x * width, path.get(i).y - normal.y * width);

            // add 2 points for this path index to 4 corner array
            points[i * 2 * 2 + 0] = p1.x;
            points[i * 2 * 2 + 1] = p1.y;
            points[i * 2 * 2 + 2] = p2.x;
            points[i * 2 * 2 + 3] = p2.y;
        }

        // Capacity is six vertices per path point, but only size − 1 quads are filled below; for
        // three points the array holds 90 floats, 60 are written and the rest stay 0.
        mMesh = new Mesh(true, path.size() * 2 * 3, 0, VertexAttribute.Position(), VertexAttribute.TexCoords(0));
        float[] vertices = new float[path.size()* 3 * 5 * 2];
        int vertexIndex = 0;

        mRegion = textureRegion;
        float texCoordU = (mRegion.getU() + mRegion.getU2()) / 2;
        float texCoordV1 = mRegion.getV();
        float texCoordV2 = mRegion.getV2();
        for (int i = 0; i < path.size() - 1; i++) {
            // quad is rendered as two triangles
            for (int point : new int[]{0, 1, 2, 1, 3, 2}) {
                // Within quad i, points 0 and 1 are the corners of path point i and points 2 and 3
                // those of point i + 1, so the order gives triangles (0,1,2) and (1,3,2).
                int pointIndex = i * 2 + point;
                vertices[vertexIndex++] = points[pointIndex * 2 + 0]; // x
                vertices[vertexIndex++] = points[pointIndex * 2 + 1]; // y
                vertices[vertexIndex++] = 0; // z
                vertices[vertexIndex++] = texCoordU; // u
                // Odd points lie on the −normal side and take V2, so the region's V range runs
                // across the band.
                vertices[vertexIndex++] = point % 2 > 0 ? texCoordV2 : texCoordV1; // v
            }
        }

        mMesh.setVertices(vertices);
        mShader = ImmediateModeRenderer20.createDefaultShader(false, false, 1);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The mesh is drawn with its own shader, so the batch is ended first and restarted at the
        // end.
        batch.end();

        Gdx.gl20.glEnable(GL20.GL_BLEND);

        mShader.begin();

        // Projection, then the actor's position, then the batch transform, since Matrix4.mul
        // stores the product in its first argument.
        mCombinedMatrix.set(batch.getProjectionMatrix());
        mCombinedMatrix.translate(getX(), getY(), 0);
        Matrix4.mul(mCombinedMatrix.val, batch.getTransformMatrix().val);

        mShader.setUniformMatrix("u_projModelView", mCombinedMatrix);

        // Bound to unit 0, which the sampler uniform reads because it is never set and GLSL
        // uniforms default to 0.
        mRegion.getTexture().bind(0);

        // the visible part of the path grows with the alpha, in whole quads
        int vertexCount = (int)(getColor().a * parentAlpha * mMesh.getNumVertices() / 6.0f) * 6;
        // With alpha 0.5 and 30 vertices, 0.5 × 30 / 6 = 2.5 truncates to 2, so 12 vertices are
        // drawn.
        mMesh.render(mShader, GL20.GL_TRIANGLES, 0, vertexCount);

        Gdx.gl20.glDisable(GL20.GL_BLEND);
        batch.begin();
    }

    /**
     * Frees the GL resources this actor created.
     */
    public void dispose() {
        mShapeRenderer.dispose();
        mMesh.dispose();
        mShader.dispose();
    }

    @Override
    public void act(float delta) {
        super.act(delta);
    }
}
