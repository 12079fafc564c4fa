/*
 * Culls and draws the meshes of several MeshLayers by cutting their combined bounds into a grid of
 * tiles. For every tile a triangle's bounding box touches, the constructor records the vertex
 * range of that mesh in the tile and links the record to one QueryState shared by all tiles of the
 * same mesh. prepareToRender merges the ranges of the tiles under the camera into those shared
 * states and sorts them. shouldRender and render walk that sorted list, changing shader, blending
 * and blend function only when they differ from what renderingState already holds.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;
import com.zallalia.fastlikeafox.ui.DebugInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MeshGrid {
    public static class DrawRange {
        public int start;
        public int count;
        DrawRange(int start, int count) {
            this.start = start;
            this.count = count;
        }
    }

    /**
     * All mesh ranges overlapping one tile; a tile that no triangle touches keeps a null Cell.
     */
    static class Cell {
        public ArrayList<MeshEntry> meshes;
    }

    /**
     * One mesh's vertex range within one tile. primitiveIndex and primitiveCount count vertices,
     * so triangle t spans t*3 up to t*3+3.
     */
    static class MeshEntry {
        public MeshLayer meshLayer;
        public QueryState queryState;
        public int meshIndex;
        public int primitiveIndex;
        public int primitiveCount;
    }

    /**
     * Per-mesh state reused across queries. queryFrame tells whether the range was already reset
     * in the current query, and key sets the draw order.
     */
    static class QueryState {
        public MeshLayer meshLayer;
        public int meshIndex;
        public int primitiveIndex;
        public int primitiveCount;
        public int queryFrame = -1;
        public int key;
    }

    public MeshGrid(ShaderManager shaderManager, MeshLayer layers[], int tileSizeX, int tileSizeY) {
        // Calculate the overall bounding box for all the layers
        mShaderManager = shaderManager;
        mTileSizeX = tileSizeX;
        mTileSizeY = tileSizeY;
        mTracing = PlatformUtil.getInstance().getTracing();
        mActiveQueryStates.ensureCapacity(1024);
        // The bound fields start at plus or minus Float.MAX_VALUE, so the first layer sets them
        // and later layers only widen them.
        for(MeshLayer layer : layers) {
            minX = Math.min(minX, layer.minX);
            minY = Math.min(minY, layer.minY);
            maxX = Math.max(maxX, layer.maxX);
            maxY = Math.max(maxY, layer.maxY);
        }

        // Column and row counts round up so a last partial tile is kept. For example, a width of
        // 1000 with 256-wide tiles gives ceil(3.9) = 4 columns.
        mCols = (int) Math.ceil((maxX - minX) / tileSizeX);
        mRows = (int) Math.ceil((maxY - minY) / tileSizeY);
        mCells = new Cell[mRows * mCols];

        // With no tiles there is nothing to index into, so no triangle data is read.
        if(mCells.length == 0) {
            return;
        }

        // For each triangle, record its mesh's primitive range in every cell its bounding box covers.
        mTracing.begin("getDrawRange");
        for(MeshLayer layer : layers) {
            for(int meshIndex = 0; meshIndex < layer.meshCount(); meshIndex++) {
                float vb[] = layer.getMeshTriangles(meshIndex);
                int floats_per_vertex = layer.getMeshFloatsPerVertex(meshIndex);
                if(vb == null) {
                    // No triangle data: treat the mesh as covering the whole grid
                    float fakeQuad[] = new float[] {
                        minX, minY, maxX, minY, maxX, maxY
                    };
                    // The single triangle (minX,minY), (maxX,minY), (maxX,maxY) has the whole grid
                    // as its bounding box. The mesh therefore gets the range 0 to 3 in every tile.
                    vb = fakeQuad;
                    floats_per_vertex = 2;
                }
                // Each vertex holds x at offset 0 and y at offset 1. Integer division drops any
                // trailing vertices that do not make a full triangle.
                int vertexCount = vb.length / floats_per_vertex;

                int triCount = vertexCount / 3;
                for(int tri = 0; tri < triCount; tri++) {
                    // These locals shadow the grid bound fields, which the tile maths below
                    // reaches through this.
                    float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
                    float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
                    for(int i = 0; i < 3; i++) {
                        minX = Math.min(minX, vb[(tri * 3 + i) * floats_per_vertex]);
                        minY = Math.min(minY, vb[(tri * 3 + i) * floats_per_vertex + 1]);
                        maxX = Math.max(maxX, vb[(tri * 3 + i) * floats_per_vertex]);
                        maxY = Math.max(maxY, vb[(tri * 3 + i) * floats_per_vertex + 1]);
                    }
                    // The cast truncates the offset before the integer division. For example, with
                    // grid minX 0, tiles 256 wide and a triangle from x 300 to 520, the triangle
                    // covers columns 1 to 2.
                    int tileMinX = (int)(minX - this.minX) / tileSizeX;
                    int tileMinY = (int)(minY - this.minY) / tileSizeY;
                    int tileMaxX = (int)(maxX - this.minX) / tileSizeX;
                    int tileMaxY = (int)(maxY - this.minY) / tileSizeY;

                    // Clamping keeps triangles on the far edges inside the grid; their max would
                    // otherwise land on index mCols or mRows.
                    tileMinX = MathUtils.clamp(tileMinX, 0, mCols - 1);
                    tileMinY = MathUtils.clamp(tileMinY, 0, mRows - 1);
                    tileMaxX = MathUtils.clamp(tileMaxX, 0, mCols - 1);
                    tileMaxY = MathUtils.clamp(tileMaxY, 0, mRows - 1);

                    for(int y = tileMinY; y <= tileMaxY; y++) {
                        for(int x = tileMinX; x <= tileMaxX; x++) {
                            Cell cell = mCells[mCols * y + x];
                            if(cell == null) {
                                cell = new Cell();
                                cell.meshes = new ArrayList<>();
                                mCells[mCols * y + x] = cell;
                            }
                            // Search the mesh layers for an existing mesh to append to.
                            boolean found = false;
                            for(int meshIt = 0; meshIt < cell.meshes.size(); meshIt++) {
                                MeshEntry entry = cell.meshes.get(meshIt);
                                if(entry.meshLayer == layer && entry.meshIndex == meshIndex) {
                                    found = true;
                                    // todo - assert contiguous!!!
                                    int min = entry.primitiveIndex, max = entry.primitiveIndex + entry.primitiveCount;
                                    min = Math.min(min, tri * 3);
                                    max = Math.max(max, tri * 3 + 3);
                                    entry.primitiveIndex = min;
                                    entry.primitiveCount = max - min;
                                }
                            }
                            // found means an entry for this mesh already existed and was widened.
                            if(!found) {
                                MeshEntry entry = new MeshEntry();
                                entry.meshLayer = layer;
                                entry.meshIndex = meshIndex;
                                entry.primitiveIndex = tri * 3;
                                entry.primitiveCount = 3;
                                // All tiles of the same mesh share one QueryState so a query can
                                // merge their ranges into it.
                                entry.queryState = getOrCreateQueryState(layer, meshIndex);
                                cell.meshes.add(entry);
                            }
                        }
                    }
                }
            }
        }
        mTracing.end();
    }

    /**
     * The search runs from the end because the constructor visits meshes in order, so the mesh
     * being processed owns the most recently added state. New layers get indices in the order they
     * are first seen.
     */
    QueryState getOrCreateQueryState(MeshLayer layer, int meshIndex) {
        for(int i = mQueryStates.size() - 1; i >= 0; i--) {
            if(mQueryStates.get(i).meshLayer == layer && mQueryStates.get(i).meshIndex == meshIndex) {
                return mQueryStates.get(i);
            }
        }
        if(!mMeshLayerIndices.containsKey(layer)) {
            mMeshLayerIndices.put(layer, mMeshLayerIndices.size());
        }
        QueryState state = new QueryState();
        // Sort key: layer index, then blending, then mesh index, then shader type
        state.key = (mMeshLayerIndices.get(layer) << 24) + (layer.meshBlending(meshIndex) << 23) + (meshIndex << 8) + (layer.meshShaderType(meshIndex).ordinal());
        state.meshLayer = layer;
        state.meshIndex = meshIndex;
        mQueryStates.add(state);
        return state;
    }

    /**
     * Returns whether any mesh lies under the camera. The active list is rebuilt only when the
     * covered tile rectangle changes; otherwise the last sorted list is reused.
     */
    public boolean prepareToRender(float camX, float camY, float camWidth, float camHeight)  {
        mTracing.begin("query");
        int camCellX = (int) ((camX - minX) / mTileSizeX);
        int camCellY = (int) ((camY - minY) / mTileSizeY);
        // The +1 reaches one unit past the right and top camera edges. Negative offsets truncate
        // toward zero and are then clamped to 0.
        int camCellMaxX = (int) ((camX + camWidth + 1 - minX) / mTileSizeX);
        int camCellMaxY = (int) ((camY + camHeight + 1 - minY) / mTileSizeY);

        camCellX = Math.max(camCellX, 0);
        camCellY = Math.max(camCellY, 0);
        camCellMaxX = Math.min(camCellMaxX, mCols - 1);
        camCellMaxY = Math.min(camCellMaxY, mRows - 1);

        // The previous bounds start at Integer.MAX_VALUE, so the first call always rebuilds.
        if (!(mPrevCellX1 == camCellX && mPrevCellY1 == camCellY && mPrevCellX2 == camCellMaxX && mPrevCellY2 == camCellMaxY)) {
            mPrevCellX1 = camCellX;
            mPrevCellY1 = camCellY;
            mPrevCellX2 = camCellMaxX;
            mPrevCellY2 = camCellMaxY;
            mActiveQueryStates.clear();

            // Bumping the counter marks every QueryState as stale without visiting them.
            // mQueryFrame starts at 0 and queryFrame at -1, so no state matches before its first
            // reset.
            mQueryFrame++;

            for (int y = camCellY; y <= camCellMaxY; y++) {
                for (int x = camCellX; x <= camCellMaxX; x++) {
                    Cell cell = mCells[mCols * y + x];
                    if (cell != null) {
                        for (int i = 0; i < cell.meshes.size(); i++) {
                            MeshEntry entry = cell.meshes.get(i);
                            QueryState queryState = entry.queryState;
                            if (queryState.queryFrame != mQueryFrame) {
                                // First time this query state is seen in this query: reset its range
                                queryState.queryFrame = mQueryFrame;
                                queryState.primitiveIndex = entry.primitiveIndex;
                                queryState.primitiveCount = entry.primitiveCount;
                                mActiveQueryStates.add(queryState);
                            } else {
                                // A mesh seen in several tiles ends up with one range, from the
                                // lowest start to the highest end of its tile ranges.
                                int min = queryState.primitiveIndex, max = min + queryState.primitiveCount;
                                min = Math.min(min, entry.primitiveIndex);
                                max = Math.max(max, entry.primitiveIndex + entry.primitiveCount);
                                queryState.primitiveIndex = min;
                                queryState.primitiveCount = max - min;
                            }
                        }
                    }
                }
            }
            if(!mActiveQueryStates.isEmpty()) {
                // Ascending keys order the draws by layer, then by blending value, then by mesh
                // index, then by shader ordinal.
                Collections.sort(mActiveQueryStates, mQueryStateComparator);
                mTracing.end();
                return true;
            } else {
                mTracing.end();
                return false;
            }
        } else {
            // no need to update
            mTracing.end();
            return !mActiveQueryStates.isEmpty();
        }

    }

    /**
     * Returns true as soon as one active mesh belongs to renderingState.pass. CRYSTAL_TINT,
     * HSV_ALPHA and their MASK variants belong to the transparent pass; every other shader type
     * belongs to the opaque pass.
     */
    public boolean shouldRender(RenderingState renderingState) {
        for (int i = 0; i < mActiveQueryStates.size(); i++) {
            QueryState queryState = mActiveQueryStates.get(i);
            ShaderManager.ShaderType shaderType = queryState.meshLayer.meshShaderType(queryState.meshIndex);
            switch(shaderType) {
                case CRYSTAL_TINT:
                case CRYSTAL_TINT_MASK:
                    // This continue applies to the for loop, moving on to the next mesh.
                    if (renderingState.pass != RenderingState.Pass.TRANSPARENT) continue;
                    break;
                case HSV_ALPHA:
                case HSV_ALPHA_MASK:
                    if (renderingState.pass != RenderingState.Pass.TRANSPARENT) continue;
                    break;
                default:
                    if (renderingState.pass != RenderingState.Pass.OPAQUE) continue;
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the active meshes in sorted order. The shader, blending function and seen shaders are
     * tracked in renderingState so GL state changes only when a mesh needs something different.
     */
    public void render(RenderingState renderingState, RenderingParameters renderingParams, Matrix4 worldViewProjMatrix) {
        mTracing.begin("render");
        for (int i = 0; i < mActiveQueryStates.size(); i++) {
            QueryState queryState = mActiveQueryStates.get(i);

            // Enable correct blending & setup shader
            // Many of our shaders involve blending, others such as the colour tint don't.
            if (queryState.meshLayer.meshShaderType(queryState.meshIndex) != renderingState.shader) {
                ShaderManager.ShaderType shaderType = queryState.meshLayer.meshShaderType(queryState.meshIndex);
                // On a shader change, a mesh whose type does not belong to the current pass is
                // skipped. Crystal and default types turn GL blending on only when forceBlending
                // is set, while HSV types always turn it on.
                switch(shaderType) {
                    case CRYSTAL_TINT:
                    case CRYSTAL_TINT_MASK:
                        if (renderingState.pass != RenderingState.Pass.TRANSPARENT) {
                            continue;
                        }
                        if(renderingParams.forceBlending) {
                            Gdx.gl20.glEnable(GL20.GL_BLEND);
                        } else {
                            Gdx.gl20.glDisable(GL20.GL_BLEND);
                        }
                        break;
                    case HSV_ALPHA:
                    case HSV_ALPHA_MASK:
                        if (renderingState.pass != RenderingState.Pass.TRANSPARENT) {
                            continue;
                        }
                        Gdx.gl20.glEnable(GL20.GL_BLEND);
                        break;
                    default:
                        if (renderingState.pass != RenderingState.Pass.OPAQUE) {
                            continue;
                        }
                        if(renderingParams.forceBlending) {
                            Gdx.gl20.glEnable(GL20.GL_BLEND);
                        } else {
                            Gdx.gl20.glDisable(GL20.GL_BLEND);
                        }
                        break;
                }
                if(DebugInfo.renderingStats != null) {
                    DebugInfo.renderingStats.totalShaderSwitches++;
                }

                renderingState.shader = shaderType;
                mShaderManager.getShader(renderingState.shader).begin();
                // Set up the shader's uniforms only the first time it is seen in this rendering state.
                if ((renderingState.seenShaders & (1 << renderingState.shader.ordinal())) == 0) {
                    // The mask holds one bit per shader ordinal, so ordinals must stay below 32.
                    renderingState.seenShaders |= (1 << renderingState.shader.ordinal());
                    setupShaderUniforms(renderingState, renderingParams, renderingState.shader, mShaderManager.getShader(renderingState.shader), worldViewProjMatrix);
                }
            }

            // Blending value 0 selects premultiplied-alpha over blending and 1 selects additive
            // blending. Any other value updates renderingState.blendingFunc but leaves the GL
            // function unchanged.
            if (queryState.meshLayer.meshBlending(queryState.meshIndex) != renderingState.blendingFunc) {
                renderingState.blendingFunc = queryState.meshLayer.meshBlending(queryState.meshIndex);
                if (renderingState.blendingFunc == 0) {
                    Gdx.gl20.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
                } else if (renderingState.blendingFunc == 1) {
                    Gdx.gl20.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE);
                }
            }
            // Only the vertex range merged by prepareToRender is drawn for this mesh.
            queryState.meshLayer.render(renderingState, mShaderManager.getShader(renderingState.shader), queryState.meshIndex, queryState.primitiveIndex, queryState.primitiveCount);
        }
        mTracing.end();
    }
    /**
     * Sets the matrix and texture units 0 and 1, then the uniforms only some shader types read.
     * The values come from renderingParams as they are when the shader is first seen in this
     * rendering state.
     */
    private void setupShaderUniforms(RenderingState renderingState, RenderingParameters renderingParams, ShaderManager.ShaderType shaderType, ShaderProgram shader, Matrix4 worldViewProjMatrix) {
        shader.setUniformMatrix("u_projTrans", worldViewProjMatrix);
        shader.setUniformi("u_sampler", 0);
        if(shader.hasUniform("u_sampler2")) {
            shader.setUniformi("u_sampler2", 1);
        }

        if (shaderType == ShaderManager.ShaderType.CRYSTAL_TINT || shaderType == ShaderManager.ShaderType.CRYSTAL_TINT_MASK) {
            shader.setUniformf("u_fadeAmount", renderingParams.invFadeToBlackAmount);
            shader.setUniformf("u_zoomFactor", renderingParams.crystalZoomFactor);
            shader.setUniformf("u_highlightFactor", renderingParams.crystalHighlightFactor);
            shader.setUniformf("u_highlightCoord", renderingParams.crystalHighlightX, renderingParams.crystalHighlightY);
            if(renderingParams.backgroundTextureProvider != null) {
                // NOTE: Binding the background texture invalidates renderingState.texture.
                renderingParams.backgroundTextureProvider.flushBackground().bind(0);
                // Clearing the cached texture records that unit 0 no longer holds the texture
                // renderingState last noted.
                renderingState.texture = null;
                shader.begin();

            }
        }
        if (shaderType == ShaderManager.ShaderType.TINT_MASK || shaderType == ShaderManager.ShaderType.HSV_ALPHA_MASK || shaderType == ShaderManager.ShaderType.CRYSTAL_TINT_MASK ||
                shaderType == ShaderManager.ShaderType.GLITTER_TINT_MASK || shaderType == ShaderManager.ShaderType.LIGHTMAP_MASK) {
            shader.setUniformf("u_maskColor", renderingParams.maskColor.r, renderingParams.maskColor.g, renderingParams.maskColor.b, renderingParams.maskColor.a);
        }
        if (shaderType == ShaderManager.ShaderType.GLITTER_TINT || shaderType == ShaderManager.ShaderType.GLITTER_TINT_MASK) {
            shader.setUniformf("u_glitterStrength", renderingParams.glitterStrength);
            shader.setUniformf("u_glitterSharpness", renderingParams.glitterSharpness);
            shader.setUniformf("u_glitterNoise", renderingParams.glitterNoise);
        }
    }

    /**
     * The union of all layer bounds, filled in by the constructor. Tile coordinates are measured
     * from minX and minY.
     */
    public float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
    public float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

    private ShaderManager mShaderManager;

    private Tracing mTracing;

    private int mTileSizeX, mTileSizeY;

    private int mCols, mRows;
    private Cell[] mCells;

    /**
     * The tile rectangle covered by the last query, compared in prepareToRender to decide whether
     * to rebuild.
     */
    private int mPrevCellX1 = Integer.MAX_VALUE;
    private int mPrevCellY1 = Integer.MAX_VALUE;
    private int mPrevCellX2 = Integer.MAX_VALUE;
    private int mPrevCellY2 = Integer.MAX_VALUE;
    private int mQueryFrame = 0;

    /**
     * mQueryStates holds every mesh's QueryState in creation order. mActiveQueryStates holds only
     * those under the camera after prepareToRender, sorted by key.
     */
    ArrayList<QueryState> mQueryStates = new ArrayList<>();
    ArrayList<QueryState> mActiveQueryStates = new ArrayList<>();

    /**
     * Maps each layer to its index in first-seen order, which forms the top field of the sort key.
     */
    HashMap<MeshLayer, Integer> mMeshLayerIndices = new HashMap<>();

    private Comparator<QueryState> mQueryStateComparator = new Comparator<QueryState>() {
        @Override
        public int compare(QueryState a, QueryState b) {
            return Integer.signum(a.key - b.key);
        }
    };

}
