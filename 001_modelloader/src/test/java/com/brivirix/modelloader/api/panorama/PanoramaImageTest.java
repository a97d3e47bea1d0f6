/*
 * Builds small HdrImage grids by hand and checks PanoramaImage's CPU queries against values worked
 * out in each assertion. Those queries are bilinear sampling by uv or by direction, the
 * sin-weighted average colour, and the direction of the brightest texel. It also checks HdrImage's
 * box filter, both downscaleTo and resize. Every value lives in the red channel unless a test sets
 * other channels, so each expectation is a single number.
 */
package com.brivirix.modelloader.api.panorama;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.api.image.HdrImage;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** CPU sampling of panoramas and the HDR box filter. */
class PanoramaImageTest {

    /** w x h image whose red channel is x + 10 y. */
    static HdrImage grid(int w, int h) {
        float[] rgb = new float[w * h * 3];
        // For a 4x2 grid, row 0 holds 0, 1, 2, 3 and row 1 holds 10 to 13.
        for (int i = 0; i < w * h; i++) rgb[i * 3] = i % w + 10 * (i / w);
        return new HdrImage(w, h, rgb);
    }

    @Test
    void bilinearSamplingWrapsUAndClampsV() {
        PanoramaImage p = new PanoramaImage(4, 2, null, grid(4, 2));
        // u 0.5 maps to x = 0.5 x 4 - 0.5 = 1.5, and v 0.5 maps to y = 0.5. The result averages
        // 1.5 and 11.5, giving 6.5.
        assertEquals(6.5f, p.sampleUv(0.5f, 0.5f).x, 1e-5f);   // texels 1,2 of both rows
        // u 0 maps to x = -0.5, which wraps to halfway between texels 3 and 0: (3 + 0) / 2 = 1.5.
        assertEquals(1.5f, p.sampleUv(0f, 0.25f).x, 1e-5f);    // texels 3 and 0 across the seam
        // u 0.375 lands exactly on x = 1. v 1 maps to y = 1.5, which clamps to row 1, giving 11.
        assertEquals(11f, p.sampleUv(0.375f, 1f).x, 1e-5f);    // below the last row stays on it
    }

    @Test
    void directionsMapToUv() {
        // The full-size pixels are a copy of the grid, so sampling should give the same values
        // after they are released.
        PanoramaImage p = new PanoramaImage(4, 2, grid(4, 2).rgb.clone(), grid(4, 2));
        assertEquals(6.5f, p.sample(new Vector3f(0, 0, -1)).x, 1e-5f);  // u = 0.5, v = 0.5
        assertEquals(6.5f, p.sample(new Vector3f(0, 0, -5)).x, 1e-5f);  // length does not matter
        // u 0.75 maps to x = 2.5, which averages 2.5 and 12.5, giving 7.5.
        assertEquals(7.5f, p.sample(new Vector3f(1, 0, 0)).x, 1e-5f);   // u = 0.75
        assertEquals(11.5f, p.sample(new Vector3f(0, -1, 0)).x, 1e-5f); // down is v = 1
        // A zero-length direction gives a zero colour rather than a texel.
        assertEquals(new Vector3f(), p.sample(new Vector3f()));
        p.releaseFullPixels();
        assertFalse(p.hasFullPixels());
        assertEquals(7.5f, p.sample(new Vector3f(1, 0, 0)).x, 1e-5f);
    }

    @Test
    void averageColorWeightsRowsBySinTheta() {
        // A 1x4 image where only row 0 is coloured, with the value (1, 2, 3).
        PanoramaImage p = new PanoramaImage(1, 4, null, new HdrImage(1, 4, new float[] {1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        double a = Math.sin(Math.PI / 8), b = Math.sin(3 * Math.PI / 8);
        Vector3f avg = p.averageColor();
        assertEquals(a / (2 * a + 2 * b), avg.x, 1e-6);
        assertEquals(3 * a / (2 * a + 2 * b), avg.z, 1e-6);
        // averageColor returns a new vector each time, so changing one has no effect on the next
        // call.
        avg.x = 99;
        assertEquals(a / (2 * a + 2 * b), p.averageColor().x, 1e-6);
    }

    @Test
    void brightestDirectionPointsAtTheBrightestTexel() {
        float[] rgb = new float[4 * 2 * 3];
        rgb[3 * 3 + 1] = 1;      // texel (3,0): green 1, luminance 0.72
        rgb[4 * 3 + 2] = 3;      // texel (0,1): blue 3, luminance 0.22
        PanoramaImage p = new PanoramaImage(4, 2, null, new HdrImage(4, 2, rgb));
        Vector3f dir = p.brightestDirection();
        // Texel (3, 0) has its centre at u = 3.5 / 4 = 0.875 and a polar angle of pi/4. That gives
        // y = cos(pi/4) = sqrt(0.5), with the horizontal sqrt(0.5) split evenly between x and z.
        assertEquals(0.5f, dir.x, 1e-5f);
        assertEquals((float) Math.sqrt(0.5), dir.y, 1e-5f);
        assertEquals(0.5f, dir.z, 1e-5f);
        assertEquals(1f, p.sample(dir).y, 1e-4f);
    }

    @Test
    void hdrImageBoxFilter() {
        HdrImage g = grid(4, 2);
        // An image no wider than the requested size is returned as it is.
        assertSame(g, g.downscaleTo(8));
        // Downscaling a 4x2 image to width 2 keeps the aspect ratio, giving 2x1, and averages each
        // 2x2 block.
        HdrImage half = g.downscaleTo(2);
        assertEquals(2, half.width);
        assertEquals(1, half.height);
        assertEquals(5.5f, half.r(0, 0));   // mean of 0, 1, 10, 11
        assertEquals(7.5f, half.r(1, 0));
        HdrImage thin = grid(16, 1).downscaleTo(4);
        assertEquals(4, thin.width);
        assertEquals(1, thin.height);
        // Texels 0 to 3 average to 1.5.
        assertEquals(1.5f, thin.r(0, 0));
        HdrImage odd = grid(3, 1).resize(2, 1);  // boxes overlap the middle texel
        // Each output is the plain mean of the two texels it touches: (0 + 1) / 2 and (1 + 2) / 2.
        assertEquals(0.5f, odd.r(0, 0));
        assertEquals(1.5f, odd.r(1, 0));
        HdrImage up = grid(2, 1).resize(4, 1);
        // Upscaling repeats each texel twice.
        assertArrayEquals(new float[] {0, 0, 1, 1}, new float[] {up.r(0, 0), up.r(1, 0), up.r(2, 0), up.r(3, 0)});
    }
}
