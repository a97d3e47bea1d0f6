package com.brivirix.modelloader.api.panorama;

/**
 * Fluent load options for panoramas. Pass an instance to
 * {@link PanoramaAPI#load(net.minecraft.resources.ResourceLocation, PanoramaLoadOptions)} or
 * the manager directly.
 *
 * <pre>
 * var opts = PanoramaLoadOptions.defaults()
 *         .exposure(2.0f)
 *         .tonemap(Tonemap.ACES)
 *         .cpuSampleSize(256);
 * </pre>
 *
 * <p>Defaults: ACES tonemap, exposure 1.0, gamma 2.2, {@link PanoramaFormat#LDR_RGBA8},
 * 4096 texture cap, 128 low-res CPU sample size, mipmaps on, full-res pixels not kept.
 */
public final class PanoramaLoadOptions {

    private float exposure = 1.0f;
    private float gamma = 2.2f;
    private Tonemap tonemap = Tonemap.ACES;
    private PanoramaFormat format = PanoramaFormat.LDR_RGBA8;
    private int maxTextureSize = 4096;
    private int cpuSampleSize = 128;
    private boolean mipmap = true;
    private boolean keepPixels = false;

    /**
     * Each call returns a new mutable instance, so chaining on defaults() never alters another
     * caller's options.
     */
    public static PanoramaLoadOptions defaults() { return new PanoramaLoadOptions(); }

    /** Exposure multiplier. Clamped to >= 1e-4. */
    public PanoramaLoadOptions exposure(float v) { this.exposure = Math.max(1e-4f, v); return this; }
    /**
     * Gamma floored at 0.1; smaller or negative values become 0.1.
     */
    public PanoramaLoadOptions gamma(float v) { this.gamma = Math.max(0.1f, v); return this; }
    public PanoramaLoadOptions tonemap(Tonemap t) { this.tonemap = t; return this; }
    public PanoramaLoadOptions format(PanoramaFormat f) { this.format = f; return this; }
    /**
     * Texture cap floored at 16 pixels.
     */
    public PanoramaLoadOptions maxTextureSize(int v) { this.maxTextureSize = Math.max(16, v); return this; }
    /** Low-res CPU sample size for fast direction sampling. Clamped to >= 8. */
    public PanoramaLoadOptions cpuSampleSize(int v) { this.cpuSampleSize = Math.max(8, v); return this; }
    public PanoramaLoadOptions mipmap(boolean v) { this.mipmap = v; return this; }
    /** Keep the full-res float pixels (default false). */
    public PanoramaLoadOptions keepPixels(boolean v) { this.keepPixels = v; return this; }

    public float exposure() { return exposure; }
    public float gamma() { return gamma; }
    public Tonemap tonemap() { return tonemap; }
    public PanoramaFormat format() { return format; }
    public int maxTextureSize() { return maxTextureSize; }
    public int cpuSampleSize() { return cpuSampleSize; }
    public boolean mipmap() { return mipmap; }
    public boolean keepPixels() { return keepPixels; }

    /** Independent copy of these options. */
    public PanoramaLoadOptions copy() {
        // Fields are primitives or enum constants, so copying them one by one gives a fully
        // independent object.
        PanoramaLoadOptions o = new PanoramaLoadOptions();
        o.exposure = exposure; o.gamma = gamma; o.tonemap = tonemap; o.format = format;
        o.maxTextureSize = maxTextureSize; o.cpuSampleSize = cpuSampleSize;
        o.mipmap = mipmap; o.keepPixels = keepPixels; return o;
    }
}
