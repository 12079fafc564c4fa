/*
 * Draws a UI background whose body is a triangulated "crystal" mesh, with an optional nine-patch
 * or sprite drawn over it. The mesh is rendered with the fader's crystal shader, which samples the
 * fader's background texture. draw ends the caller's batch, rebuilds the mesh if the drawn size
 * changed, sets the shader uniforms and renders, then resumes the batch for the patch or sprite.
 * createMesh scatters random points around a rounded rectangle, and optionally inside it, then
 * triangulates them with Poly2Tri. It stores a position, screen coordinate, highlight center and
 * color for every vertex. A highlight can follow a recent click, an active press on the attached
 * ClickListener, or a looping sweep.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.zallalia.fastlikeafox.rendering.ShaderManager;

import java.util.ArrayList;
import java.util.Random;

import org.poly2tri.Poly2Tri;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;
import org.poly2tri.triangulation.point.TPoint;
import org.poly2tri.triangulation.sets.PointSet;

/**
 * Drawable used for UI elements.
 * Draws Sprite or NinePatch over a triangulated mesh rendered with the background texture
 * to create a crystal-like visual effect.
 */
public class ExtendedCrystalDrawable extends BaseDrawable {
    /**
     * Length of the click highlight, in the same units as mFader.animationTime().
     */
    private static final float HIGHLIGHT_DURATION = 0.5f;
    private Random mRandom = new Random();
    private Matrix4 mProjTransMatrix = new Matrix4();
    private float mContentWidth = 0;
    private float mContentHeight = 0;
    /**
     * Base for the random vertex shades, which fall between brightness minus 0.2 and brightness.
     * It also scales u_fadeAmount by brightness / 0.6, so the default of 0.6 leaves that uniform
     * unscaled.
     */
    public float brightness = 0.6f;
    public float zoomFactor = 1.0f;
    public float mPadding = 0;
    /**
     * Average spacing of mesh points before it is multiplied by the display density.
     */
    public int crystalDensity = 80;
    public boolean continuingHighlightAnimation = false;
    public boolean squircle = true;
    /**
     * The corner radius is a third of this times the display density; 32 at density 1.5 gives 16.
     */
    public float crystalRoundness = 32f;
    /**
     * When set, the mesh is drawn only during a click highlight or while the listener shows a
     * press.
     */
    public boolean transparent = false;

    /**
     * Insets of the mesh from the drawn bounds, each multiplied by mScale in createMesh and draw.
     */
    private float mCrystalOffsetLeft = 0;
    private float mCrystalOffsetRight = 0;
    private float mCrystalOffsetTop = 0;
    private float mCrystalOffsetBottom = 0;
    private float mScale = 1.0f;
    /**
     * Multiplies vertex colors only when the mesh is built, so a later change takes effect at the
     * next rebuild. draw overwrites its alpha with the batch alpha.
     */
    public Color mTint = null;

    private NinePatch mPatch = null;
    private Sprite mSprite = null;

    private Fader mFader;
    private Stage mUiStage;
    private float mDisplayDensity;
    private ShaderProgram mShader;
    private Mesh mMesh;
    /**
     * Size the current mesh was built for; zero after dispose, which forces a rebuild on the next
     * draw.
     */
    private float mMeshWidth;
    private float mMeshHeight;
    private Vector3 mTranslation = new Vector3();
    private ClickListener mClickListener;
    /**
     * Zero means no click highlight is running.
     */
    private double mClickTime;
    private float mClickX;
    private float mClickY;
    private boolean mFillWithPoints;

    public ExtendedCrystalDrawable(Stage uiStage, Fader fader) {
        mTint = null;
        mFader = fader;
        mUiStage = uiStage;
        mDisplayDensity = Gdx.graphics.getDensity();
        mShader = fader.shaderManager().getShader(ShaderManager.ShaderType.CRYSTAL);
    }

    public ExtendedCrystalDrawable(Stage uiStage, Fader fader, NinePatch patch) {
        this(uiStage, fader);
        setPatch(patch);
    }

    public ExtendedCrystalDrawable(Stage uiStage, Fader fader, Sprite sprite) {
        this(uiStage, fader);
        setSprite(sprite);
    }

    public void setFillWithPoints(boolean fillWithPoints) {
        mFillWithPoints = fillWithPoints;
    }

    public void setCrystalOffset(float left, float right, float top, float bottom) {
        mCrystalOffsetLeft = left;
        mCrystalOffsetRight = right;
        mCrystalOffsetTop = top;
        mCrystalOffsetBottom = bottom;
    }

    /**
     * The setMinWidth and setMinHeight calls after setSizes replace its values with the patch's
     * unscaled total size. The crystal offsets copy the patch paddings, so the mesh fills only the
     * padded inner area.
     */
    public void setPatch(NinePatch patch) {
        mPatch = patch;
        mContentWidth = mPatch.getTotalWidth();
        mContentHeight = mPatch.getTotalHeight();

        setSizes();

        setMinWidth(mPatch.getTotalWidth());
        setMinHeight(mPatch.getTotalHeight());
        setTopHeight(mPatch.getPadTop());
        setRightWidth(mPatch.getPadRight());
        setBottomHeight(mPatch.getPadBottom());
        setLeftWidth(mPatch.getPadLeft());
        setCrystalOffset(mPatch.getPadLeft(), mPatch.getPadRight(), mPatch.getPadTop(), mPatch.getPadBottom());
    }

    public void setSprite(Sprite sprite) {
        mSprite = sprite;
        mContentWidth = mSprite.getWidth();
        mContentHeight = mSprite.getHeight();
        setSizes();
    }

    public Sprite getSprite() {
        return mSprite;
    }

    /**
     * Minimum size is content times scale plus padding on both sides; for example, 100 at scale
     * 1.5 with padding 4 gives 158.
     */
    private void setSizes() {
        setMinWidth(mContentWidth * mScale + mPadding * 2);
        setMinHeight(mContentHeight * mScale + mPadding * 2);
    }

    public void setPadding(float padding) {
        mPadding = padding;
        setSizes();
    }

    public void setScale(float scale) {
        mScale = scale;
        setSizes();
    }

    /**
     * Precondition: no mesh exists, so the caller must dispose first. Mesh coordinates start at
     * 0,0, and draw moves them into place through the projection matrix.
     */
    private void createMesh(float width, float height, float screenWidth, float screenHeight) {
        assert mMesh == null;

        // For example, a width of 200 with left and right offsets of 10 at scale 1 leaves 180 for
        // the mesh.
        float fixedwidth = width - mCrystalOffsetLeft  * mScale - mCrystalOffsetRight * mScale;
        float fixedheight = height - mCrystalOffsetBottom * mScale - mCrystalOffsetTop * mScale;

        float density = crystalDensity * mDisplayDensity;
        // Two floats for position, two for screen coordinates, two for the highlight center and
        // four for color.
        int floatsPerVertex = 10;
        ArrayList<TriangulationPoint> points = new ArrayList<TriangulationPoint>();

        float x = 0;
        float y = 0;

        float r = (crystalRoundness / 3.0f) * mDisplayDensity;

        // Rounded corners
        for (float angle = 0; angle < Math.PI / 2; angle += Math.PI / 16) {
            float vx;
            float vy;
            if (squircle) {
                // The square root pushes the points out toward the corner; at 45° it turns 0.707
                // into about 0.841.
                vx = (float)Math.pow(MathUtils.cos(angle), 0.5);
                vy = (float)Math.pow(MathUtils.sin(angle), 0.5);
            } else {
                vx = MathUtils.cos(angle);
                vy = MathUtils.sin(angle);
            }

            points.add(new TPoint(x + r - vx * r, y + r - vy * r));
            points.add(new TPoint(x + r - vx * r, y + fixedheight - r + vy * r));
            points.add(new TPoint(x + fixedwidth - r + vx * r, y + r - vy * r));
            points.add(new TPoint(x + fixedwidth - r + vx * r, y + fixedheight - r + vy * r));
        }

        // Horizontal edges
        // Make sure points are not too close to the corners
        for (float px = x + r + mRandom.nextFloat() * density; px < x + fixedwidth - 2*r; px += (0.15f + mRandom.nextFloat() * 0.85f) * density) {
            points.add(new TPoint(px, y));
        }
        for (float px = x + r + mRandom.nextFloat() * density; px < x + fixedwidth - 2*r; px += (0.15f + mRandom.nextFloat() * 0.85f) * density) {
            points.add(new TPoint(px, y + fixedheight));
        }

        // Vertical edges
        for (float py = y + r + mRandom.nextFloat() * density; py < y + fixedheight - 2*r; py += (0.15f + mRandom.nextFloat() * 0.85f) * density) {
            points.add(new TPoint(x, py));
        }
        for (float py = y + r + mRandom.nextFloat() * density; py < y + fixedheight - 2*r; py += (0.15f + mRandom.nextFloat() * 0.85f) * density) {
            points.add(new TPoint(x + fixedwidth, py));
        }

        // Inside points
        if (mFillWithPoints) {
            // Grid at one-spacing steps inside the corner margin, with each point jittered by up
            // to a quarter spacing on each axis.
            for (float vy = y + r + density; vy < y + fixedheight - r - density; vy += density) {
                for (float vx = x + r + density; vx < x + fixedwidth - r - density; vx += density) {
                    float px = vx + ((mRandom.nextFloat() - 0.5f) * density / 2.0f);
                    float py = vy + ((mRandom.nextFloat() - 0.5f) * density / 2.0f);
                    points.add(new TPoint(px, py));
                }
            }
        }

        PointSet pointSet = new PointSet(points);
        Poly2Tri.triangulate(pointSet);

        // Build mesh from the triangulation
        float[] vertices = new float[pointSet.getTriangles().size() * 3 * floatsPerVertex];
        mMesh = new Mesh(true, pointSet.getTriangles().size() * 3, 0,
                new VertexAttribute(VertexAttributes.Usage.Position, 2, "a_position"),
                new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord"),
                new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord2"),
                new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "a_color"));

        int vertexIndex = 0;

        // One shade shared by every triangle at the two ends, so those areas look uniform.
        float endingColor = Math.max(0, brightness - mRandom.nextFloat() * 0.2f);
        for (DelaunayTriangle triangle : pointSet.getTriangles()) {
            float x1 = (float)triangle.points[0].getX();
            float y1 = (float)triangle.points[0].getY();
            float x2 = (float)triangle.points[1].getX();
            float y2 = (float)triangle.points[1].getY();
            float x3 = (float)triangle.points[2].getX();
            float y3 = (float)triangle.points[2].getY();
            float c1 = Math.max(0, brightness - mRandom.nextFloat() * 0.2f);
            float c2 = Math.max(0, brightness - mRandom.nextFloat() * 0.2f);
            float c3 = Math.max(0, brightness - mRandom.nextFloat() * 0.2f);

            // Effect (highlight) center of the triangle
            float minX = Math.min(x1, Math.min(x2, x3));
            float maxX = Math.max(x1, Math.max(x2, x3));
            float minY = Math.min(y1, Math.min(y2, y3));
            float maxY = Math.max(y1, Math.max(y2, y3));

            float cx = (maxX + minX) / 2.0f;
            float cy = (maxY + minY) / 2.0f;
            float mag = 0.5f + (mRandom.nextFloat() - 0.5f) * 0.3f;

            // With r = 16, a triangle whose center is under 24 from the left edge uses the
            // bottom-left arc center. Near the right edge it uses the top-right arc center
            // instead.
            if (cx - x < r * 1.5f) {
                // Triangles near the left end share the corner center and color
                cx = x + r;
                cy = y + r;
                mag = 0.5f;
                c1 = endingColor;
                c2 = endingColor;
                c3 = endingColor;
            } else if ((x + fixedwidth) - cx < r * 1.5f) {
                // Triangles near the right end share the corner center and color
                cx = x + fixedwidth - r;
                cy = y + fixedheight - r;
                mag = 0.5f;
                c1 = endingColor;
                c2 = endingColor;
                c3 = endingColor;
            }

            vertices[vertexIndex++] = x1; // Sprite space
            vertices[vertexIndex++] = y1;
            // Position divided by stage size, without the draw position, as a fraction of the
            // stage.
            vertices[vertexIndex++] = x1 / screenWidth; // Screen space
            vertices[vertexIndex++] = y1 / screenHeight;
            vertices[vertexIndex++] = cx; // Effect space
            vertices[vertexIndex++] = cy;
            // Tint multiplies only RGB; the fourth color slot carries mag instead of alpha.
            vertices[vertexIndex++] = mTint != null ? mTint.r * c1 : c1;
            vertices[vertexIndex++] = mTint != null ? mTint.g * c1 : c1;
            vertices[vertexIndex++] = mTint != null ? mTint.b * c1 : c1;
            vertices[vertexIndex++] = mag;
            vertices[vertexIndex++] = x2; // Sprite space
            vertices[vertexIndex++] = y2;
            vertices[vertexIndex++] = x2 / screenWidth; // Screen space
            vertices[vertexIndex++] = y2 / screenHeight;
            vertices[vertexIndex++] = cx; // Effect space
            vertices[vertexIndex++] = cy;
            vertices[vertexIndex++] = mTint != null ? mTint.r * c2 : c2;
            vertices[vertexIndex++] = mTint != null ? mTint.g * c2 : c2;
            vertices[vertexIndex++] = mTint != null ? mTint.b * c2 : c2;
            vertices[vertexIndex++] = mag;
            vertices[vertexIndex++] = x3; // Sprite space
            vertices[vertexIndex++] = y3;
            vertices[vertexIndex++] = x3 / screenWidth; // Screen space
            vertices[vertexIndex++] = y3 / screenHeight;
            vertices[vertexIndex++] = cx; // Effect space
            vertices[vertexIndex++] = cy;
            vertices[vertexIndex++] = mTint != null ? mTint.r * c3 : c3;
            vertices[vertexIndex++] = mTint != null ? mTint.g * c3 : c3;
            vertices[vertexIndex++] = mTint != null ? mTint.b * c3 : c3;
            vertices[vertexIndex++] = mag;
        }

        mMesh.setVertices(vertices);
        // Stores the full requested size, not the inset size, because draw compares against the
        // same values.
        mMeshWidth = width;
        mMeshHeight = height;
    }

    /**
     * Coordinates are relative to the drawn area. Recording the time starts the click highlight on
     * the next draw.
     */
    public void onClicked(float x, float y) {
        mClickX = x;
        mClickY = y;
        mClickTime = mFader.animationTime();
    }

    public void dispose() {
        if (mMesh != null) {
            mMesh.dispose();
            mMesh = null;
        }
        mMeshWidth = mMeshHeight = 0;
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        // The mesh is rendered directly with its own shader, so the batch must be ended first and
        // restarted afterwards.
        batch.end();

        // Padding shrinks the area for both the mesh and the patch or sprite.
        x += mPadding;
        y += mPadding;
        width -= 2 * mPadding;
        height -= 2 * mPadding;

        boolean mustDrawCrystal;

        if (transparent) {
            mustDrawCrystal = mClickTime != 0 || (mClickListener != null ? mClickListener.isVisualPressed() : false);
        } else {
            mustDrawCrystal = true;
        }
        
        // Draw mesh
        if (mustDrawCrystal) {
            // Any change in drawn size disposes the mesh and rebuilds it, with new random points.
            if (width != mMeshWidth || height != mMeshHeight) {
                dispose();
                createMesh(width, height, mUiStage.getWidth(), mUiStage.getHeight());
            }

            float alpha = batch.getColor().a;

            // Bind the background texture
            mFader.flushBackground().bind(0);

            // Init shader
            mShader.begin();

            // Set uniforms
            mShader.setUniformi("u_sampler", 0);
            // For example, a fade amount of 0.25 with brightness 0.6 gives 0.75.
            mShader.setUniformf("u_fadeAmount", (1.0f - mFader.fadeAmount()) * brightness / 0.6f);
            mShader.setUniformf("u_alpha", alpha);
            mShader.setUniformf("u_zoomFactor", zoomFactor * alpha * 0.75f);

            // Get projection matrix from batch
            mProjTransMatrix.set(batch.getProjectionMatrix());
            mProjTransMatrix.mul(batch.getTransformMatrix());
            mProjTransMatrix.translate(mCrystalOffsetLeft * mScale + x, mCrystalOffsetBottom * mScale + y, 0);
            mShader.setUniformMatrix("u_projTrans", mProjTransMatrix);

            // The factor starts at 2 and falls linearly, reaching 1 halfway through the duration.
            // Once the duration is passed, mClickTime is cleared so later frames use the other
            // branches.
            if (mClickTime != 0) {
                batch.getTransformMatrix().getTranslation(mTranslation);
                // Stage-relative coordinates: the batch translation plus the draw position plus
                // the click point, divided by the stage size.
                mShader.setUniformf("u_highlightCoord", (mTranslation.x + x + mClickX) / mUiStage.getWidth(), (mTranslation.y + y + mClickY) / mUiStage.getHeight());
                mShader.setUniformf("u_highlightFactor", 2.0f * (1.0f - (float)(mFader.animationTime() - mClickTime) / HIGHLIGHT_DURATION));
                if ((float)(mFader.animationTime() - mClickTime) > HIGHLIGHT_DURATION) {
                    mClickTime = 0;
                }
            } else if (mClickListener != null ? mClickListener.isVisualPressed() : false) {
                batch.getTransformMatrix().getTranslation(mTranslation);
                mShader.setUniformf("u_highlightCoord", (mTranslation.x + x + mClickListener.getTouchDownX()) / mUiStage.getWidth(), (mTranslation.y + y + mClickListener.getTouchDownY()) / mUiStage.getHeight());
                mShader.setUniformf("u_highlightFactor", 1.0f);
            } else if (continuingHighlightAnimation) {
                batch.getTransformMatrix().getTranslation(mTranslation);
                // Sweeps the x coordinate from half a width before the area to half a width past
                // it. The factor pulses between 0 and 0.45 at twice the sweep rate.
                mShader.setUniformf("u_highlightCoord", (mTranslation.x + x + (float)(Math.sin(mFader.animationTime() * 1) + 1.0) * width - width / 2.0f) / mUiStage.getWidth(), (mTranslation.y + y + height / 2.0f) / mUiStage.getHeight());
                mShader.setUniformf("u_highlightFactor", (float)(Math.cos(mFader.animationTime() * 2) + 1.0f) / 2.0f * 0.45f);
            } else {
                mShader.setUniformf("u_highlightFactor", 0);
            }

            // Blending is switched on only when the batch color is visibly translucent.
            if (alpha < 0.99f) {
                Gdx.gl20.glEnable(GL20.GL_BLEND);
                Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            }

            mMesh.render(mShader, GL20.GL_TRIANGLES);

            if (alpha < 0.99f) {
                Gdx.gl20.glDisable(GL20.GL_BLEND);
                Gdx.gl20.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
            }

            mShader.end();
        }

        batch.begin();

        // Draw patch & sprite
        if (mPatch != null) {
            // Changes the shared mTint object's alpha so the patch follows the batch's fade.
            if (mTint != null) {
                mTint.a = batch.getColor().a;
                mPatch.setColor(mTint);
            } else {
                mPatch.setColor(batch.getColor());
            }
            mPatch.draw(batch, x, y, width, height);
        }
        if (mSprite != null) {
            // Stretches the sprite over the padded area, rotating about its center.
            mSprite.setOrigin(width / 2.0f, height / 2.0f);
            mSprite.setBounds(x, y, width, height);
            if (mTint != null) {
                mTint.a = batch.getColor().a;
                mSprite.setColor(mTint);
            } else {
                mSprite.setColor(batch.getColor());
            }
            mSprite.draw(batch);
        }
    }

    /**
     * Lets draw show a press highlight at the touch-down point, and makes a transparent drawable
     * visible while pressed.
     */
    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }
}
