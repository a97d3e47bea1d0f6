// Stand-in for com.mojang.blaze3d.vertex.VertexBuffer: keeps the vertices it was given; each draw is recorded, not
// sent to the GPU. Bind and unbind have no GL buffer to bind.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import javax.annotation.Nullable;

import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {

    @Nullable
    private BufferBuilder.RenderedBuffer data;

    public VertexBuffer(Usage usage) {
    }

    /** bind */
    public void m_85921_() {
    }

    /** unbind */
    public static void m_85931_() {
    }

    /** upload */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        RenderSystem.assertOnRenderThread();
        this.data = buffer;
    }

    /** drawWithShader */
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (!RenderSystem.isOnRenderThread()) {
            Matrix4f mv = new Matrix4f(modelView), proj = new Matrix4f(projection);
            RenderSystem.recordRenderCall(() -> record(mv, proj, shader));
        } else {
            record(modelView, projection, shader);
        }
    }

    /** draw: with whatever shader and matrices RenderSystem holds */
    public void m_166882_() {
        record(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
    }

    private void record(Matrix4f modelView, Matrix4f projection, @Nullable ShaderInstance shader) {
        if (data == null) return;
        Main.recordDraw(data.mode, data.format, data.vertices, modelView, projection, shader);
    }

    @Override
    public void close() {
        data = null;
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }
}
