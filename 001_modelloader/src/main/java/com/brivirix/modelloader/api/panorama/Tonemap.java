package com.brivirix.modelloader.api.panorama;

/** HDR → LDR tonemap curve, applied per channel. */
public enum Tonemap {
    /** Hard clamp — no curve. */
    CLAMP {
        @Override
        public float apply(float x) {
            return Math.min(1f, Math.max(0f, x));
        }
    },
    /** Reinhard: x / (1 + x). */
    REINHARD {
        // Negative inputs return 0, which also avoids dividing by zero at x=-1.
        @Override
        public float apply(float x) {
            return x < 0 ? 0 : x / (1f + x);
        }
    },
    /** ACES filmic curve approximation — the default. */
    ACES {
        // Example: x=0 gives 0/0.14=0; x=1 gives 2.54/3.16 ≈ 0.80. The final clamp bounds the
        // result to [0,1].
        @Override
        public float apply(float x) {
            if (x < 0) x = 0;
            float a = 2.51f, b = 0.03f, c = 2.43f, d = 0.59f, e = 0.14f;
            float v = (x * (a * x + b)) / (x * (c * x + d) + e);
            return Math.min(1f, Math.max(0f, v));
        }
    },
    /** No tonemap — pass linear values through. */
    NONE {
        // Negative and above-1 values pass through unclamped.
        @Override
        public float apply(float x) { return x; }
    };

    public abstract float apply(float x);
}
