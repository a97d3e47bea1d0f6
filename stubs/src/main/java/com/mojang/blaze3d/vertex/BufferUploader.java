// Stand-in for com.mojang.blaze3d.vertex.BufferUploader: records an immediate draw with RenderSystem's shader and
// matrices instead of uploading it.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.main.Main;

public class BufferUploader {

    /** drawWithShader */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(() -> draw(buffer));
        } else {
            draw(buffer);
        }
    }

    private static void draw(BufferBuilder.RenderedBuffer buffer) {
        if (buffer.vertices.isEmpty()) return;
        Main.recordDraw(buffer.mode, buffer.format, buffer.vertices, RenderSystem.getModelViewMatrix(),
                RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
    }
}
