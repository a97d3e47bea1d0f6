package com.brivirix.modelloader.api.animation;

import com.brivirix.modelloader.api.model.ModelNode;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One animation channel: a single (node, TRS-property) keyframe track.
 *
 * <p>Times and values are stored as flat float arrays for GC-cheap
 * sampling:
 * <ul>
 *   <li>{@link #times} — single float per keyframe.
 *   <li>{@link #values} — 3 floats (translation / scale) or 4 (rotation xyzw)
 *       per keyframe; for {@link Interpolation#CUBICSPLINE} the layout is
 *       {@code [inTan, value, outTan, inTan, value, outTan, ...]} per the
 *       glTF 2.0 spec.
 * </ul>
 */
public final class AnimationChannel {

    public enum Path { TRANSLATION, ROTATION, SCALE }
    public enum Interpolation { STEP, LINEAR, CUBICSPLINE }

    public final ModelNode target;
    public final Path path;
    public final Interpolation interpolation;

    public final float[] times;
    public final float[] values; // components per key = path == ROTATION ? 4 : 3

    private final int stride; // components per element of values

    public AnimationChannel(ModelNode target, Path path, Interpolation interpolation,
                            float[] times, float[] values) {
        this.target = target;
        this.path = path;
        this.interpolation = interpolation;
        this.times = times;
        this.values = values;
        // The stride is the component count of one element. In CUBICSPLINE each key holds three
        // elements, so one key spans 3 * stride floats.
        this.stride = path == Path.ROTATION ? 4 : 3;
    }

    /**
     * An empty channel reports 0 for both ends, so it adds nothing to a clip's duration.
     */
    public float startTime() { return times.length == 0 ? 0 : times[0]; }

    public float endTime() { return times.length == 0 ? 0 : times[times.length - 1]; }

    /** Sample at time {@code t} and write the result into the target node. */
    public void apply(float t, Vector3f tmpVec, Quaternionf tmpQuat, Quaternionf tmpQuat2) {
        int k = times.length;
        if (k == 0) return;
        // Times outside the key range clamp to the first or last key; values are never
        // extrapolated.
        if (t <= times[0]) { applyValueAtKey(0, tmpVec, tmpQuat); return; }
        if (t >= times[k - 1]) { applyValueAtKey(k - 1, tmpVec, tmpQuat); return; }

        // Binary search for the surrounding keys.
        int lo = 0, hi = k - 1;
        // This needs ascending times and keeps times[lo] <= t < times[hi]. With times {0,1,2,3}
        // and t = 1.5, it ends at lo = 1, hi = 2.
        while (lo + 1 < hi) {
            int mid = (lo + hi) >>> 1;
            if (times[mid] <= t) lo = mid; else hi = mid;
        }
        int i = lo;
        float t0 = times[i];
        float t1 = times[i + 1];
        float span = t1 - t0;
        // A near-zero span (duplicate key times) gives alpha 0 instead of dividing by zero, so the
        // earlier key's value wins.
        float alpha = span > 1.0e-6f ? (t - t0) / span : 0;

        switch (interpolation) {
            case STEP -> applyValueAtKey(i, tmpVec, tmpQuat);
            case CUBICSPLINE -> applyCubic(i, alpha, span, tmpVec, tmpQuat, tmpQuat2);
            // LINEAR takes this branch.
            default -> applyLinear(i, alpha, tmpVec, tmpQuat, tmpQuat2);
        }
    }

    // ------------------------------------------------------------------
    // Helpers — each writes the target node's TRS in place.
    // ------------------------------------------------------------------

    /** Index into {@link #values} for keyframe {@code key}'s value component. */
    private int valueOffset(int key) {
        // This skips a CUBICSPLINE key's in-tangent. Rotation key 2 maps to (2*3+1)*4 = 28 in
        // CUBICSPLINE, while translation key 2 maps to 6 otherwise.
        return interpolation == Interpolation.CUBICSPLINE ? (key * 3 + 1) * stride : key * stride;
    }

    private void applyValueAtKey(int key, Vector3f tmpVec, Quaternionf tmpQuat) {
        int off = valueOffset(key);
        if (path == Path.ROTATION) {
            tmpQuat.set(values[off], values[off + 1], values[off + 2], values[off + 3]);
            // Normalized so a non-unit stored quaternion still yields a pure rotation.
            tmpQuat.normalize();
            target.rotation.set(tmpQuat);
        } else {
            tmpVec.set(values[off], values[off + 1], values[off + 2]);
            if (path == Path.TRANSLATION) target.translation.set(tmpVec);
            else target.scale.set(tmpVec);
        }
        target.markDirty();
    }

    private void applyLinear(int i, float alpha, Vector3f tmpVec,
                             Quaternionf tmpQuat, Quaternionf tmpQuat2) {
        int o0 = valueOffset(i);
        int o1 = valueOffset(i + 1);
        if (path == Path.ROTATION) {
            tmpQuat.set(values[o0], values[o0 + 1], values[o0 + 2], values[o0 + 3]);
            tmpQuat2.set(values[o1], values[o1 + 1], values[o1 + 2], values[o1 + 3]);
            // Slerp between the two keys, then renormalize to absorb float drift.
            tmpQuat.slerp(tmpQuat2, alpha);
            tmpQuat.normalize();
            target.rotation.set(tmpQuat);
        } else {
            float x = lerp(values[o0], values[o1], alpha);
            float y = lerp(values[o0 + 1], values[o1 + 1], alpha);
            float z = lerp(values[o0 + 2], values[o1 + 2], alpha);
            if (path == Path.TRANSLATION) target.translation.set(x, y, z);
            else target.scale.set(x, y, z);
        }
        target.markDirty();
    }

    private void applyCubic(int i, float alpha, float span, Vector3f tmpVec,
                            Quaternionf tmpQuat, Quaternionf tmpQuat2) {
        // Hermite basis: each keyframe occupies 3 * stride floats
        // [inTangent, value, outTangent] in glTF CUBICSPLINE layout.
        int base0 = (i * 3) * stride;
        // base0 is key i's in-tangent. Only key i's out-tangent and key i+1's in-tangent shape the
        // segment between them.
        int base1 = ((i + 1) * 3) * stride;
        int v0 = base0 + stride;
        int v1 = base1 + stride;
        int outTan0 = base0 + 2 * stride;
        int inTan1 = base1;

        // Tangents are multiplied by the key span, as the CUBICSPLINE layout requires.
        float a2 = alpha * alpha;
        float a3 = a2 * alpha;
        // At alpha 0 only h00 is nonzero, giving v0, and at alpha 1 only h01 is, giving v1. At
        // alpha 0.5 the weights are h00 0.5, h10 0.125, h01 0.5, h11 -0.125.
        float h00 = 2 * a3 - 3 * a2 + 1;
        float h10 = a3 - 2 * a2 + alpha;
        float h01 = -2 * a3 + 3 * a2;
        float h11 = a3 - a2;

        if (path == Path.ROTATION) {
            // Vec4 path: use stride = 4.
            float qx = h00 * values[v0]    + h10 * span * values[outTan0]    + h01 * values[v1]    + h11 * span * values[inTan1];
            float qy = h00 * values[v0+1]  + h10 * span * values[outTan0+1]  + h01 * values[v1+1]  + h11 * span * values[inTan1+1];
            float qz = h00 * values[v0+2]  + h10 * span * values[outTan0+2]  + h01 * values[v1+2]  + h11 * span * values[inTan1+2];
            float qw = h00 * values[v0+3]  + h10 * span * values[outTan0+3]  + h01 * values[v1+3]  + h11 * span * values[inTan1+3];
            // The spline runs per component and is then normalized, so it stays on the unit sphere
            // only through normalization.
            tmpQuat.set(qx, qy, qz, qw).normalize();
            target.rotation.set(tmpQuat);
        } else {
            float x = h00 * values[v0]    + h10 * span * values[outTan0]    + h01 * values[v1]    + h11 * span * values[inTan1];
            float y = h00 * values[v0+1]  + h10 * span * values[outTan0+1]  + h01 * values[v1+1]  + h11 * span * values[inTan1+1];
            float z = h00 * values[v0+2]  + h10 * span * values[outTan0+2]  + h01 * values[v1+2]  + h11 * span * values[inTan1+2];
            if (path == Path.TRANSLATION) target.translation.set(x, y, z);
            else target.scale.set(x, y, z);
        }
        target.markDirty();
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
