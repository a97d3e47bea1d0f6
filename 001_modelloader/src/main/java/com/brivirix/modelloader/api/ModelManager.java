package com.brivirix.modelloader.api;

import com.brivirix.modelloader.api.model.Model;
import com.brivirix.modelloader.client.render.BakedModel;
import com.brivirix.modelloader.loader.ModelImporters;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Process-wide model lifecycle manager.
 *
 * <p>Parse runs on {@link net.minecraft.Util#m_183991_()} (the worker pool);
 * GPU upload runs on the render thread via a {@code baked} step scheduled
 * on the game. The same {@link ModelHandle} is returned for the same
 * resource id across calls.
 */
public final class ModelManager {

    private static final ModelManager INSTANCE = new ModelManager();

    public static ModelManager get() { return INSTANCE; }

    private final Map<ResourceLocation, ModelHandle> handles = new ConcurrentHashMap<>();

    private ModelManager() {}

    // ------------------------------------------------------------------

    /** Return a cached handle for {@code location}, loading it if needed. */
    public ModelHandle getOrLoad(ResourceLocation location) {
        // computeIfAbsent runs startLoad at most once per absent key, so concurrent first requests
        // share one handle and one parse.
        return handles.computeIfAbsent(location, this::startLoad);
    }

    /** True if the handle (load started) is still alive. */
    public boolean isKnown(ResourceLocation location) {
        return handles.containsKey(location);
    }

    // ------------------------------------------------------------------

    private ModelHandle startLoad(ResourceLocation location) {
        ModelHandle handle = new ModelHandle(location);
        // Parsing runs on the worker pool, and this method returns at once with a LOADING handle.
        Util.m_183991_().execute(() -> {
            try {
                Model model = ModelImporters.load(location);
                // GL upload must run on the render thread.
                Minecraft.m_91087_().execute(() -> bakeInto(handle, model));
            } catch (Throwable t) {
                // An import failure marks the handle failed here, and no bake step is scheduled.
                handle.markFailed(t);
            }
        });
        return handle;
    }

    private void bakeInto(ModelHandle handle, Model model) {
        // A handle unloaded while it loaded is no longer tracked and nothing would close its
        // buffers, so it is not uploaded at all.
        if (handles.get(handle.location()) != handle) return;
        try {
            BakedModel baked = BakedModel.bake(model);
            baked.uploadAll();
            // CPU geometry can go once it's on the card.
            baked.releaseCpuGeometry();
            // Called last, on the render thread, so queued callbacks run there and only after the
            // buffers are uploaded.
            handle.markReady(baked);
        } catch (Throwable t) {
            handle.markFailed(t);
        }
    }

    /** Drop a model (frees GL buffers). Running handles become invalid. */
    public void unload(ResourceLocation location) {
        // Removed first so later requests start a fresh load. The close is queued onto the render
        // thread, where GL calls run.
        ModelHandle handle = handles.remove(location);
        if (handle != null && handle.baked() != null) {
            Minecraft.m_91087_().execute(() -> handle.baked().close());
        }
    }

    /** Drop everything. */
    public void unloadAll() {
        for (ModelHandle h : handles.values()) {
            if (h.baked() != null) {
                BakedModel b = h.baked();
                Minecraft.m_91087_().execute(b::close);
            }
        }
        // Close calls are queued before the map is cleared.
        handles.clear();
    }
}
