package com.lanvidex.vix.client.aaaeffect;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

/**
 * Extracts what a draw added to the scene from snapshots taken before and after it.
 */
public final class AAAEffectSceneDifference {
    private static final String FRAGMENT_SHADER = """
            #version 330 core
            uniform sampler2D before;
            uniform sampler2D after;
            in vec2 uv;
            out vec4 color;
            void main() {
                ivec2 texel = ivec2(uv * vec2(textureSize(after, 0)));
                vec4 added = texelFetch(after, texel, 0);
                color = added == texelFetch(before, texel, 0) ? vec4(0.0) : added;
            }
            """;
    @Nullable
    private static RenderTarget differenceTarget;
    private static volatile boolean invalidated;
    private static int program;

    private AAAEffectSceneDifference() {
    }

    /**
     * Returns a target of sceneAfter's size holding sceneAfter's pixels where they differ from
     * sceneBefore's and transparent zero elsewhere. It is reused by the next call and left bound for
     * writing; the caller restores the GL state.
     */
    public static RenderTarget extract(RenderTarget sceneBefore, RenderTarget sceneAfter) {
        if (invalidated) {
            destroyTarget();
        }
        invalidated = false;
        if (differenceTarget == null) {
            differenceTarget = new TextureTarget(sceneAfter.f_83915_, sceneAfter.f_83916_, false, Minecraft.f_91002_);
        } else if (differenceTarget.f_83915_ != sceneAfter.f_83915_
                || differenceTarget.f_83916_ != sceneAfter.f_83916_) {
            differenceTarget.m_83941_(sceneAfter.f_83915_, sceneAfter.f_83916_, Minecraft.f_91002_);
        }
        if (program == 0) {
            program = AAAEffectFullscreenPass.createProgram(FRAGMENT_SHADER, "before", "after");
        }
        differenceTarget.m_83947_(true);
        AAAEffectFullscreenPass.draw(program, sceneBefore.m_83975_(), sceneAfter.m_83975_());
        return differenceTarget;
    }

    /** Drops the target; it is rebuilt on the next extract. Safe to call from any thread. */
    public static void invalidate() {
        invalidated = true;
        if (differenceTarget != null) {
            if (RenderSystem.isOnRenderThread()) {
                destroyTarget();
            } else {
                RenderSystem.recordRenderCall(AAAEffectSceneDifference::destroyTarget);
            }
        }
    }

    private static void destroyTarget() {
        if (differenceTarget != null) {
            differenceTarget.m_83930_();
            differenceTarget = null;
        }
    }
}
