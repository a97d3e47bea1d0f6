/*
 * Wraps one PanoramaHandle with its own mutable PanoramaOptions, and offers chainable setters,
 * drawing and CPU-side sampling. Every accessor reads through the handle at call time, so texture
 * and image data appear here as soon as the handle receives them. render draws only once the
 * handle's texture exists and is uploaded. It passes the texture location, these options and a
 * time in seconds to SkyDome.draw. sample and averageColor fall back to a zero vector while the
 * handle has no image.
 */
package com.brivirix.modelloader.client.render.panorama;

import com.brivirix.modelloader.api.panorama.PanoramaHandle;
import com.brivirix.modelloader.api.panorama.PanoramaImage;
import com.brivirix.modelloader.api.panorama.PanoramaOptions;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * 全景天空实例 —— 把「资源 + 贴图 + CPU 镜像 + 可动态调节的渲染选项」捆在一起。
 *
 * <ul>
 *   <li>必须在渲染线程调用 {@link #render(PoseStack)}。</li>
 *   <li>CPU 镜像（{@link #image()}、{@link #sample(Vector3f)}、{@link #averageColor()}）
 *       在数据未就绪时返回空结果。</li>
 * </ul>
 */
public final class PanoramaInstance {

    private final PanoramaHandle handle;
    /**
     * Created per instance rather than taken from the handle, so two instances over one handle can
     * carry different settings. SkyDome reads it on every draw, so a setter change shows on the
     * next frame.
     */
    private final PanoramaOptions options = new PanoramaOptions();

    public PanoramaInstance(PanoramaHandle handle) {
        this.handle = handle;
    }

    // ---------------- 句柄访问 ----------------

    public PanoramaHandle handle() {
        return handle;
    }

    /** 可变渲染选项；修改立即生效。 */
    public PanoramaOptions options() {
        return options;
    }

    public ResourceLocation source() {
        return handle.source();
    }

    public ResourceLocation textureLocation() {
        return handle.textureLocation();
    }

    public PanoramaTexture texture() {
        return handle.texture();
    }

    public PanoramaImage image() {
        return handle.image();
    }

    // ---------------- 动态参数 ----------------

    /** 偏航 = {@code deg}：旋转天空（背景随之移动）。 */
    public PanoramaInstance setYaw(float deg) {
        // Stores the fixed yaw; SkyDome adds spin times time on top. For example, yaw 90 with spin
        // 10 at 3 seconds draws at 120 degrees.
        options.yaw(deg);
        return this;
    }

    /** 亮度。 */
    public PanoramaInstance setBrightness(float v) {
        options.brightness(v);
        return this;
    }

    public PanoramaInstance setAlpha(float v) {
        options.alpha(v);
        return this;
    }

    /** 自动旋转速度（度/秒）。 */
    public PanoramaInstance setSpin(float degPerSecond) {
        options.spin(degPerSecond);
        return this;
    }

    // ---------------- 渲染 ----------------

    /**
     * 在当前视图矩阵下绘制天空。必须在渲染线程调用；纹理未上传时不绘制。
     * 时间以游戏 tick 为基准（用于自动旋转 spin），若无 level 则使用系统时间。
     */
    public void render(PoseStack pose) {
        // The time source decides the spin phase; see currentTimeSeconds.
        render(pose, currentTimeSeconds());
    }

    /** 直接传入时间（秒），便于外部控制旋转。 */
    public void render(PoseStack pose, double timeSeconds) {
        PanoramaTexture tex = handle.texture();
        // Nothing is drawn, not even a placeholder, until an uploaded texture has been attached to
        // the handle.
        if (tex == null || !tex.isUploaded()) return;
        SkyDome.draw(pose, handle.textureLocation(), options, timeSeconds);
    }

    // ---------------- CPU 采样 ----------------

    /** 沿方向 {@code direction} 采样；无数据返回 {@code (0,0,0)}。 */
    public Vector3f sample(Vector3f direction) {
        PanoramaImage img = handle.image();
        // The no-data case builds a fresh zero vector on each call, so writing into the result
        // touches nothing shared.
        return img == null ? new Vector3f() : img.sample(direction);
    }

    /** 平均颜色；无数据返回 {@code (0,0,0)}。 */
    public Vector3f averageColor() {
        PanoramaImage img = handle.image();
        return img == null ? new Vector3f() : img.averageColor();
    }

    // ---------------- 内部 ----------------

    private static double currentTimeSeconds() {
        Minecraft mc = Minecraft.m_91087_();
        // Without f_91073_, nanoTime is converted to seconds. Its origin is arbitrary, so in that
        // case only the spin rate is predictable, not the starting angle.
        if (mc.f_91073_ == null) return System.nanoTime() / 1e9;
        // 游戏时间（tick 20Hz）→ 秒
        return mc.f_91073_.m_46467_() / 20.0;
    }
}
