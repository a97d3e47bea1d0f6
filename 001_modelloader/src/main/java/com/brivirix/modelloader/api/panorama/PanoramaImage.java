package com.brivirix.modelloader.api.panorama;

import com.brivirix.modelloader.api.image.HdrImage;

import org.joml.Vector3f;

/**
 * CPU panorama container: full-res RGB float pixels + a low-res HDR sample
 * ({@link #lowRes}). Immutable shape ({@link #width}/{@link #height}); only the full
 * float buffer may be released ({@link #releaseFullPixels()}) while direction sampling keeps
 * working from the low-res copy. Average/brightest queries never need the full pixels.
 */
public final class PanoramaImage {

    private final int width;
    private final int height;
    /** Full-res RGB float [r,g,b,...] row-major. Null once released. */
    private float[] pixels;
    /** Low-res sample, independent of the full pixels. */
    private final HdrImage lowRes;

    private Vector3f cachedAverage;
    private Vector3f cachedBrightest;

    public PanoramaImage(int width, int height, float[] pixels, HdrImage lowRes) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.lowRes = lowRes;
    }

    public int width() { return width; }
    public int height() { return height; }
    /** Full-res RGB float, or null if released. */
    public float[] pixels() { return pixels; }
    public boolean hasFullPixels() { return pixels != null; }
    /** The low-res sample. */
    public HdrImage lowRes() { return lowRes; }

    /** Free the full-res float buffer. {@link #lowRes} keeps directional sampling. */
    public void releaseFullPixels() { this.pixels = null; }

    // --- spherical u,v sample (bilinear, wrapping u / clamping v) --------

    public Vector3f sampleUv(float u, float v) {
        return sampleUv(u, v, new Vector3f());
    }

    public Vector3f sampleUv(float u, float v, Vector3f out) {
        HdrImage src = lowRes;
        // Half-texel shift puts texel centers at integer coordinates. Example: width 128, u=0.5
        // gives x=63.5, blending texels 63 and 64 equally.
        float x = u * src.width - 0.5f;
        float y = v * src.height - 0.5f;
        // Math.floor rather than a cast, so x=-0.3 becomes -1 (then wrapped) instead of 0.
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        float fx = x - x0;
        float fy = y - y0;
        // u wraps across the left/right seam; v clamps at the poles. Example: x0=-1 with width 128
        // wraps to 127.
        int x1 = wrap(x0 + 1, src.width);
        int y1 = clamp(y0 + 1, src.height);
        x0 = wrap(x0, src.width);
        y0 = clamp(y0, src.height);

        float r = 0, g = 0, b = 0;
        float[] d = src.rgb;
        int w = src.width;
        int i00 = (y0 * w + x0) * 3, i10 = (y0 * w + x1) * 3;
        int i01 = (y1 * w + x0) * 3, i11 = (y1 * w + x1) * 3;
        float w00 = (1 - fx) * (1 - fy), w10 = fx * (1 - fy);
        float w01 = (1 - fx) * fy, w11 = fx * fy;
        r = d[i00] * w00 + d[i10] * w10 + d[i01] * w01 + d[i11] * w11;
        g = d[i00 + 1] * w00 + d[i10 + 1] * w10 + d[i01 + 1] * w01 + d[i11 + 1] * w11;
        b = d[i00 + 2] * w00 + d[i10 + 2] * w10 + d[i01 + 2] * w01 + d[i11 + 2] * w11;
        return out.set(r, g, b);
    }

    /** Direction sample — works even after {@link #releaseFullPixels()} via {@link #lowRes}. */
    public Vector3f sample(Vector3f dir) {
        return sample(dir.x, dir.y, dir.z, new Vector3f());
    }

    public Vector3f sample(float dx, float dy, float dz, Vector3f out) {
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length direction cannot be normalized; returns black.
        if (len < 1e-6f) return out.set(0, 0, 0);
        dx /= len; dy /= len; dz /= len;
        // Direction (0,0,-1) gives atan2(0,1)=0, so u=0.5. v is 0 at +Y (up) and 1 at -Y.
        float u = (float) (Math.atan2(dx, -dz) / (Math.PI * 2) + 0.5);
        // Clamp keeps acos defined when dy drifts just past ±1 after float normalization.
        float v = (float) (Math.acos(Math.max(-1, Math.min(1, dy))) / Math.PI);
        return sampleUv(u, v, out);
    }

    // --- global queries (solid-angle weighted average + brightest texel,
    //     over the low-res sample) -------------------------------------

    public Vector3f averageColor() {
        // Returns a copy so callers cannot alter the cached value.
        if (cachedAverage != null) return new Vector3f(cachedAverage);
        double r = 0, g = 0, b = 0, wsum = 0;
        float[] d = lowRes.rgb;
        for (int y = 0; y < lowRes.height; y++) {
            // Rows are weighted by sin(theta) at the row center, because equirectangular rows near
            // the poles cover less solid angle.
            double theta = (y + 0.5) / lowRes.height * Math.PI;
            double w = Math.sin(theta);
            for (int x = 0; x < lowRes.width; x++) {
                int i = (y * lowRes.width + x) * 3;
                r += d[i] * w; g += d[i + 1] * w; b += d[i + 2] * w;
                wsum += w;
            }
        }
        cachedAverage = new Vector3f((float) (r / wsum), (float) (g / wsum), (float) (b / wsum));
        return new Vector3f(cachedAverage);
    }

    /** Direction of the brightest texel (light/sun hint). Y-up unit vector. */
    public Vector3f brightestDirection() {
        if (cachedBrightest != null) return new Vector3f(cachedBrightest);
        // Strict > keeps the first brightest texel in row-major order on ties.
        float best = -1f;
        int bx = 0, by = 0;
        float[] d = lowRes.rgb;
        for (int y = 0; y < lowRes.height; y++) {
            for (int x = 0; x < lowRes.width; x++) {
                int i = (y * lowRes.width + x) * 3;
                // Rec. 709 luminance weights.
                float lum = d[i] * 0.2126f + d[i + 1] * 0.7152f + d[i + 2] * 0.0722f;
                if (lum > best) { best = lum; bx = x; by = y; }
            }
        }
        double u = (bx + 0.5) / lowRes.width;
        double v = (by + 0.5) / lowRes.height;
        // Inverts sample(): u=0.5 gives phi=0, and the direction becomes (0, cos theta, -sin
        // theta).
        double phi = (u - 0.5) * 2 * Math.PI;
        double theta = v * Math.PI;
        // inverse of the u,v↔direction mapping
        cachedBrightest = new Vector3f(
                (float) (Math.sin(theta) * Math.sin(phi)),
                (float) Math.cos(theta),
                (float) (-Math.sin(theta) * Math.cos(phi))).normalize();
        return new Vector3f(cachedBrightest);
    }

    /**
     * Java % keeps the dividend's sign, so negatives are shifted up. Example: -1 with n=128 gives
     * 127.
     */
    private static int wrap(int v, int n) { v %= n; return v < 0 ? v + n : v; }
    private static int clamp(int v, int n) { return v < 0 ? 0 : Math.min(v, n - 1); }
}
