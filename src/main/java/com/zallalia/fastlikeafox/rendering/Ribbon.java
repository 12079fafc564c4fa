/*
 * Keeps a trail as a fixed ring of segments in one float array mirrored into a static mesh, and
 * draws it additively with a shader that fades vertices by their distance from the latest point.
 * Callers feed positions through moveTo; each accepted one becomes a segment of two edge vertices
 * plus four more that either bridge to the previous segment or collapse to nothing. addSegment
 * writes and uploads only that segment's slice, then advances the ring offset, so the oldest
 * segment is overwritten once maxSegmentCount have been added. warpTo collapses every vertex to
 * one point with zero colour to clear the trail.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;

public class Ribbon {
    ShapeRenderer mShapeRenderer = new ShapeRenderer();
    Matrix4 mCombinedMatrix = new Matrix4();

    // each segment is two triangles, 6 vertices
    final int mVerticesPerSegment = 2 * 3;

    // each vertex has x, y, z as well as rgba and u, v texture coordinates, for a total of 9 values
    final int mFloatsPerVertex = 2 + 4 + 2 + 1;

    /**
     * Ring capacity in segments; the mesh holds six vertices per segment.
     */
    final int mMaxSegmentCount;
    /**
     * Minimum distance between connected segments, compared squared in moveTo.
     */
    final float mStepSize;
    /**
     * Slot of the next segment to write, kept in [0, mMaxSegmentCount).
     */
    int mSegmentOffset;
    float[] mVertices;
    float mDisplayDensity;
    TextureRegion mRegion;
    float mTextureU;
    float mTextureV1;
    float mTextureV2;
    /**
     * Position of the last connected segment; also the centre of the shader's distance fade.
     */
    float mLastX, mLastY;
    /**
     * Largest x each edge has reached; new edge vertices are clamped so they never lie left of
     * these.
     */
    float mMaxBottomX, mMaxTopX;
    Mesh mMesh;
    ShaderProgram mShader;
    private Vector2 mTmpVec = new Vector2();

    public Ribbon(TextureRegion textureRegion, int maxSegmentCount, float stepSize) {
        mMaxSegmentCount = maxSegmentCount;
        mStepSize = stepSize;
        // Starts all zero, so unused slots have zero colour and add nothing under additive
        // blending.
        mVertices = new float[maxSegmentCount * mVerticesPerSegment * mFloatsPerVertex];
        mDisplayDensity = Gdx.graphics.getDensity();

        mRegion = textureRegion;
        mTextureU = (mRegion.getU() + mRegion.getU2()) / 2;
        mTextureV1 = mRegion.getV();
        mTextureV2 = mRegion.getV2();

        mMesh = new Mesh(true, maxSegmentCount * mVerticesPerSegment, 0, VertexAttribute.Position(), VertexAttribute.ColorUnpacked(), VertexAttribute.TexCoords(0));
        mMesh.setVertices(mVertices); // so we can render it before any segments are added
        mShader = new ShaderProgram(mVertSource, mFragSource);
    }

    /**
     * With drawLine false the point becomes an invisible segment that only serves as the join for
     * the next connected one, and mLastX/Y are left unchanged.
     */
    public void moveTo(boolean drawLine, float x, float y, float normalX, float normalY, float width, float r, float g, float b, float a) {
        if (!drawLine) {
            addSegment(false, x, y, normalX, normalY, width, r, g, b, a);
        } else {
            mTmpVec.set(x - mLastX, y - mLastY);
            float len2 = mTmpVec.len2();
            // Squared lengths avoid a square root; with step 5 a move of (3,3) gives 18 < 25 and
            // is dropped, while (4,4) gives 32 and is added.
            if (len2 < mStepSize * mStepSize) return;
            addSegment(true, x, y, normalX, normalY, width, r, g, b, a);
            mLastX = x;
            mLastY = y;
        }
    }

    /**
     * Slot layout: vertex 0 is the −normal edge with V1, vertex 1 the +normal edge with V2, then
     * four vertices that either complete a quad with the previous slot or repeat vertex 0.
     */
    private void addSegment(boolean connect, float x, float y, float normalX, float normalY, float width, float r, float g, float b, float a) {
        int vertexIndex = mSegmentOffset * mVerticesPerSegment * mFloatsPerVertex;
        int originalVertexIndex = vertexIndex;

        // With mMaxTopX at 100 an edge at 95 is drawn at 100; both maxima start at 0, so vertex x
        // never goes below 0.
        mVertices[vertexIndex++] = Math.max(mMaxTopX, x - normalX * width); // x
        mVertices[vertexIndex++] = y - normalY * width; // y
        // The slot index is stored as z, but the vertex shader uses only x and y.
        mVertices[vertexIndex++] = mSegmentOffset; // z
        mVertices[vertexIndex++] = r; // r
        mVertices[vertexIndex++] = g; // g
        mVertices[vertexIndex++] = b; // b
        mVertices[vertexIndex++] = a; // a
        mVertices[vertexIndex++] = mTextureU;
        mVertices[vertexIndex++] = mTextureV1;

        mVertices[vertexIndex++] = Math.max(mMaxBottomX, normalX * width + x); // x
        mVertices[vertexIndex++] = normalY * width + y; // y
        mVertices[vertexIndex++] = mSegmentOffset; // z
        mVertices[vertexIndex++] = r; // r
        mVertices[vertexIndex++] = g; // g
        mVertices[vertexIndex++] = b; // b
        mVertices[vertexIndex++] = a; // a
        mVertices[vertexIndex++] = mTextureU;
        mVertices[vertexIndex++] = mTextureV2;

        if (connect) {
            // copy previous segment to ensure there are no gaps
            int previousVertexIndex = (mSegmentOffset - 1) * mVerticesPerSegment * mFloatsPerVertex;
            if (previousVertexIndex < 0) {
                previousVertexIndex += mVertices.length;
            }
            int previousVertexIndexBackup = previousVertexIndex;
            // The triangles become (new −normal, new +normal, previous −normal) and (new +normal,
            // previous −normal, previous +normal), filling the quad between the two pairs of edge
            // points.
            for (int i = 0; i < mFloatsPerVertex; i++) {
                mVertices[vertexIndex++] = mVertices[previousVertexIndex++];
            }
            mVertices[vertexIndex++] = Math.max(mMaxBottomX, normalX * width + x); // x
            mVertices[vertexIndex++] = normalY * width + y; // y
            mVertices[vertexIndex++] = mSegmentOffset; // z
            mVertices[vertexIndex++] = r; // r
            mVertices[vertexIndex++] = g; // g
            mVertices[vertexIndex++] = b; // b
            mVertices[vertexIndex++] = a; // a
            mVertices[vertexIndex++] = mTextureU;
            mVertices[vertexIndex++] = mTextureV2;
            previousVertexIndex = previousVertexIndexBackup;
            for (int i = 0; i < mFloatsPerVertex; i++) {
                mVertices[vertexIndex++] = mVertices[previousVertexIndex++];
            }
            previousVertexIndex = previousVertexIndexBackup + mFloatsPerVertex;
            for (int i = 0; i < mFloatsPerVertex; i++) {
                mVertices[vertexIndex++] = mVertices[previousVertexIndex++];
            }
        } else {
            // Four copies of vertex 0 make both triangles degenerate, so an unconnected segment
            // draws nothing.
            for (int i = 0; i < mVerticesPerSegment - 2; i++) {
                int previousVertexIndex = originalVertexIndex;
                for (int j = 0; j < mFloatsPerVertex; j++) {
                    mVertices[vertexIndex++] = mVertices[previousVertexIndex++];
                }
            }
        }

        // Updated after the writes, so this segment is clamped only by earlier ones.
        mMaxTopX = Math.max(mMaxTopX, x - normalX * width);
        mMaxBottomX = Math.max(mMaxBottomX, normalX * width + x);

        // Uploads just this slot's 54 floats to the same offset in the mesh.
        mMesh.updateVertices(originalVertexIndex, mVertices, originalVertexIndex, vertexIndex - originalVertexIndex);

        // Wraps to 0, so once the ring is full the oldest slot is reused next.
        mSegmentOffset = (mSegmentOffset + 1) % mMaxSegmentCount;
    }

    /**
     * mSegmentOffset is kept, the clamping maxima reset so new edges may lie left of old ones, and
     * mLastX/Y become 0 rather than the warp target.
     */
    public void warpTo(float x, float y) {
        int vertexIndex = 0;
        for (int i = 0; i < mVertices.length / mFloatsPerVertex; i++) {
            // set all existing vertices to the same (x,y) with 0 width
            mVertices[vertexIndex++] = x; // x
            mVertices[vertexIndex++] = y; // y
            mVertices[vertexIndex++] = 0; // z
            mVertices[vertexIndex++] = 0; // r
            mVertices[vertexIndex++] = 0; // g
            mVertices[vertexIndex++] = 0; // b
            mVertices[vertexIndex++] = 0; // a
            mVertices[vertexIndex++] = 0;
            mVertices[vertexIndex++] = 0;
        }
        // Whole-array upload, since every slot changed.
        mMesh.updateVertices(0, mVertices);
        mMaxTopX = 0;
        mMaxBottomX = 0;
        mLastX = mLastY = 0;
    }

    /**
     * Called by the owner with its batch, which is ended here because the mesh uses its own
     * shader.
     */
    public void draw(Batch batch, float parentAlpha) {
        batch.end();

        Gdx.gl20.glEnable(GL20.GL_BLEND);
        // Additive blending with depth writes off; black vertices add nothing, which unused slots
        // and warpTo rely on.
        Gdx.gl20.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE);
        Gdx.gl20.glDepthMask(false);

        mShader.begin();

        mCombinedMatrix.set(batch.getProjectionMatrix());
        // The shape renderer's transform is not changed in this class, so this is effectively the
        // batch projection alone, without the batch transform.
        Matrix4.mul(mCombinedMatrix.val, mShapeRenderer.getTransformMatrix().val);

        mShader.setUniformMatrix("u_projModelView", mCombinedMatrix);
        // The vertex shader scales each vertex colour by its distance from this point.
        mShader.setUniformf("u_pos", mLastX, mLastY);

        mRegion.getTexture().bind(0);

        // Draws every slot each frame, used or not.
        mMesh.render(mShader, GL20.GL_TRIANGLES);

        Gdx.gl20.glDisable(GL20.GL_BLEND);
        // Resets blending and depth writes to fixed values, not to the state active before draw.
        Gdx.gl20.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl20.glDepthMask(true);

        batch.begin();
    }

    public void dispose() {
        mShapeRenderer.dispose();
        mMesh.dispose();
        mShader.dispose();
    }

    /**
     * Colour factor by distance d from u_pos: 0 up to 2 units, rising to 1 by 10, 1 until 25, then
     * falling to 0 at 50; at d = 30 it is 1 − 0.104 ≈ 0.90.
     */
    static final String mVertSource = "" +
            "attribute vec4 a_position;\n" +
            "attribute vec4 a_color;\n" +
            "attribute vec2 a_texCoord0;\n" +
            "uniform mat4 u_projModelView;\n" +
            "uniform vec2 u_pos;\n" +
            "uniform float u_maxSegmentCount;\n" +
            "varying vec4 v_col;\n" +
            "varying vec2 v_tex0;\n" +
            "void main() {\n" +
            "   gl_Position = u_projModelView * vec4(a_position.xy, 0.0, 1.0);\n" +
            "   float dist = length(u_pos - a_position.xy);\n" +
            "   v_col = a_color * smoothstep(2.0, 10.0, dist) * (1.0 - smoothstep(25.0, 50.0, dist));\n" +
            "   v_tex0 = a_texCoord0;\n" +
            "}\n";

    /**
     * Texture sample times the faded vertex colour; u_sampler0 is never set, so it reads unit 0,
     * where draw binds the texture.
     */
    static final String mFragSource = "#ifdef GL_ES\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "varying vec4 v_col;\n" +
            "varying vec2 v_tex0;\n" +
            "uniform sampler2D u_sampler0;\n" +
            "void main() {\n" +
            "   gl_FragColor = v_col *  texture2D(u_sampler0,  v_tex0);\n" +
            "}";
}
