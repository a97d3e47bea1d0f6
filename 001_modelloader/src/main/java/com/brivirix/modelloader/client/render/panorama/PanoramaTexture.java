/*
 * Builds a GL 2D texture from an HdrImage. upload takes the GL id, sets filtering and wrapping,
 * and encodes every pixel into native memory after exposure and the tonemap. The encoding is
 * half-float RGBA or 8-bit RGBA depending on the format. It then calls glTexImage2D and optionally
 * generates mipmaps. The encoded buffer lives only for that upload. Width, height and format are
 * fixed at construction, and uploaded turns true once the GL upload has returned. The reload hook
 * is empty, so resource reloads leave the texture untouched.
 */
package com.brivirix.modelloader.client.render.panorama;

import com.brivirix.modelloader.api.image.HdrImage;
import com.brivirix.modelloader.api.panorama.PanoramaFormat;
import com.brivirix.modelloader.api.panorama.PanoramaLoadOptions;
import com.brivirix.modelloader.api.panorama.Tonemap;
import com.brivirix.modelloader.loader.exr.HalfFloat;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * 等距柱状投影全景 GPU 纹理（GL_TEXTURE_2D）。
 *
 * <h3>格式选择（{@link PanoramaFormat}）</h3>
 * <ul>
 *   <li><b>HDR</b> —— GL_RGBA16F / GL_HALF_FLOAT，亮度不钳制。</li>
 *   <li><b>LDR</b> —— GL_RGBA8（色调映射 → gamma 查表 → 8-bit）。</li>
 * </ul>
 *
 * <h3>性能</h3>
 * 像素编码在 native 堆上完成（直接内存，无 byte[] 拷贝），再直接交给
 * {@code glTexImage2D(byteBuffer)}。
 *
 * <p>纹理尺寸上限由调用方通过 {@link PanoramaLoadOptions#maxTextureSize()} 控制。</p>
 *
 * <p><b>生命周期：</b>{@link PanoramaManager} 在主线程把它注册到 TextureManager，
 * 卸载时由 TextureManager 释放。</p>
 */
public final class PanoramaTexture extends AbstractTexture {

    private final int width;
    private final int height;
    private final PanoramaFormat format;
    private boolean uploaded;

    private PanoramaTexture(int width, int height, PanoramaFormat format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    // ------------------------------------------------------------------
    //  构建 —— 渲染线程调用
    // ------------------------------------------------------------------

    /**
     * 上传 HDR/LDR 图像（已由 PanoramaManager 在解码线程降采样到 GPU 预算）。
     * 必须在渲染线程（持有 GL context）调用。
     */
    public static PanoramaTexture upload(HdrImage image, PanoramaLoadOptions opts) {
        // Stops GL calls from being made on the decode worker.
        RenderSystem.assertOnRenderThread();
        PanoramaTexture tex = new PanoramaTexture(image.width, image.height, opts.format());
        tex.doUpload(image, opts);
        return tex;
    }

    private void doUpload(HdrImage image, PanoramaLoadOptions opts) {
        int id = this.m_117963_();
        GlStateManager._bindTexture(id);
        // Rows are tightly packed: RGBA8 rows are a multiple of 4 bytes and RGBA16F rows a
        // multiple of 8, so alignment 4 adds no padding. The zero row length and skips reset
        // values left by other uploads.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);

        int levels = opts.mipmap() ? mipLevels(width, height) : 1;
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
        // MAX_LEVEL matches the levels that will exist, so without mipmaps it is 0 and the
        // single-level texture is complete.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, levels - 1);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                levels > 1 ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR);
        // Horizontal REPEAT lets sampling wrap across the u=0/1 seam, and vertical CLAMP keeps the
        // poles from blending with the opposite edge.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

        int pixelCount = width * height;
        boolean hdr = format == PanoramaFormat.HDR_RGBA16F;
        int bytesPerPixel = hdr ? 8 : 4;
        // native 堆：直接内存，无 byte[] 拷贝、无 GC 压力
        ByteBuffer buf = MemoryUtil.memAlloc(pixelCount * bytesPerPixel);
        try {
            if (hdr) fillHdr(buf, image, opts);
            else fillLdr(buf, image, opts);
            // flip sets the limit to the bytes written and the position back to 0, so glTexImage2D
            // reads exactly the filled pixels.
            buf.flip();

            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0,
                    hdr ? GL30.GL_RGBA16F : GL11.GL_RGBA8,
                    width, height, 0,
                    GL11.GL_RGBA,
                    hdr ? GL30.GL_HALF_FLOAT : GL11.GL_UNSIGNED_BYTE,
                    buf);
            if (levels > 1) GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        } finally {
            // Freed even if encoding or the GL call throws; GL has copied the data once
            // glTexImage2D returns.
            MemoryUtil.memFree(buf);
        }
        // Reached only when the upload did not throw.
        this.uploaded = true;
    }

    /** HDR → RGBA16F（半浮点，亮度不钳制）。 */
    private static void fillHdr(ByteBuffer buf, HdrImage img, PanoramaLoadOptions opts) {
        float exposure = opts.exposure();
        Tonemap tm = opts.tonemap();
        float[] d = img.rgb;
        int n = img.width * img.height;
        for (int i = 0; i < n; i++) {
            // rgb holds three floats per pixel, so pixel i starts at index 3i.
            int s = i * 3;
            // Each channel is scaled by exposure, passed through the tonemap, then converted to
            // half; nothing clamps the result.
            buf.putShort(HalfFloat.fromFloat(tm.apply(d[s] * exposure)));
            buf.putShort(HalfFloat.fromFloat(tm.apply(d[s + 1] * exposure)));
            buf.putShort(HalfFloat.fromFloat(tm.apply(d[s + 2] * exposure)));
            buf.putShort((short) 0x3C00); // alpha = 1.0
        }
    }

    /** HDR → RGBA8，gamma 查表（避免逐像素 pow）。 */
    private static void fillLdr(ByteBuffer buf, HdrImage img, PanoramaLoadOptions opts) {
        float exposure = opts.exposure();
        float invGamma = 1f / opts.gamma();
        Tonemap tm = opts.tonemap();
        float[] d = img.rgb;
        final int LUT = 1024;
        // The 1025 entries cover 0..1 inclusive in steps of 1/1024. Entry i is
        // round(clamp((i/1024)^(1/gamma))*255); with gamma 2.2, entry 256 (0.25) gives about
        // 0.533, which becomes 136.
        byte[] lut = new byte[LUT + 1];
        for (int i = 0; i <= LUT; i++) {
            float v = (float) Math.pow(i / (float) LUT, invGamma);
            lut[i] = (byte) Math.round(Math.min(1f, Math.max(0f, v)) * 255f);
        }
        int n = img.width * img.height;
        for (int i = 0; i < n; i++) {
            int s = i * 3;
            buf.put(encode(tm.apply(d[s] * exposure), lut, LUT));
            buf.put(encode(tm.apply(d[s + 1] * exposure), lut, LUT));
            buf.put(encode(tm.apply(d[s + 2] * exposure), lut, LUT));
            // Alpha is fully opaque, so any transparency comes only from the shader colour SkyDome
            // sets.
            buf.put((byte) 0xFF);
        }
    }

    private static byte encode(float v, byte[] lut, int size) {
        // Negative values and NaN map to 0, and values at or above 1 (infinity included) take the
        // last entry. Inside (0,1) the index is truncated, so 0.5 reads lut[512].
        if (Float.isNaN(v)) v = 0f;
        if (v <= 0f) return 0;
        if (v >= 1f) return lut[size];
        return lut[(int) (v * size)];
    }

    private static int mipLevels(int w, int h) {
        // Counts the halvings of the larger side down to 1, plus one. 2048 gives 12 levels, 1000
        // gives 10, 1 gives 1, and 4096 is capped at 12.
        int m = Math.max(w, h);
        int levels = 1;
        while (m > 1) {
            m >>= 1;
            levels++;
        }
        return Math.min(levels, 12);
    }

    // ------------------------------------------------------------------
    //  查询
    // ------------------------------------------------------------------

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public PanoramaFormat format() {
        return format;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    /** 估算显存占用（按含 mipmap 计）。 */
    public long vramBytes() {
        // Always adds a third for a full mip chain, even without mipmaps; 2048x1024 LDR is 8 MiB
        // base and about 10.7 MiB estimated.
        long base = (long) width * height * (format == PanoramaFormat.HDR_RGBA16F ? 8 : 4);
        return base * 4L / 3L;
    }

    /** 纹理由我们自己上传与释放。 */
    @Override
    public void m_6704_(ResourceManager resourceManager) {
        // 手动上传，资源管理器重载时不动
    }
}
