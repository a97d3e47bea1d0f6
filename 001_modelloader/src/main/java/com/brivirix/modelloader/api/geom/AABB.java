/*
 * A mutable axis-aligned box that grows as points or other boxes are encapsulated into it. It
 * starts in an inverted empty state, with min at +infinity and max at -infinity, so the first
 * point sets both bounds at once. transform pushes all eight corners through a matrix and rebuilds
 * a box in the caller's dest; reset returns the box to empty.
 */
package com.brivirix.modelloader.api.geom;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** 轴对齐包围盒（model 空间或世界空间，取决于调用处）. */
public final class AABB
{
    /**
     * An empty box has every min above every max, so any finite point encapsulated becomes both
     * the new min and the new max.
     */
    public float minX = Float.POSITIVE_INFINITY;
    public float minY = Float.POSITIVE_INFINITY;
    public float minZ = Float.POSITIVE_INFINITY;
    public float maxX = Float.NEGATIVE_INFINITY;
    public float maxY = Float.NEGATIVE_INFINITY;
    public float maxZ = Float.NEGATIVE_INFINITY;

    public void encapsulate (float x, float y, float z)
    {
        if (x < minX) minX = x;
        if (y < minY) minY = y;
        if (z < minZ) minZ = z;
        if (x > maxX) maxX = x;
        if (y > maxY) maxY = y;
        if (z > maxZ) maxZ = z;
    }

    public void encapsulate (AABB o)
    {
        // Skipping an empty box keeps its infinities out: encapsulating its +infinity min would
        // otherwise push this box's max to +infinity.
        if (!o.isValid()) return;
        encapsulate(o.minX, o.minY, o.minZ);
        encapsulate(o.maxX, o.maxY, o.maxZ);
    }

    public boolean isValid ()
    {
        // Only X is compared, because encapsulate always updates all three axes together; a reset
        // or never-filled box gives -inf >= +inf, which is false.
        return maxX >= minX;
    }

    public float centerX ()
    {
        return (minX + maxX) * 0.5f;
    }

    public float centerY ()
    {
        return (minY + maxY) * 0.5f;
    }

    public float centerZ ()
    {
        return (minZ + maxZ) * 0.5f;
    }

    public float radius ()
    {
        float dx = (maxX - minX) * 0.5f, dy = (maxY - minY) * 0.5f, dz = (maxZ - minZ) * 0.5f;
        // Half the diagonal length, e.g. a 2x2x1 box gives sqrt(1 + 1 + 0.25) = 1.5.
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** 把本盒八个角变换后重新求轴对齐包围盒（用于把 model 空间盒投到世界空间）. */
    public AABB transform (Matrix4f m, AABB dest)
    {
        // dest is cleared first so it holds only the transformed corners; an invalid source yields
        // an empty dest.
        dest.reset();
        if (!isValid()) return dest;
        Vector3f v = new Vector3f();
        for (int i = 0; i < 8; i++)
        {
            // Bit 0 picks X, bit 1 picks Y and bit 2 picks Z, so i = 0..7 visits each corner once;
            // e.g. i = 5 (binary 101) is (maxX, minY, maxZ).
            float cx = (i & 1) == 0 ? minX : maxX;
            float cy = (i & 2) == 0 ? minY : maxY;
            float cz = (i & 4) == 0 ? minZ : maxZ;
            v.set(cx, cy, cz);
            m.transformPosition(v);
            dest.encapsulate(v.x, v.y, v.z);
        }
        return dest;
    }

    public void reset ()
    {
        minX = minY = minZ = Float.POSITIVE_INFINITY;
        maxX = maxY = maxZ = Float.NEGATIVE_INFINITY;
    }

    public AABB copy ()
    {
        AABB a = new AABB();
        a.minX = minX;
        a.minY = minY;
        a.minZ = minZ;
        a.maxX = maxX;
        a.maxY = maxY;
        a.maxZ = maxZ;
        return a;
    }
}
