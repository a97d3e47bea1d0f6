package com.lanvidex.vix.client.aaaeffect;

import com.mojang.blaze3d.pipeline.RenderTarget;

/**
 * Post processing for AAA Particles effects, registered in {@link AAAEffectPostProcessRegistry}.
 */
public interface AAAEffectPostProcessor {
    /**
     * Called with the scene target bound. sceneBefore and sceneAfter hold the scene before and after
     * the group's emitters were drawn into it, isolated only what they added (transparent elsewhere).
     */
    void processScene(
            AAAEffectPostProcessContext context,
            RenderTarget sceneBefore,
            RenderTarget sceneAfter,
            RenderTarget isolated,
            RenderTarget sceneTarget
    );

    default boolean isEnabled() {
        return true;
    }

    /** True to get the emitters of every effect routed here in one call instead of one per effect. */
    default boolean batchAcrossEffectDefinitions() {
        return false;
    }
}
