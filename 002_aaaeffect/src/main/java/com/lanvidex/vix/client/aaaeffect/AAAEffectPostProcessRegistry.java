package com.lanvidex.vix.client.aaaeffect;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

import net.minecraft.resources.ResourceLocation;

/**
 * Routes AAA Particles emitters to post processors, by effect id or by single emitter. Routes may be
 * changed from any thread.
 */
public final class AAAEffectPostProcessRegistry {
    private static final Map<ResourceLocation, AAAEffectPostProcessor> EFFECT_ROUTES = new ConcurrentHashMap<>();
    // Emitters are compared by identity.
    private static final Map<ParticleEmitter, AAAEffectPostProcessor> EMITTER_ROUTES =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private AAAEffectPostProcessRegistry() {
    }

    public static void register(ResourceLocation effectId, AAAEffectPostProcessor processor) {
        EFFECT_ROUTES.put(effectId, processor);
    }

    public static void register(ParticleEmitter emitter, AAAEffectPostProcessor processor) {
        EMITTER_ROUTES.put(emitter, processor);
    }

    public static void unregister(ResourceLocation effectId) {
        EFFECT_ROUTES.remove(effectId);
    }

    public static boolean hasRoutes() {
        return !EFFECT_ROUTES.isEmpty() || hasEmitterRoutes();
    }

    public static boolean hasEmitterRoutes() {
        return !EMITTER_ROUTES.isEmpty();
    }

    public static boolean hasEffectRoute(ResourceLocation effectId) {
        return EFFECT_ROUTES.containsKey(effectId);
    }

    /** The emitter's own route first, then its effect's; null when it has neither. */
    @Nullable
    public static AAAEffectPostProcessor find(ResourceLocation effectId, ParticleEmitter emitter) {
        AAAEffectPostProcessor processor = EMITTER_ROUTES.get(emitter);
        return processor != null ? processor : EFFECT_ROUTES.get(effectId);
    }
}
