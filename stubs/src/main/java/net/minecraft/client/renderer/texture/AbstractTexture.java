// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture: owns a real GL texture id, created on first
// use. close() does nothing here, as in the game; TextureManager.release and DynamicTexture.close free the id.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;

public abstract class AbstractTexture implements AutoCloseable {

    private int id = -1;

    /** getId */
    public int m_117963_() {
        RenderSystem.assertOnRenderThread();
        if (id == -1) id = GL11.glGenTextures();
        return id;
    }

    /** releaseId */
    public void m_117964_() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(this::deleteId);
        } else {
            deleteId();
        }
    }

    private void deleteId() {
        if (id != -1) {
            GL11.glDeleteTextures(id);
            id = -1;
        }
    }

    /** load */
    public abstract void m_6704_(ResourceManager resourceManager) throws IOException;

    @Override
    public void close() {
    }
}
