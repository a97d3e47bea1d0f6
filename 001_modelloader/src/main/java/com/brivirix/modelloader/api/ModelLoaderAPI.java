package com.brivirix.modelloader.api;

import com.brivirix.modelloader.client.render.ModelInstance;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

/**
 * Stable public surface of the ModelLoader library.
 *
 * <p>Every method that returns a handle or instance is thread-safe by
 * construction; the heavy parsing happens on Minecraft's worker pool, GL
 * uploads and render calls happen on the game thread.
 */
public final class ModelLoaderAPI {

    /**
     * Static-only holder; it cannot be instantiated.
     */
    private ModelLoaderAPI() {}

    // ------------------------------------------------------------------
    // Loading
    // ------------------------------------------------------------------

    /** Load the model (or return the existing handle). Idempotent. */
    public static ModelHandle load(ResourceLocation location) {
        // Repeated calls with an equal location return the same handle and start no second parse.
        return ModelManager.get().getOrLoad(location);
    }

    /**
     * Equivalent to {@link #load}. The model is parsed once even if
     * referenced many times.
     */
    public static ModelHandle preload(ResourceLocation location) {
        return ModelManager.get().getOrLoad(location);
    }

    /** {@link #preload} for an array of locations. */
    public static void preloadAll(ResourceLocation... locations) {
        // The call does not wait. Each load proceeds in the background, and no handles are
        // returned.
        for (ResourceLocation loc : locations) ModelManager.get().getOrLoad(loc);
    }

    /** Handle lookup — starts loading if the model was never requested. */
    public static ModelHandle get(ResourceLocation location) {
        // Even a plain lookup starts loading an unknown location.
        return ModelManager.get().getOrLoad(location);
    }

    // ------------------------------------------------------------------
    // Instances
    // ------------------------------------------------------------------

    /**
     * Fresh, independent instance. For per-entity model from the entity
     * renderer; everything else should use {@link #shared}.
     */
    public static ModelInstance instance(ResourceLocation location) {
        // Null while the model is still loading. Each call returns a new instance with its own
        // animation state.
        return ModelManager.get().getOrLoad(location).newInstance();
    }

    /**
     * Shared, cached instance for items, block entities, mob effects, HUDs.
     * Never share one across simultaneous render calls of the same model.
     */
    public static ModelInstance shared(ResourceLocation location) {
        // Null until ready. Every caller gets the same instance, so animation or tint changes made
        // through it show wherever it is drawn.
        return ModelManager.get().getOrLoad(location).shared();
    }

    // ------------------------------------------------------------------
    // Convenience accessors
    // ------------------------------------------------------------------

    public static boolean isReady(ResourceLocation location) {
        // An unknown location starts loading here and is still LOADING, so the first query answers
        // false.
        return ModelManager.get().getOrLoad(location).isReady();
    }

    /** Primary texture rid, suitable for item models, HUDs etc. */
    public static ResourceLocation texture(ResourceLocation location) {
        return ModelManager.get().getOrLoad(location).texture();
    }

    /** All unique texture rids referenced by the model's materials. */
    public static java.util.List<ResourceLocation> textures(ResourceLocation location) {
        return ModelManager.get().getOrLoad(location).textures();
    }

    /** Run {@code action} when ready (runs immediately if already loaded). */
    public static ModelHandle whenReady(ResourceLocation location,
                                        java.util.function.Consumer<ModelHandle> action) {
        return ModelManager.get().getOrLoad(location).whenReady(action);
    }

    /** Configure the shared instance — convenience for the common case. */
    public static ModelHandle configure(ResourceLocation location,
                                        java.util.function.Consumer<ModelInstance> action) {
        return ModelManager.get().getOrLoad(location).configure(action);
    }

    /** Drop a model from memory and free its GL buffers. */
    public static void unload(ResourceLocation location) {
        // After unload, the next request for the same location creates a new handle and parses the
        // model again.
        ModelManager.get().unload(location);
    }
}
