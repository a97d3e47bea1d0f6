/*
 * Draws a textured sphere of the given radius for a panorama on the render thread. The unit-sphere
 * mesh is built once from an equirectangular u,v grid and cached in a static array that every draw
 * reuses. draw pushes the pose and rotates it by yaw plus spin times time, then by pitch and roll.
 * It sets shader, texture, tint, depth and blend state from PanoramaOptions, and emits every
 * cached vertex scaled by the radius as quads. Afterwards it resets that state and pops the pose.
 */
package com.brivirix.modelloader.client.render.panorama;

import com.brivirix.modelloader.api.panorama.PanoramaOptions;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * 球面天空盒渲染。
 *
 * <p>对 u,v∈[0,1] 做球面映射（经度 u→φ，极角 v→θ），生成单位球面网格，
 * 半径由 {@link PanoramaOptions#radius()} 放大。只应用旋转（yaw/pitch/roll/spin），
 * 深度测试、深度写入与混合由选项控制，绘制后恢复默认状态。</p>
 *
 * <p>网格静态缓存，单位球面 32×64 四边形（约 160 KB），所有天空共享。</p>
 */
public final class SkyDome {

    private static final int SEG_U = 64;
    private static final int SEG_V = 32;

    /**
     * Built on the first draw. Five floats per vertex and four vertices per quad give 64*32*4*5 =
     * 40960 floats.
     */
    private static float[] MESH; // (x,y,z,u,v) × quads，单位球

    private SkyDome() {}

    private static float[] mesh() {
        // Not synchronized; draw asserts the render thread before calling this, so only that
        // thread builds the array.
        if (MESH != null) return MESH;
        float[] m = new float[SEG_U * SEG_V * 4 * 5];
        int p = 0;
        for (int j = 0; j < SEG_V; j++) {
            float v0 = j / (float) SEG_V, v1 = (j + 1) / (float) SEG_V;
            for (int i = 0; i < SEG_U; i++) {
                float u0 = i / (float) SEG_U, u1 = (i + 1) / (float) SEG_U;
                // Vertex order per cell is (u0,v0), (u0,v1), (u1,v1), (u1,v0); draw disables
                // culling, so the winding hides nothing.
                p = put(m, p, u0, v0);
                p = put(m, p, u0, v1);
                p = put(m, p, u1, v1);
                p = put(m, p, u1, v0);
            }
        }
        MESH = m;
        return m;
    }

    private static int put(float[] m, int p, float u, float v) {
        // For example, u=0.5, v=0.5 gives phi 0 and theta pi/2, the horizon point (0,0,-1). Both
        // u=0 and u=1 land on +Z, which closes the seam.
        double phi = (u - 0.5) * 2.0 * Math.PI; // 经度 [-π, π]
        double theta = v * Math.PI;             // 极角 [0, π]
        double st = Math.sin(theta);
        m[p++] = (float) (st * Math.sin(phi));
        m[p++] = (float) (Math.cos(theta));
        m[p++] = (float) (-st * Math.cos(phi)); // θ=0 为 +Y；φ=0 朝 -Z
        m[p++] = u;
        m[p++] = v;
        return p;
    }

    /**
     * 绘制全景天空盒。
     * @param timeSeconds 经过时间（秒，用于自动旋转 spin）
     */
    public static void draw(PoseStack pose, ResourceLocation texture, PanoramaOptions o, double timeSeconds) {
        RenderSystem.assertOnRenderThread();
        float[] m = mesh();
        float radius = o.radius();

        pose.m_85836_();
        // 仅旋转，不平移
        float yaw = o.yaw() + (float) (o.spin() * timeSeconds);
        // Spin is not wrapped; spin 2 at 3600 seconds adds 7200 degrees. Each rotation is skipped
        // when its angle is zero.
        if (yaw != 0f) pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        if (o.pitch() != 0f) pose.m_252781_(Axis.f_252529_.m_252977_(o.pitch()));
        if (o.roll() != 0f) pose.m_252781_(Axis.f_252403_.m_252977_(o.roll()));

        // Captured after the rotations; each vertex is transformed by it as it is written.
        Matrix4f mat = pose.m_85850_().m_252922_();

        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, texture);
        // Brightness scales every tint channel but not alpha. Brightness 0.5 with tint (1, 0.8,
        // 0.6) gives (0.5, 0.4, 0.3).
        RenderSystem.setShaderColor(o.brightness() * o.tintR(),
                o.brightness() * o.tintG(),
                o.brightness() * o.tintB(),
                o.alpha());
        // With culling off, the sphere's inner faces are visible from the camera at its centre.
        RenderSystem.disableCull();

        RenderSystem.depthMask(o.depthWrite());
        if (o.depthTest()) RenderSystem.enableDepthTest();
        else RenderSystem.disableDepthTest();
        if (o.blend()) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        } else {
            RenderSystem.disableBlend();
        }

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buf = tesselator.m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);

        boolean flip = o.flipHorizontal();
        for (int i = 0; i < m.length; i += 5) {
            // Mirrors only the texture coordinate, so the image reverses left to right while the
            // mesh stays the same.
            float u = flip ? 1f - m[i + 3] : m[i + 3];
            buf.m_252986_(mat, m[i] * radius, m[i + 1] * radius, m[i + 2] * radius)
                    .m_7421_(u, m[i + 4])
                    .m_5752_();
        }
        // Drawn before the reset below, because the draw depends on the state set above.
        BufferUploader.m_231202_(buf.m_231175_());

        // 恢复状态
        RenderSystem.depthMask(true);
        // Sets fixed defaults, not the values in place before the call: depth test and mask on,
        // cull on, blend off, white colour.
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // Pops the rotations pushed above, returning the caller's pose unchanged.
        pose.m_85849_();
    }
}
