package com.brivirix.modelloader.api.panorama;

import com.brivirix.modelloader.client.render.panorama.PanoramaInstance;
import com.brivirix.modelloader.client.render.panorama.PanoramaManager;
import com.brivirix.modelloader.client.render.panorama.PanoramaSkyEvents;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Static facade over {@link PanoramaManager} and {@link PanoramaSkyEvents}: loading,
 * instances, CPU queries, skybox control and unloading of panoramas.
 */
public final class PanoramaAPI {

    private PanoramaAPI() {}

    // --- lifecycle --------------------------------------------------------

    /** Load (or return the already-cached) panorama for {@code source}. */
    public static PanoramaHandle load(ResourceLocation source) {
        return PanoramaManager.get().getOrLoad(source);
    }

    /**
     * Same cache lookup as load(source), but passes opts to the manager on a miss.
     */
    public static PanoramaHandle load(ResourceLocation source, PanoramaLoadOptions opts) {
        return PanoramaManager.get().getOrLoad(source, opts);
    }

    /** Preload (alias of {@link #load(ResourceLocation)}). */
    public static PanoramaHandle preload(ResourceLocation source) {
        return PanoramaManager.get().getOrLoad(source);
    }

    /** Preload several panoramas. */
    public static void preloadAll(ResourceLocation... sources) {
        // Returned handles are discarded; this only fills the cache and starts loading.
        for (ResourceLocation s : sources) PanoramaManager.get().getOrLoad(s);
    }

    /** Alias of {@link #load(ResourceLocation)} (cache lookup + load-on-miss). */
    public static PanoramaHandle get(ResourceLocation source) {
        return PanoramaManager.get().getOrLoad(source);
    }

    /** Load a panorama from a file path, cached under {@code logicalId}. */
    public static PanoramaHandle loadFile(ResourceLocation logicalId, Path file, PanoramaLoadOptions opts) {
        return PanoramaManager.get().getOrLoadFile(logicalId, file, opts);
    }

    // --- instances --------------------------------------------------------

    /** The shared instance of a ready panorama. Null if not ready. */
    public static PanoramaInstance shared(ResourceLocation source) {
        // Every query below goes through getOrLoad, so asking about an uncached id also starts
        // loading it.
        return PanoramaManager.get().getOrLoad(source).shared();
    }

    /** A fresh instance sharing the same handle. Null if not ready. */
    public static PanoramaInstance instance(ResourceLocation source) {
        return PanoramaManager.get().getOrLoad(source).newInstance();
    }

    /**
     * False while the panorama is still loading or has failed; the first call also starts the
     * load.
     */
    public static boolean isReady(ResourceLocation source) {
        return PanoramaManager.get().getOrLoad(source).isReady();
    }

    /** The texture location of the panorama. */
    public static ResourceLocation texture(ResourceLocation source) {
        return PanoramaManager.get().getOrLoad(source).textureLocation();
    }

    /** The CPU image. Null until ready; full pixels may be released. */
    public static PanoramaImage image(ResourceLocation source) {
        return PanoramaManager.get().getOrLoad(source).image();
    }

    /** Run {@code action} on the ready handle (immediately if ready, else once it loads). */
    public static PanoramaHandle whenReady(ResourceLocation source, Consumer<PanoramaHandle> action) {
        // If the handle has already failed, the action is dropped and never runs.
        return PanoramaManager.get().getOrLoad(source).whenReady(action);
    }

    /** Configure the shared instance once ready. */
    public static PanoramaHandle configure(ResourceLocation source, Consumer<PanoramaInstance> action) {
        return PanoramaManager.get().getOrLoad(source).configure(action);
    }

    // --- CPU query (ready handle only) -----------------------------------

    /** Sample a direction (direction need not be unit). Works even after releaseFullPixels. */
    public static Vector3f sample(ResourceLocation source, Vector3f dir) {
        // Gives black (zero vector) instead of null while the image is not ready.
        PanoramaImage img = image(source);
        return img == null ? new Vector3f() : img.sample(dir);
    }

    /**
     * Zero vector while not ready; otherwise a copy of the cached weighted average.
     */
    public static Vector3f averageColor(ResourceLocation source) {
        PanoramaImage img = image(source);
        return img == null ? new Vector3f() : img.averageColor();
    }

    /**
     * Falls back to straight up (0,1,0) when no image is ready, so callers always get a non-zero
     * direction.
     */
    public static Vector3f brightestDirection(ResourceLocation source) {
        PanoramaImage img = image(source);
        return img == null ? new Vector3f(0, 1, 0) : img.brightestDirection();
    }

    // --- skybox ------------------------------------------------------------

    /** Install a global skybox. */
    public static void setSkybox(ResourceLocation location) {
        PanoramaSkyEvents.setGlobal(location);
    }

    /** Install a skybox for one dimension. */
    public static void setSkybox(ResourceKey<Level> dimension, ResourceLocation location) {
        PanoramaSkyEvents.setForDimension(dimension, location);
    }

    /** Clear the global skybox. */
    public static void clearSkybox() {
        PanoramaSkyEvents.clearGlobal();
    }

    /** Clear a dimension skybox. */
    public static void clearSkybox(ResourceKey<Level> dimension) {
        PanoramaSkyEvents.clearDimension(dimension);
    }

    /** The panorama instance currently active as the sky, or null. */
    public static PanoramaInstance activeSkybox() {
        return PanoramaSkyEvents.active();
    }

    // --- management ------------------------------------------------------

    /** Unload one panorama. */
    public static void unload(ResourceLocation source) {
        PanoramaManager.get().unload(source);
    }

    public static void unloadAll() {
        PanoramaManager.get().unloadAll();
    }

    /** Reload every loaded panorama. */
    public static void reloadAll() {
        PanoramaManager.get().reloadAll();
    }
}
