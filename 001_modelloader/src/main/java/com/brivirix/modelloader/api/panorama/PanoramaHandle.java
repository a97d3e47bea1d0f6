package com.brivirix.modelloader.api.panorama;

import com.brivirix.modelloader.client.render.panorama.PanoramaInstance;
import com.brivirix.modelloader.client.render.panorama.PanoramaTexture;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

/**
 * Record of one loaded panorama: identity ({@link #source}, {@link #textureLocation},
 * {@link #loadOptions}) plus a lifecycle {@link State}.
 *
 * <p>CPU pixels are a {@link PanoramaImage}; effects are a {@link PanoramaInstance}.
 */
public final class PanoramaHandle {

    public enum State { LOADING, READY, FAILED }

    private final ResourceLocation source;
    private final ResourceLocation textureLocation;
    private final PanoramaLoadOptions loadOptions;

    /**
     * Volatile so a reader that sees READY also sees texture and image, which complete() writes
     * before state.
     */
    private volatile State state = State.LOADING;
    private volatile Throwable error;

    // payload once READY
    private PanoramaTexture texture;
    private PanoramaImage image;

    /** Persistent shared effect instance, created lazily. */
    private PanoramaInstance shared;

    private final List<Consumer<PanoramaHandle>> readyCallbacks = new ArrayList<>();

    public PanoramaHandle(ResourceLocation source, ResourceLocation textureLocation, PanoramaLoadOptions loadOptions) {
        this.source = source;
        this.textureLocation = textureLocation;
        this.loadOptions = loadOptions;
    }

    // --- read-only identity -----------------------------------------------

    public ResourceLocation source() { return source; }
    /** Texture id used when drawing this panorama. */
    public ResourceLocation textureLocation() { return textureLocation; }
    public PanoramaLoadOptions loadOptions() { return loadOptions; }
    public State state() { return state; }
    public boolean isReady() { return state == State.READY; }
    public boolean isFailed() { return state == State.FAILED; }
    public Throwable error() { return error; }

    // --- read-only payload -------------------------------------------------

    public PanoramaTexture texture() { return texture; }
    public PanoramaImage image() { return image; }

    // --- effect instances ---------------------------------------------------

    /** The persistent shared effect instance. Returns null if not ready. */
    public PanoramaInstance shared() {
        if (state != State.READY) return null;
        if (shared == null) shared = new PanoramaInstance(this);
        return shared;
    }

    /** A fresh effect instance over this handle. Returns null if not ready. */
    public PanoramaInstance newInstance() {
        return state == State.READY ? new PanoramaInstance(this) : null;
    }

    /** Run {@code action} when ready; runs immediately if already ready, never if failed. */
    public PanoramaHandle whenReady(Consumer<PanoramaHandle> action) {
        // The state check and the enqueue share the lock that complete() takes after setting
        // READY. A callback is either drained by complete() or sees READY and runs here, so none
        // is lost.
        synchronized (readyCallbacks) {
            if (state == State.READY) {
                // Runs on the caller's thread while the lock is held.
                action.accept(this);
            } else if (state != State.FAILED) {
                readyCallbacks.add(action);
            }
        }
        return this;
    }

    /** Configure the shared instance once ready. */
    public PanoramaHandle configure(Consumer<PanoramaInstance> action) {
        // Callbacks only run once state is READY, so shared() yields an instance here.
        return whenReady(h -> action.accept(h.shared()));
    }

    // --- state transitions ----------------------------------------------------

    public void complete(PanoramaTexture texture, PanoramaImage image) {
        // Payload first, then the volatile state write; this order publishes texture and image to
        // other threads.
        this.texture = texture;
        this.image = image;
        this.state = State.READY;
        List<Consumer<PanoramaHandle>> cbs;
        synchronized (readyCallbacks) {
            // Snapshot and clear under the lock, then run outside it. Each callback runs at most
            // once, and user code never holds the lock.
            cbs = new ArrayList<>(readyCallbacks);
            readyCallbacks.clear();
        }
        for (Consumer<PanoramaHandle> cb : cbs) cb.accept(this);
    }

    public void fail(Throwable t) {
        this.error = t;
        this.state = State.FAILED;
        // Pending callbacks are discarded; a failed handle never runs them.
        synchronized (readyCallbacks) { readyCallbacks.clear(); }
    }

    /**
     * Disposal reuses FAILED, so isReady is false afterwards and later whenReady calls are
     * ignored.
     */
    public void dispose() {
        if (texture != null) { texture.close(); texture = null; }
        image = null;
        shared = null;
        state = State.FAILED;
    }
}
