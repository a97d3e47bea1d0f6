package com.brivirix.modelloader.api.collision;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collision settings of one model instance. The fields are read and written directly; the
 * setters only make chaining possible.
 */
public final class CollisionOptions
{
    public boolean enabled = false;
    public CollisionMode mode = CollisionMode.FAST;
    /** 体素边长（方块）. */
    public float precision = 0.25f;
    /** 是否填实封闭网格的内部. */
    public boolean solid = true;
    /** 每个盒子向外扩展的距离. */
    public float margin = 0f;
    /** A solid ball 5 blocks across at precision 0.1 needs about 850 boxes. */
    public int maxBoxes = 1024;
    /** Voxel budget per grid; the cell size grows until the grid fits. */
    public int maxVoxels = 1 << 18;
    /** PRECISE builds with more triangles than this run on a worker thread. */
    public int asyncTriangleThreshold = 4096;
    /** 参与碰撞的节点名；为空表示整个模型. */
    public final Set <String> groups = new LinkedHashSet<> ();
    /** 选中节点的子节点一并参与碰撞. */
    public boolean includeDescendants = true;
    /** 隐藏参与碰撞的部件（仅在指定了 groups 时生效）. */
    public boolean hideColliderParts = false;
    public boolean debugRender = false;

    public CollisionOptions wholeModel ()
    {
        groups.clear();
        return this;
    }

    public CollisionOptions groups (String... names)
    {
        groups.clear();
        groups.addAll(Arrays.asList(names));
        return this;
    }

    public CollisionOptions precision (float precision)
    {
        this.precision = precision;
        return this;
    }

    public CollisionOptions mode (CollisionMode mode)
    {
        this.mode = mode;
        return this;
    }

    public CollisionOptions solid (boolean solid)
    {
        this.solid = solid;
        return this;
    }

    public boolean matches (String nodeName)
    {
        return groups.contains(nodeName);
    }

    /**
     * Change key over the options that shape the built boxes. enabled, asyncTriangleThreshold,
     * hideColliderParts and debugRender are left out: none of them changes the shape.
     */
    public long signature ()
    {
        long h = mode.ordinal();
        h = h * 31 + Float.floatToIntBits(precision);
        h = h * 31 + (solid ? 1 : 0);
        h = h * 31 + Float.floatToIntBits(margin);
        h = h * 31 + maxBoxes;
        h = h * 31 + maxVoxels;
        h = h * 31 + groups.hashCode();
        h = h * 31 + (includeDescendants ? 1 : 0);
        return h;
    }

    public CollisionOptions copy ()
    {
        CollisionOptions c = new CollisionOptions();
        c.enabled = enabled;
        c.mode = mode;
        c.precision = precision;
        c.solid = solid;
        c.margin = margin;
        c.maxBoxes = maxBoxes;
        c.maxVoxels = maxVoxels;
        c.asyncTriangleThreshold = asyncTriangleThreshold;
        c.groups.addAll(groups);
        c.includeDescendants = includeDescendants;
        c.hideColliderParts = hideColliderParts;
        c.debugRender = debugRender;
        return c;
    }
}
