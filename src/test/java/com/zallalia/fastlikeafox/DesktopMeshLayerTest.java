/*
 * Draws a two-mesh layer once inside the desktop App's GL context, to check that a mesh with
 * colours only can follow a textured one. frame() builds the texture, layer, shaders and rendering
 * state. It draws each mesh with the shader the layer asks for, disposes of everything, and
 * returns true so the run ends after its first frame.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.zallalia.fastlikeafox.rendering.MeshLayer;
import com.zallalia.fastlikeafox.rendering.RenderingState;
import com.zallalia.fastlikeafox.rendering.ShaderManager;

import org.junit.Test;

import java.util.Arrays;

public class DesktopMeshLayerTest {
    /**
     * A layer whose second mesh has colours but neither texture coordinates nor a texture is
     * uploaded and drawn after its textured first mesh, in the App's GL context.
     */
    @Test
    public void aColourOnlyMeshIsDrawnAfterATexturedOne() throws Throwable {
        new DesktopRun() {
            @Override
            boolean frame() {
                Texture texture = new Texture(1, 1, Pixmap.Format.RGBA8888);
                Level.MeshLayer levelLayer = new Level.MeshLayer();
                levelLayer.meshes.add(triangle(texture));
                levelLayer.meshes.add(triangle(null));
                MeshLayer layer = new MeshLayer(levelLayer, 0, false);
                // prepareToDraw comes once, after the meshes are in place and before any render
                // call.
                layer.prepareToDraw();
                ShaderManager shaders = new ShaderManager();
                RenderingState state = new RenderingState();
                for (int i = 0; i < layer.meshCount(); i++) {
                    // Each mesh gets the shader matching its own type, and begin and end bracket
                    // each draw.
                    ShaderProgram shader = shaders.getShader(layer.meshShaderType(i));
                    shader.begin();
                    layer.render(state, shader, i, 0, 3);
                    shader.end();
                }
                layer.dispose();
                shaders.dispose();
                texture.dispose();
                return true;
            }
        }.run(10);
    }

    private static Level.Mesh triangle(Texture texture) {
        Level.Mesh mesh = new Level.Mesh();
        mesh.primitive = GL20.GL_TRIANGLES;
        mesh.texture = texture;
        // Three vertices of two floats each: (0,0), (1,0) and (0,1).
        mesh.vertices.addAll(Arrays.asList(0f, 0f, 1f, 0f, 0f, 1f));
        // A mesh without a texture gets no texture coordinates, which is the case under test.
        if (texture != null) {
            mesh.texCoords.addAll(Arrays.asList(0f, 0f, 1f, 0f, 0f, 1f));
        }
        for (int i = 0; i < 3; i++) {
            // One RGBA colour of four floats per vertex, twelve floats in all.
            mesh.colors.addAll(Arrays.asList(1f, 0.5f, 0f, 1f));
        }
        return mesh;
    }
}
