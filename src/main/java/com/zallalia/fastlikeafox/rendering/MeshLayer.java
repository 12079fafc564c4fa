/*
 * Turns one level mesh layer into drawable GPU meshes. The constructor flattens each level mesh
 * into an interleaved float array: position with the parallax as z, then optional texture
 * coordinates, second texture coordinates and RGBA color. It also records each mesh's bounds,
 * attributes and shader type, and sorts triangle lists by minimum X. prepareToDraw then reads
 * textures from the level data, sets their filtering, builds a static Mesh from each stored array
 * and drops its reference to the level layer. getMeshDrawRangeForRect uses the X ordering to pick
 * the vertex span that overlaps a rectangle, and render binds textures only when they differ from
 * those recorded in the shared RenderingState.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.rendering.MeshGrid.DrawRange;
import com.zallalia.fastlikeafox.rendering.ShaderManager.ShaderType;
import com.zallalia.fastlikeafox.ui.DebugInfo;

import java.util.Arrays;
import java.util.Comparator;

public class MeshLayer {

	/**
	 * Number of meshes added so far; addMesh writes every parallel array at this index and then
	 * increments it.
	 */
	int mMeshCount = 0;
	Mesh[] mMeshes;
	Texture[] mTextures;
	Texture[] mTextures2;
	int[] mMeshPrimitiveTypes;
	ShaderType[] mShaderTypes;
	/**
	 * Holds 0 by default and GL_ONE for meshes whose level blending is "add".
	 */
	int[] mBlending;
	int[] mMeshFloatsPerVertex;
	/**
	 * Widest X extent of any single triangle in each mesh. It is filled only for GL_TRIANGLES
	 * meshes and used by the start search in getMeshDrawRangeForRect.
	 */
	float[] mMeshMaxTriangleWidth;
	private boolean[] mHasTexCoordAttrib;
	private boolean[] mHasTexCoord2Attrib;
	private boolean[] mHasColorAttrib;
	private int[] mVertexCount;
	/**
	 * Interleaved vertex arrays kept after upload; for triangle meshes they are in sorted order,
	 * which the range search relies on.
	 */
	private float[][] mVertexData;

	private Level.MeshLayer mLevelMeshLayer;
	
	boolean mUseMaskShaders = false;
	
	/**
	 * Bounds over every vertex of every mesh, with Y already negated; they keep these extreme
	 * starting values if the layer has no vertices.
	 */
	public float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

	/**
	 * Every per-mesh array is sized to the level mesh count, and addMesh fills each slot in list
	 * order.
	 */
	public MeshLayer(Level.MeshLayer meshLayer, float parallax, boolean useMaskShaders) {
		mLevelMeshLayer = meshLayer;
		mUseMaskShaders = useMaskShaders;
		int numMeshes = meshLayer.meshes.size();
		mMeshes = new Mesh[numMeshes];
		mTextures = new Texture[numMeshes];
		mTextures2 = new Texture[numMeshes];
		mMeshPrimitiveTypes = new int[numMeshes];
		mShaderTypes = new ShaderType[numMeshes];
		mBlending = new int[numMeshes];
		mMeshFloatsPerVertex = new int[numMeshes];
		mMeshMaxTriangleWidth = new float[numMeshes];
		mHasTexCoordAttrib = new boolean[numMeshes];
		mHasTexCoord2Attrib = new boolean[numMeshes];
		mHasColorAttrib = new boolean[numMeshes];
		mVertexCount = new int[numMeshes];
		mVertexData = new float[numMeshes][];
		
		for (int i = 0; i < meshLayer.meshes.size(); ++i)
			addMesh(meshLayer.meshes.get(i), parallax);
	}

	/**
	 * Nulling the entries makes a second dispose do nothing and makes render skip those meshes.
	 */
	public void dispose() {
		for (int i = 0; i < mMeshes.length; ++i) {
			if (mMeshes[i] != null) {
				mMeshes[i].dispose();
				mMeshes[i] = null;
			}
		}
	}
	
	private void addMesh(Level.Mesh levelMesh, float parallax) {
		// The vertex list holds x,y pairs. For example, a mesh with texture coordinates and colors
		// but no second set gets 3 + 2 + 4 = 9 floats per vertex.
		int numVertices = levelMesh.vertices.size() / 2;
		int floatsPerVertex = 3;
		floatsPerVertex += (levelMesh.texCoords.size() > 0) ? 2 : 0;
		floatsPerVertex += (levelMesh.texCoords2.size() > 0) ? 2 : 0;
		floatsPerVertex += (levelMesh.colors.size() > 0) ? 4 : 0;
		float[] vertices = new float[numVertices * floatsPerVertex];
		
		int vertexOut = 0;
		boolean shouldFlipTexCoords = levelMesh.shader != null && (levelMesh.shader.equals("crystal_tint") || levelMesh.shader.equals("glitter_tint"));
		for (int j = 0; j < numVertices; ++j) {
			vertices[vertexOut++] = levelMesh.vertices.get(j * 2 + 0);
			// Y is negated here, so all bounds and the top/bottom tests later work in this flipped
			// space.
			vertices[vertexOut++] = -levelMesh.vertices.get(j * 2 + 1);
			vertices[vertexOut++] = parallax;
			if (levelMesh.texCoords.size() > 0) {
				vertices[vertexOut++] = levelMesh.texCoords.get(j * 2 + 0);
				vertices[vertexOut++] = levelMesh.texCoords.get(j * 2 + 1);
				// Negates the V component of the pair just written, only for the two named tint
				// shaders.
				if (shouldFlipTexCoords)
					vertices[vertexOut - 1] = -vertices[vertexOut - 1];
			}

			if (levelMesh.texCoords2.size() > 0) {
				vertices[vertexOut++] = levelMesh.texCoords2.get(j * 2 + 0);
				vertices[vertexOut++] = levelMesh.texCoords2.get(j * 2 + 1);
				if (shouldFlipTexCoords)
					vertices[vertexOut - 1] = -vertices[vertexOut - 1];
			}
			if (levelMesh.colors.size() > 0) {
				vertices[vertexOut++] = levelMesh.colors.get(j * 4 + 0);
				vertices[vertexOut++] = levelMesh.colors.get(j * 4 + 1);
				vertices[vertexOut++] = levelMesh.colors.get(j * 4 + 2);
				vertices[vertexOut++] = levelMesh.colors.get(j * 4 + 3);
			}
		}
		
		// For triangle lists, each triangle's box updates the mesh's widest triangle and the layer
		// bounds, and the triangles are then reordered by minimum X.
		if(levelMesh.primitive == GL20.GL_TRIANGLES) {
			for (int i = 0; i < numVertices / 3; ++i) {
				float triMinX = Float.MAX_VALUE, triMinY = Float.MAX_VALUE, triMaxX = -Float.MAX_VALUE, triMaxY = -Float.MAX_VALUE;
				for (int j = 0; j < 3; ++j) {
					triMinX = Math.min(triMinX, vertices[(i * 3 + j) * floatsPerVertex]);
					triMinY = Math.min(triMinY, vertices[(i * 3 + j) * floatsPerVertex + 1]);
					triMaxX = Math.max(triMaxX, vertices[(i * 3 + j) * floatsPerVertex]);
					triMaxY = Math.max(triMaxY, vertices[(i * 3 + j) * floatsPerVertex + 1]);
				}
				mMeshMaxTriangleWidth[mMeshCount] = Math.max(mMeshMaxTriangleWidth[mMeshCount], triMaxX - triMinX);
				minX = Math.min(minX, triMinX);
				minY = Math.min(minY, triMinY);
				maxX = Math.max(maxX, triMaxX);
				maxY = Math.max(maxY, triMaxY);
			}
			final float[] origVertices = vertices;
			// Triangle indices are sorted instead of vertices so that the three vertices of a
			// triangle move together.
			Integer[] indices = new Integer[numVertices / 3];
			for (int i = 0; i < numVertices / 3; ++i)
				indices[i] = i;
			// Order triangles by their minimum X coordinate
			final int floatsPerVertexFinal = floatsPerVertex;
			// Each comparison recomputes both triangles' minimum X from the unsorted array.
			Arrays.sort(indices, new Comparator<Integer>() {
				@Override
				public int compare(Integer a, Integer b) {
					float x1 = origVertices[(a * 3 + 0) * floatsPerVertexFinal];
					x1 = Math.min(x1, origVertices[(a * 3 + 1) * floatsPerVertexFinal]);
					x1 = Math.min(x1, origVertices[(a * 3 + 2) * floatsPerVertexFinal]);
					float x2 = origVertices[(b * 3 + 0) * floatsPerVertexFinal];
					x2 = Math.min(x2, origVertices[(b * 3 + 1) * floatsPerVertexFinal]);
					x2 = Math.min(x2, origVertices[(b * 3 + 2) * floatsPerVertexFinal]);
					return new Float(x1).compareTo(new Float(x2));
				}
			});
		
			// The copy goes into a fresh array because origVertices must keep the old order while
			// it is read through the sorted indices.
			vertices = new float[numVertices * floatsPerVertex];
			for (int i = 0; i < numVertices / 3; ++i)
				for (int j = 0; j < floatsPerVertex; ++j) {
					vertices[(i * 3 + 0) * floatsPerVertex + j] = origVertices[(indices[i] * 3 + 0) * floatsPerVertex + j];
					vertices[(i * 3 + 1) * floatsPerVertex + j] = origVertices[(indices[i] * 3 + 1) * floatsPerVertex + j];
					vertices[(i * 3 + 2) * floatsPerVertex + j] = origVertices[(indices[i] * 3 + 2) * floatsPerVertex + j];
				}
			} else {
				// Other primitive types only add to the layer bounds; their widest-triangle value
				// stays 0.
				for (int i = 0; i < numVertices; ++i) {
				minX = Math.min(minX, vertices[i * floatsPerVertex]);
				minY = Math.min(minY, vertices[i * floatsPerVertex + 1]);
				maxX = Math.max(maxX, vertices[i * floatsPerVertex]);
				maxY = Math.max(maxY, vertices[i * floatsPerVertex + 1]);
			}
		}
		mVertexCount[mMeshCount] = numVertices;
		mVertexData[mMeshCount] = vertices;
		mMeshPrimitiveTypes[mMeshCount] = levelMesh.primitive;
		mMeshFloatsPerVertex[mMeshCount] = floatsPerVertex;

		// Later checks override earlier ones. Seven floats means either position plus two texture
		// pairs or position plus color, and the color case is replaced by TINT on the next check.
		// A named shader overrides everything, and lightmap_alpha ignores the mask flag.
		mShaderTypes[mMeshCount] = mUseMaskShaders ? ShaderType.HSV_ALPHA_MASK : ShaderType.HSV_ALPHA;
		if (floatsPerVertex == 7)
			mShaderTypes[mMeshCount] = mUseMaskShaders ? ShaderType.LIGHTMAP_MASK : ShaderType.LIGHTMAP;
		if (levelMesh.colors.size() > 0)
			mShaderTypes[mMeshCount] = mUseMaskShaders ? ShaderType.TINT_MASK : ShaderType.TINT;
		if (levelMesh.shader != null && levelMesh.shader.equals("lightmap_alpha"))
			mShaderTypes[mMeshCount] = ShaderType.LIGHTMAP_ALPHA;
		if (levelMesh.shader != null && levelMesh.shader.equals("crystal_tint"))
			mShaderTypes[mMeshCount] = mUseMaskShaders ? ShaderType.CRYSTAL_TINT_MASK : ShaderType.CRYSTAL_TINT;
		if (levelMesh.shader != null && levelMesh.shader.equals("glitter_tint"))
			mShaderTypes[mMeshCount] = mUseMaskShaders ? ShaderType.GLITTER_TINT_MASK : ShaderType.GLITTER_TINT;

		if (levelMesh.blending != null && levelMesh.blending.equals("add"))
			mBlending[mMeshCount] = GL20.GL_ONE;
		// These flags select the vertex layout in initializeMesh and must match the order in which
		// addMesh interleaved the floats.
		mHasTexCoordAttrib[mMeshCount] = levelMesh.texCoords.size() > 0;
		mHasTexCoord2Attrib[mMeshCount] = levelMesh.texCoords2.size() > 0;
		mHasColorAttrib[mMeshCount] = levelMesh.colors.size() > 0;
		
    	mMeshCount++;
	}

	public int meshCount() {
		return mMeshCount;
	}

	public ShaderType meshShaderType(int index) {
		return mShaderTypes[index];
	}
	
	public int meshBlending(int index) {
		return mBlending[index];
	}

	public void setMeshTexture(int index, Texture texture) {
		mTextures[index] = texture;
	}
	
	/**
	 * Returns a vertex offset and count. Non-triangle meshes always get the whole mesh; with no
	 * triangles at all, the result is an empty range at 0.
	 */
	public DrawRange getMeshDrawRangeForRect(int index, float left, float top, float right, float bottom) {
		if (mMeshPrimitiveTypes[index] != GL20.GL_TRIANGLES)
			return new DrawRange(0, mVertexCount[index]);
		
		int numTriangles = mVertexCount[index] / 3;
		float[] vertices = mVertexData[index];
		int floatsPerVertex = mMeshFloatsPerVertex[index];

		// Find where to start the draw range (triangles are ordered by their minimum X coordinate)
		int startTriangle = 0;
		// Binary search for the first triangle whose minimum X plus the widest triangle width
		// passes left. For example, with width 10 and left 50, a triangle at minimum X 41
		// qualifies (51 > 50), while one at 39 does not.
		int minTriangle = 0;
		int maxTriangle = numTriangles - 1;
		while (minTriangle < maxTriangle) {
			startTriangle = minTriangle + (maxTriangle - minTriangle) / 2;
			float minX = Float.MAX_VALUE;
			for (int i = 0; i < 3; ++i) {
				float x = vertices[(startTriangle * 3 + i) * floatsPerVertex];
				minX = Math.min(minX, x);
			}
			if (minX + mMeshMaxTriangleWidth[index] > left)
				maxTriangle = startTriangle;
			else
				minTriangle = startTriangle + 1;
		}
		// Find where to end the draw range
		int endTriangle = numTriangles - 1;
		// Second binary search for the first triangle starting right of the right edge.
		minTriangle = 0;
		maxTriangle = numTriangles - 1;
		while (minTriangle < maxTriangle) {
			endTriangle = minTriangle + (maxTriangle - minTriangle) / 2;
			float minX = Float.MAX_VALUE;
			for (int i = 0; i < 3; ++i) {
				float x = vertices[(endTriangle * 3 + i) * floatsPerVertex];
				minX = Math.min(minX, x);
			}
			if (minX > right)
				maxTriangle = endTriangle;
			else
				minTriangle = endTriangle + 1;
		}
		endTriangle = Math.min(endTriangle + 1, numTriangles - 1);  // One extra triangle to be safe against an off-by-one in the search

		// Find which triangle to actually render out of what we have found
		int startVertex = mVertexCount[index], endVertex = 0;
		// Each candidate's box is tested against the rectangle, and the range spans from the first
		// to the last overlapping triangle, so non-overlapping triangles between them are still
		// drawn.
		for (int currentTriangle = startTriangle; currentTriangle < endTriangle + 1; ++currentTriangle) {
			float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
			for (int i = 0; i < 3; ++i) {
				float x = vertices[(currentTriangle * 3 + i) * floatsPerVertex];
				float y = vertices[(currentTriangle * 3 + i) * floatsPerVertex + 1];
				minX = Math.min(minX, x);
				minY = Math.min(minY, y);
				maxX = Math.max(maxX, x);
				maxY = Math.max(maxY, y);
			}
			if (maxX < left || maxY < top || minX > right || minY > bottom)
				continue;
			startVertex = Math.min(startVertex, currentTriangle * 3);
			endVertex = Math.max(endVertex, currentTriangle * 3 + 3);
		}
		// When no candidate overlaps and the mesh has vertices, startVertex stays at the vertex
		// count and endVertex at 0, so null is returned.
		return endVertex < startVertex ? null : new DrawRange(startVertex, endVertex - startVertex);
	}
	
	/**
	 * Returns the stored, sorted array itself and null for non-triangle meshes.
	 */
	public float[] getMeshTriangles(int index) {
		if (mMeshPrimitiveTypes[index] != GL20.GL_TRIANGLES)
			return null;
		return mVertexData[index];
	}

	public int getMeshFloatsPerVertex(int index) {
		return mMeshFloatsPerVertex[index];
	}

	/**
	 * Texture references are read from the level data here, so they override any set through
	 * setMeshTexture. Mipmapped textures get MipMapLinearNearest minification, and others get
	 * Linear.
	 */
	public void prepareToDraw() {
		for (int i = 0; i < mMeshCount; ++i) {
			mTextures[i] = mLevelMeshLayer.meshes.get(i).texture;
			mTextures2[i] = mLevelMeshLayer.meshes.get(i).texture2;
			if (mTextures[i] != null) {
				TextureFilter filter = mTextures[i].getTextureData().useMipMaps() ? TextureFilter.MipMapLinearNearest : TextureFilter.Linear;
				mTextures[i].setFilter(filter, TextureFilter.Linear);
				if (mLevelMeshLayer.meshes.get(i).textureRepeat) 
					mTextures[i].setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
			} 
			if (mTextures2[i] != null) {
				TextureFilter filter = mTextures2[i].getTextureData().useMipMaps() ? TextureFilter.MipMapLinearNearest : TextureFilter.Linear;
				mTextures2[i].setFilter(filter, TextureFilter.Linear);
				if (mLevelMeshLayer.meshes.get(i).textureRepeat2) 
					mTextures2[i].setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
			} 

			mMeshPrimitiveTypes[i] = mLevelMeshLayer.meshes.get(i).primitive;
			initializeMesh(i);
		}
		// After this the level layer is released, so the loop above depends on it still being
		// present.
		mLevelMeshLayer = null;
	}

	/**
	 * Picks one of six attribute layouts from the flags, in the same order as the interleaved
	 * data. The assertion checks that the layout's byte size equals the float count times 4.
	 */
	private void initializeMesh(int index) {
		assert mMeshes[index] == null;
		Mesh newMesh;
		if (mHasTexCoordAttrib[index] && mHasTexCoord2Attrib[index] && mHasColorAttrib[index]) {
			newMesh = new Mesh(true, mVertexCount[index], 0,
				new VertexAttribute(Usage.Position, 3, "a_position"),
				new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord"),
				new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord2"),
				new VertexAttribute(Usage.ColorUnpacked, 4, "a_color"));
		} else if (mHasTexCoordAttrib[index] && mHasTexCoord2Attrib[index]) {
				newMesh = new Mesh(true, mVertexCount[index], 0,
						new VertexAttribute(Usage.Position, 3, "a_position"),
						new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord"),
						new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord2"));
		} else if (mHasTexCoordAttrib[index] && mHasColorAttrib[index]) {
				newMesh = new Mesh(true, mVertexCount[index], 0,
						new VertexAttribute(Usage.Position, 3, "a_position"),
						new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord"),
						new VertexAttribute(Usage.ColorUnpacked, 4, "a_color"));
		} else if (mHasTexCoordAttrib[index]) {
				newMesh = new Mesh(true, mVertexCount[index], 0,
						new VertexAttribute(Usage.Position, 3, "a_position"),
						new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord"));
		} else if (mHasColorAttrib[index]) {
				newMesh = new Mesh(true, mVertexCount[index], 0,
						new VertexAttribute(Usage.Position, 3, "a_position"),
						new VertexAttribute(Usage.ColorUnpacked, 4, "a_color"));
		} else {
				newMesh = new Mesh(true, mVertexCount[index], 0,
						new VertexAttribute(Usage.Position, 3, "a_position"));
		}
		assert newMesh.getVertexAttributes().vertexSize == mMeshFloatsPerVertex[index] * 4;
		newMesh.setVertices(mVertexData[index]);

		mMeshes[index] = newMesh;
	}
	
	/**
	 * Skips meshes not yet built or with primitive type 0. primitiveIndex and primitiveCount are
	 * passed to Mesh.render as the vertex offset and count.
	 */
	public void render(RenderingState renderingState, ShaderProgram shader, int meshIndex, int primitiveIndex, int primitiveCount) {
		if (mMeshes[meshIndex] == null || mMeshPrimitiveTypes[meshIndex] == 0)
			return;
		
		boolean isCrystalLayerShader = mShaderTypes[meshIndex] == ShaderType.CRYSTAL_TINT || mShaderTypes[meshIndex] == ShaderType.CRYSTAL_TINT_MASK;

		// For crystal shaders, the mesh's own texture is never bound on unit 0.
		if (!isCrystalLayerShader && mTextures[meshIndex] != null && mTextures[meshIndex] != renderingState.texture) {
			mTextures[meshIndex].bind(0);
			renderingState.texture = mTextures[meshIndex];
		}
		if (mTextures2[meshIndex] != null && mTextures2[meshIndex] != renderingState.texture2) {
			mTextures2[meshIndex].bind(1);
			renderingState.texture2 = mTextures2[meshIndex];
			// Binding on unit 1 leaves unit 1 active, so unit 0 is reselected for later binds.
			Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
		}
		// Stats are only counted when a stats object exists.
		if (DebugInfo.renderingStats != null) {
			++DebugInfo.renderingStats.totalDrawCalls;
			DebugInfo.renderingStats.totalPrimitives += primitiveCount;
		}
		mMeshes[meshIndex].render(shader, mMeshPrimitiveTypes[meshIndex], primitiveIndex, primitiveCount);
	}
	
	public boolean dependsOnBackgroundTexture() {
		for (int i = 0; i < mMeshCount; ++i)
			if (mShaderTypes[i] == ShaderType.CRYSTAL_TINT || mShaderTypes[i] == ShaderType.CRYSTAL_TINT_MASK)
				return true;
		return false;
	}
}
