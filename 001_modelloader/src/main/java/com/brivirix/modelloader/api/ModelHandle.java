package com.brivirix.modelloader.api;

import com.brivirix.modelloader.client.render.BakedModel;
import com.brivirix.modelloader.client.render.ModelInstance;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

/**
 * A handle to a (possibly still loading) 3D model.
 *
 * <p>Loading happens asynchronously on Minecraft's worker pool; the GL
 * upload happens on the render thread via a {@code baked} step. Until the
 * model is ready, {@link #isReady()} is {@code false}, {@link #newInstance()}
 * returns {@code null} and {@link #whenReady} queues the callback.
 *
 * <p>All methods are thread-safe. State transitions monotonically:
 * {@code LOADING -> READY | FAILED}.
 */
public final class ModelHandle {

    private final ResourceLocation location;

    public enum State { LOADING, READY, FAILED }

    private volatile State state = State.LOADING;
    private volatile BakedModel baked;     // uploaded, render-thread only
    private volatile Throwable error;
    private volatile ModelInstance shared; // lazily-created shared instance
    private final List<Consumer<ModelHandle>> readyCallbacks = new CopyOnWriteArrayList<>();

    public ModelHandle(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() { return location; }

    public State state() { return state; }

    /**
     * Both fields are checked, so a READY handle that holds a null model still reports not ready.
     */
    public boolean isReady() { return state == State.READY && baked != null; }

    public boolean isFailed() { return state == State.FAILED; }

    public Throwable error() { return error; }

    /** The raw baked model (render-thread only). Null until ready. */
    public BakedModel baked() { return baked; }

    /** Create a fresh independent, animatable instance. Null until ready. */
    public ModelInstance newInstance() {
        BakedModel b = baked;
        return b != null ? new ModelInstance(b) : null;
    }

    /**
     * The shared, lazily-created instance used by every Item/Block/Entity/
     * Mob-effect render that doesn't need its own animation state. Null
     * until ready.
     */
    public ModelInstance shared() {
        // The unlocked volatile read skips the lock once the shared instance exists. The re-check
        // inside the lock stops two racing threads from building two instances.
        ModelInstance s = shared;
        if (s != null) return s;
        BakedModel b = baked;
        if (b == null) return null;
        synchronized (this) {
            if (shared == null) shared = new ModelInstance(b);
            return shared;
        }
    }

    /**
     * Run {@code action} as soon as the model is ready. If it already is,
     * runs synchronously. Queued callbacks fire on the game thread.
     */
    public ModelHandle whenReady(Consumer<ModelHandle> action) {
        // A null action is ignored, not queued.
        if (action == null) return this;
        // If the model is already ready, the action runs on the caller's thread. Otherwise it
        // waits for markReady.
        if (isReady()) { action.accept(this); }
        else {
            readyCallbacks.add(action);
            // markReady may have walked the list before the add; whichever side removes the
            // action runs it, so it runs exactly once.
            if (isReady() && readyCallbacks.remove(action)) action.accept(this);
        }
        return this;
    }

    // ------------------------------------------------------------------
    // Convenience pass-throughs (no-op until ready)
    // ------------------------------------------------------------------

    /** Convenience: configure the shared instance (animation, tint, ...). */
    public ModelHandle configure(java.util.function.Consumer<ModelInstance> action) {
        // This goes through whenReady, so configuration requested before loading finishes is
        // applied once the model is ready.
        return whenReady(h -> {
            ModelInstance inst = h.shared();
            if (inst != null) action.accept(inst);
        });
    }

    public ResourceLocation texture() {
        BakedModel b = baked;
        return b != null ? b.texture() : null;
    }

    public List<ResourceLocation> textures() {
        BakedModel b = baked;
        return b != null ? b.textures() : java.util.Collections.emptyList();
    }

    public List<String> partNames() {
        return baked != null ? baked.source.partNames() : java.util.Collections.emptyList();
    }

    public List<String> animationNames() {
        return baked != null ? baked.source.animationNames() : java.util.Collections.emptyList();
    }

    /** Total triangle count (0 until ready). */
    public long triangleCount() {
        return baked != null ? baked.triangleCount() : 0;
    }

    // ------------------------------------------------------------------
    // Called by ModelManager
    // ------------------------------------------------------------------

    public void markReady(BakedModel baked) {
        // The model is written before the state. Both fields are volatile, so any thread that
        // reads READY also sees the model.
        this.baked = baked;
        this.state = State.READY;
        if (!readyCallbacks.isEmpty()) {
            // An exception from one callback is printed, and the remaining callbacks still run.
            // Each is removed before it runs, so queued callbacks fire only once, also when a
            // racing whenReady takes its own action back.
            for (Consumer<ModelHandle> cb : readyCallbacks) {
                if (!readyCallbacks.remove(cb)) continue;
                try { cb.accept(this); }
                catch (Throwable t) { t.printStackTrace(); }
            }
        }
    }

    public void markFailed(Throwable error) {
        this.error = error;
        this.state = State.FAILED;
        // Queued callbacks are dropped without being called. A callback added after failure is
        // queued and never run by this method.
        readyCallbacks.clear();
    }
}
