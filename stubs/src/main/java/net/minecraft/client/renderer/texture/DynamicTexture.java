// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture: a texture uploaded from a NativeImage it owns
// (RGBA8, real GL).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import javax.annotation.Nullable;

import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class DynamicTexture extends AbstractTexture {

    @Nullable
    private NativeImage pixels;

    public DynamicTexture(NativeImage image) {
        this.pixels = image;
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(this::m_117985_);
        } else {
            m_117985_();
        }
    }

    @Override
    public void m_6704_(ResourceManager resourceManager) {
    }

    /** upload */
    public void m_117985_() {
        if (pixels != null) upload(m_117963_(), pixels);
    }

    /** Uploads an image as the texture's single RGBA8 level. */
    static void upload(int id, NativeImage image) {
        int w = image.m_84982_(), h = image.m_85084_();
        int[] abgr = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) abgr[y * w + x] = image.m_84985_(x, y);
        }
        GlStateManager._bindTexture(id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        // Little-endian ints of the ABGR layout are the bytes R, G, B, A.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, abgr);
    }

    /** getPixels */
    @Nullable
    public NativeImage m_117991_() {
        return pixels;
    }

    /** setPixels: closes the previous image. */
    public void m_117988_(NativeImage image) {
        if (pixels != null) pixels.close();
        pixels = image;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            m_117964_();
            pixels = null;
        }
    }
}
