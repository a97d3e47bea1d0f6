// Stand-in for com.mojang.blaze3d.pipeline.TextureTarget: an off-screen render target of a given size.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;

public class TextureTarget extends RenderTarget {

    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(useDepth);
        RenderSystem.assertOnRenderThread();
        this.m_83941_(width, height, onOsx);
    }
}
