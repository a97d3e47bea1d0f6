/*
 * Checks HalfFloat's conversions between 16-bit half patterns and float in both directions,
 * covering normal values, subnormals, signed zero, infinities, NaN and overflow, and pins the
 * Tonemap curves at negative, middle and large inputs.
 */
package com.brivirix.modelloader.loader.exr;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.api.panorama.Tonemap;

import org.junit.jupiter.api.Test;

/** Half-float conversion both ways, and the tonemap curves at their edges. */
class HalfFloatAndTonemapTest {

    @Test
    void halfToFloat() {
        assertEquals(1f, HalfFloat.toFloat(0x3C00));
        assertEquals(-2f, HalfFloat.toFloat(0xC000));
        // Exponent field 30 with a full mantissa gives 2^15 × (1 + 1023/1024) = 65504, the largest
        // finite half.
        assertEquals(65504f, HalfFloat.toFloat(0x7BFF));
        assertEquals(0x1p-24f, HalfFloat.toFloat(0x0001));          // smallest subnormal
        assertEquals(1023 * 0x1p-24f, HalfFloat.toFloat(0x03FF));   // largest subnormal
        // Compares raw bits so the sign of negative zero is checked, not just its value.
        assertEquals(0x80000000, Float.floatToRawIntBits(HalfFloat.toFloat(0x8000)));
        assertEquals(Float.POSITIVE_INFINITY, HalfFloat.toFloat(0x7C00));
        assertEquals(Float.NEGATIVE_INFINITY, HalfFloat.toFloat(0xFC00));
        assertTrue(Float.isNaN(HalfFloat.toFloat(0x7E00)));
    }

    @Test
    void floatToHalf() {
        assertEquals(0x3C00, HalfFloat.fromFloat(1f));
        // Patterns with the top bit set are cast to short so they equal the sign-extended result
        // once both are widened.
        assertEquals((short) 0xC000, HalfFloat.fromFloat(-2f));
        assertEquals(0x7BFF, HalfFloat.fromFloat(65504f));
        assertEquals(0x7BFF, HalfFloat.fromFloat(1e6f));                   // finite overflow clamps
        assertEquals(0x7C00, HalfFloat.fromFloat(Float.POSITIVE_INFINITY));
        assertEquals((short) 0xFC00, HalfFloat.fromFloat(Float.NEGATIVE_INFINITY));
        assertTrue(Float.isNaN(HalfFloat.toFloat(HalfFloat.fromFloat(Float.NaN))));
        assertEquals((short) 0x8000, HalfFloat.fromFloat(-0f));
        // 1e-10 lies below half of 2^-24, so it rounds to zero.
        assertEquals(0, HalfFloat.fromFloat(1e-10f));                      // below the subnormals
        assertEquals(0x0001, HalfFloat.fromFloat(0x1p-24f));
        // 2^-15 is 512 units of 2^-24, so the subnormal mantissa is 0x200.
        assertEquals(0x0200, HalfFloat.fromFloat(0x1p-15f));
        assertEquals(0x0002, HalfFloat.fromFloat(1.75f * 0x1p-24f));       // subnormal, nearest
    }

    @Test
    void tonemapEdges() {
        assertEquals(0f, Tonemap.CLAMP.apply(-1f));
        assertEquals(0.5f, Tonemap.CLAMP.apply(0.5f));
        assertEquals(1f, Tonemap.CLAMP.apply(3f));
        assertEquals(0f, Tonemap.REINHARD.apply(-1f));
        assertEquals(0.5f, Tonemap.REINHARD.apply(1f));
        // The expected values fit x / (1 + x): 1 gives 1/2 and 3 gives 3/4.
        assertEquals(0.75f, Tonemap.REINHARD.apply(3f));
        assertEquals(0f, Tonemap.ACES.apply(-5f));
        assertEquals(0f, Tonemap.ACES.apply(0f));
        assertEquals(2.54f / 3.16f, Tonemap.ACES.apply(1f), 1e-5f);
        assertEquals(1f, Tonemap.ACES.apply(100f));
        assertEquals(-2f, Tonemap.NONE.apply(-2f));
        assertEquals(5f, Tonemap.NONE.apply(5f));
    }
}
