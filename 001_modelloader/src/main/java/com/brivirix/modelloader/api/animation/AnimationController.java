package com.brivirix.modelloader.api.animation;

import com.brivirix.modelloader.api.model.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Playback state for one or more animations on a single {@link Model}.
 *
 * <p>Create one per logical animator (e.g. movement, action, idle) and
 * call {@link #update(float)} each frame with the elapsed seconds.
 *
 * <p>Multiple simultaneous animations compose via last-write-wins per
 * node: later-applied animations override earlier ones at any channel
 * they both touch. Blending by weight is not supported.
 */
public final class AnimationController {

    public enum LoopMode { ONCE, LOOP, PING_PONG, HOLD_FIRST }

    private final Model model;
    private final List<Animation> active = new ArrayList<>();
    private Animation current;

    private float time;
    private float speed = 1.0f;
    private boolean reverse;
    private boolean playing;
    private LoopMode loopMode = LoopMode.LOOP;

    // For PING_PONG playback.
    private int pingDir = 1;
    // Cached longest active duration, recomputed on play.
    private float maxDuration;

    public AnimationController(Model model) {
        this.model = model;
    }

    // ------------------------------------------------------------------
    // Play / stop
    // ------------------------------------------------------------------

    /** Start one animation by name. Returns false if it isn't in the model. */
    public boolean play(String name) {
        Animation a = model.animation(name);
        if (a == null) return false;
        // Replaces any previously active set with just this clip.
        active.clear();
        active.add(a);
        current = a;
        maxDuration = a.duration;
        // Reverse playback starts from the end of the clip.
        time = reverse ? maxDuration : 0;
        pingDir = reverse ? -1 : 1;
        playing = true;
        return true;
    }

    /** Start several animations at once. They blend via last-write-wins. */
    public int play(String... names) {
        active.clear();
        maxDuration = 0;
        int n = 0;
        for (String name : names) {
            Animation a = model.animation(name);
            // Unknown names are skipped, and the return value counts only the names found.
            if (a == null) continue;
            active.add(a);
            n++;
            maxDuration = Math.max(maxDuration, a.duration);
        }
        // If no name is found, the active list stays empty and update does nothing. current keeps
        // the earlier clip.
        if (active.isEmpty()) return 0;
        current = active.get(0);
        time = reverse ? maxDuration : 0;
        pingDir = reverse ? -1 : 1;
        playing = true;
        return n;
    }

    /** Play every animation the model has, in declaration order. */
    public int playAll() {
        return play(model.animationNames().toArray(new String[0]));
    }

    /**
     * Does not rewind; the time is kept, so resume continues from here.
     */
    public void stop()   { playing = false; }

    public void pause()  { playing = false; }

    /**
     * Resumes only after something has been played.
     */
    public void resume() { if (current != null) playing = true; }

    public boolean isPlaying() { return playing; }

    public Animation current() { return current; }

    // ------------------------------------------------------------------
    // Modifiers (chainable)
    // ------------------------------------------------------------------

    public AnimationController speed(float s)   { this.speed = s; return this; }

    public float speed() { return speed; }

    /**
     * Also resets the ping-pong direction to match.
     */
    public AnimationController reverse(boolean r) { this.reverse = r; this.pingDir = r ? -1 : 1; return this; }

    public boolean reverse() { return reverse; }

    public AnimationController loop(LoopMode mode) { this.loopMode = mode; return this; }

    public LoopMode loop() { return loopMode; }

    /** Seek to a normalized position in [0, 1]. */
    public void seekNormalized(float normalized) {
        if (active.isEmpty()) return;
        // The position is clamped to [0, 1] and then scaled: 0.5 on a 4 s clip gives 2 s. The pose
        // changes at the next update.
        time = Math.max(0, Math.min(1, normalized)) * maxDuration;
    }

    public float durationSeconds() { return maxDuration; }

    // ------------------------------------------------------------------
    // Update — called once per frame from the render path
    // ------------------------------------------------------------------

    /**
     * Advance simulated time by {@code deltaSeconds}, reset the bound
     * {@link Model}'s pose and apply the active animations to it.
     * Has no effect if {@link #play} hasn't been called.
     */
    public void update(float deltaSeconds) {
        if (!playing || active.isEmpty()) return;
        float d = maxDuration;
        // A zero-length set is posed at time 0 every frame without advancing time.
        if (d <= 0) {
            model.resetPose();
            applyActive(0);
            return;
        }
        // PING_PONG follows its own direction, which flips at each end. The other modes follow
        // reverse.
        float dir = loopMode == LoopMode.PING_PONG ? pingDir : (reverse ? -1 : 1);
        time += deltaSeconds * speed * dir;

        switch (loopMode) {
            case ONCE -> {
                // ONCE stops at whichever end it crosses and holds that end's pose.
                if (time >= d)      { time = d; playing = false; }
                else if (time <= 0) { time = 0; playing = false; }
            }
            case HOLD_FIRST -> {
                // HOLD_FIRST stops on the playback start pose: 0 going forward, d in reverse.
                if (time >= d)      { time = reverse ? d : 0; playing = false; }
                else if (time <= 0) { time = reverse ? d : 0; playing = false; }
            }
            case LOOP -> {
                // Only one period is removed per frame: with d = 2, a time of 5 becomes 3.
                if (time > d)      time -= d;
                else if (time < 0) time += d;
            }
            case PING_PONG -> {
                // Reflects off the end: with d = 2, a time of 2.3 becomes 1.7 and the direction
                // turns backward.
                if (time > d)      { time = d - (time - d); pingDir = -1; }
                else if (time < 0) { time = -time; pingDir = 1; }
            }
        }

        // The pose is reset first so nodes that no clip touches return to rest, and later clips
        // overwrite earlier ones.
        model.resetPose();
        applyActive(time);
    }

    private void applyActive(float t) {
        for (int i = 0; i < active.size(); i++) {
            Animation a = active.get(i);
            // Apply each active animation at its own clamped local time.
            a.apply(Math.min(t, a.duration));
        }
    }
}
