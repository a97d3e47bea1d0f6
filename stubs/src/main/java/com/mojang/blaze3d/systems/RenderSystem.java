// Stand-in for com.mojang.blaze3d.systems.RenderSystem: the render-thread check and queue, the shader state that
// draws are recorded with (shader, textures, colour, matrices), and GL state calls made as one real GL call each.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public class RenderSystem {

    private static final Queue<RenderCall> recordingQueue = new ConcurrentLinkedQueue<>();
    private static final int[] shaderTextures = new int[12];
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    @Nullable
    private static Thread renderThread;
    @Nullable
    private static ShaderInstance shader;
    private static Matrix4f projectionMatrix = new Matrix4f();

    public static void initRenderThread() {
        if (renderThread != null) throw new IllegalStateException("Could not initialize render thread");
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static void recordRenderCall(RenderCall call) {
        recordingQueue.add(call);
    }

    /** Runs the queued render calls, including those queued while it runs. */
    public static void replayQueue() {
        RenderCall call;
        while ((call = recordingQueue.poll()) != null) {
            call.execute();
        }
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        if (!isOnRenderThread()) {
            recordRenderCall(() -> shader = supplier.get());
        } else {
            shader = supplier.get();
        }
    }

    @Nullable
    public static ShaderInstance getShader() {
        assertOnRenderThread();
        return shader;
    }

    /** Binds the location's texture (loaded through the TextureManager if new) to the unit. */
    public static void setShaderTexture(int unit, ResourceLocation location) {
        if (!isOnRenderThread()) {
            recordRenderCall(() -> setTexture(unit, location));
        } else {
            setTexture(unit, location);
        }
    }

    private static void setTexture(int unit, ResourceLocation location) {
        if (unit < 0 || unit >= shaderTextures.length) return;
        shaderTextures[unit] = Minecraft.m_91087_().m_91097_().m_118506_(location).m_117963_();
        // Main.shaderTexture is an extra call that the game's setShaderTexture does not make.
        Main.shaderTexture(unit, location);
    }

    public static int getShaderTexture(int unit) {
        assertOnRenderThread();
        // The game indexes the array directly, so an out-of-range unit throws
        // ArrayIndexOutOfBoundsException there; here it gives 0.
        return unit >= 0 && unit < shaderTextures.length ? shaderTextures[unit] : 0;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        if (!isOnRenderThread()) {
            recordRenderCall(() -> setColor(r, g, b, a));
        } else {
            setColor(r, g, b, a);
        }
    }

    private static void setColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    /** The live colour array, as in the game. */
    public static float[] getShaderColor() {
        assertOnRenderThread();
        return shaderColor;
    }

    /**
     * The sorting argument is dropped here, while the game also stores it.
     */
    public static void setProjectionMatrix(Matrix4f projection, VertexSorting sorting) {
        Matrix4f copy = new Matrix4f(projection);
        if (!isOnRenderThread()) {
            recordRenderCall(() -> projectionMatrix = copy);
        } else {
            projectionMatrix = copy;
        }
    }

    public static Matrix4f getProjectionMatrix() {
        assertOnRenderThread();
        return projectionMatrix;
    }

    /** Identity during level rendering: the level's pose stack carries the camera. */
    public static Matrix4f getModelViewMatrix() {
        assertOnRenderThread();
        return modelViewMatrix;
    }

    public static void enableBlend() {
        assertOnRenderThread();
        GL11.glEnable(GL11.GL_BLEND);
    }

    public static void disableBlend() {
        assertOnRenderThread();
        GL11.glDisable(GL11.GL_BLEND);
    }

    /** SRC_ALPHA, ONE_MINUS_SRC_ALPHA for colour; ONE, ZERO for alpha. */
    public static void defaultBlendFunc() {
        assertOnRenderThread();
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
    }

    public static void enableCull() {
        assertOnRenderThread();
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void disableCull() {
        assertOnRenderThread();
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    public static void enableDepthTest() {
        assertOnRenderThread();
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void disableDepthTest() {
        assertOnRenderThread();
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void depthMask(boolean flag) {
        assertOnRenderThread();
        GL11.glDepthMask(flag);
    }

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {
        assertOnRenderThread();
        GL11.glColorMask(r, g, b, a);
    }

    public static void viewport(int x, int y, int width, int height) {
        assertOnRenderThread();
        GL11.glViewport(x, y, width, height);
    }
}
