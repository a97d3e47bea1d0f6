/*
 * Converts between IEEE binary16 bit patterns and float in software; toFloat decodes HALF channel
 * samples, and fromFloat goes the other way.
 */
package com.brivirix.modelloader.loader.exr;

/**
 * IEEE 754 binary16 (half-float) 的软件位转换。EXR 的 HALF 通道用它。
 */
public final class HalfFloat {
    private HalfFloat() {}

    /**
     * Normal values re-bias the exponent and shift the 10-bit mantissa up by 13. For example, bits
     * 0x3C00 give s=0, e=15 and m=0, which is 1.0f.
     */
    public static float toFloat(int bits) {
        int s = (bits >>> 15) & 0x1;
        int e = (bits >>> 10) & 0x1F;
        int m =  bits         & 0x3FF;
        if (e == 0) {
            if (m == 0) return s == 0 ? 0.0f : -0.0f;
            float v = m * (1.0f / 16777216.0f); // subnormal = m × 2^-24
            return s == 0 ? v : -v;
        }
        if (e == 31) {
            if (m == 0) return s == 0 ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY;
            return Float.NaN;
        }
        return Float.intBitsToFloat((s << 31) | ((e - 15 + 127) << 23) | (m << 13));
    }

    /**
     * Too-large values become the largest finite half. The mantissa is truncated, and NaN keeps a
     * set quiet bit.
     */
    public static short fromFloat(float f) {
        int bits = Float.floatToRawIntBits(f);
        int s = (bits >>> 16) & 0x8000;
        int val = bits & 0x7FFFFFFF;
        if (val >= 0x47800000) { // 溢出/Inf/NaN
            if (val >= 0x7F800000) {
                return (short) (s | 0x7C00 | ((bits & 0x007FFFFF) != 0 ? 0x200 : 0));
            }
            return (short) (s | 0x7BFF);
        }
        if (val >= 0x38800000) { // 正规
            return (short) (s | ((val - 0x38000000) >>> 13));
        }
        if (val < 0x33000000) return (short) s; // 过小 -> 0
        int e = val >>> 23;
        return (short) (s | (((val & 0x007FFFFF) | 0x00800000) + (0x00800000 >>> (e - 102))) >>> (126 - e));
    }
}
