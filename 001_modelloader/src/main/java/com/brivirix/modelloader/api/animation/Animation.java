package com.brivirix.modelloader.api.animation;

import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A single animation clip bound to a specific model. Loaders produce the
 * channel list; the controller tracks playback head and loop mode.
 */
public final class Animation {

    public final String name;
    public final List<AnimationChannel> channels;
    public final float duration;

    // Reusable scratch space shared by all channels to avoid hot-path allocations.
    private final Vector3f tmpVec = new Vector3f();
    private final Quaternionf tmpQuat = new Quaternionf();
    private final Quaternionf tmpQuat2 = new Quaternionf();

    public Animation(String name, List<AnimationChannel> channels) {
        this.name = name;
        this.channels = channels;
        // Duration is the latest final key time across all channels. Channels ending at 1.2 and
        // 2.5 give 2.5, and no channels give 0.
        float d = 0;
        for (AnimationChannel c : channels) d = Math.max(d, c.endTime());
        this.duration = d;
    }

    /** Apply this clip at time {@code t}; each channel clamps to its own key range. */
    public void apply(float t) {
        // Channels run in list order. Where two channels write the same node and path, the later
        // one wins.
        for (int i = 0; i < channels.size(); i++) {
            channels.get(i).apply(t, tmpVec, tmpQuat, tmpQuat2);
        }
    }
}
