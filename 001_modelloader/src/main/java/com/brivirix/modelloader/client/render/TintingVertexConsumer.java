/*
 * Forwards vertex data to a wrapped consumer, scaling each colour it passes by per-channel tint
 * factors set in wrap. Both colour-taking methods scale; every other call passes through
 * unchanged. One instance holds a single delegate and tint, so it serves one consumer at a time,
 * and calls before the first wrap have no delegate.
 */
package com.brivirix.modelloader.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * 上色包装器：写入的每个颜色乘以 tint，其余原样转给被包装的 consumer。可复用，wrap 返回自身。
 */
public final class TintingVertexConsumer implements VertexConsumer {

    private VertexConsumer delegate;
    private float r, g, b, a;

    /**
     * Rebinds the instance; the previous delegate and tint are dropped.
     */
    public TintingVertexConsumer wrap(VertexConsumer consumer, float r, float g, float b, float a) {
        this.delegate = consumer;
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        return this;
    }

    // Example: 200 × 0.5 gives 100; results are rounded and clamped to 0..255.
    private static int scale(int c, float t) {
        return Math.max(0, Math.min(255, Math.round(c * t)));
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        delegate.m_5483_(x, y, z);
        // Returning this rather than the delegate's result keeps chained calls going through the
        // wrapper, so later colours are still tinted.
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        delegate.m_6122_(scale(red, r), scale(green, g), scale(blue, b), scale(alpha, a));
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        delegate.m_7421_(u, v);
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        delegate.m_7122_(u, v);
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        delegate.m_7120_(u, v);
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        delegate.m_5601_(x, y, z);
        return this;
    }

    @Override
    public void m_5752_() {
        delegate.m_5752_();
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
        delegate.m_7404_(scale(red, r), scale(green, g), scale(blue, b), scale(alpha, a));
    }

    @Override
    public void m_141991_() {
        delegate.m_141991_();
    }
}
