/*
 * A transform-hierarchy node holding a current translation, rotation and scale, a saved base copy
 * of them, parent and child links, and its own meshes. localMatrix is cached and rebuilt only
 * while localDirty is set. The setters and resetToBasePose set that flag, but the vectors are
 * public, so code that writes them directly must call markDirty or it will read a stale matrix.
 */
package com.brivirix.modelloader.api.model;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** 节点（父子层级，承担变换；可同时持有多个网格）. */
public final class ModelNode
{
    public String name = "node";
    /** model 内唯一索引. */
    public int index = -1;

    // ── 当前局部变换（可被动画写入）──
    public final Vector3f translation = new Vector3f(0, 0, 0);
    /**
     * (x, y, z, w) = (0, 0, 0, 1) is the identity rotation.
     */
    public final Quaternionf rotation = new Quaternionf(0, 0, 0, 1);
    public final Vector3f scale = new Vector3f(1, 1, 1);

    // ── 基准姿态（静态变换，重置用）──
    public final Vector3f baseTranslation = new Vector3f(0, 0, 0);
    public final Quaternionf baseRotation = new Quaternionf(0, 0, 0, 1);
    public final Vector3f baseScale = new Vector3f(1, 1, 1);

    public ModelNode parent;
    public final List <ModelNode> children = new ArrayList<> ();
    public final List <ModelMesh> meshes = new ArrayList<> ();

    private final Matrix4f localMatrix = new Matrix4f();
    /**
     * Starts true so the first localMatrix call builds the matrix.
     */
    private boolean localDirty = true;

    public ModelNode ()
    {
    }

    public ModelNode (String name)
    {
        this.name = name;
    }

    public void addChild (ModelNode child)
    {
        // Only this link is set; the owning Model's node list changes only at its next
        // rebuildIndex.
        child.parent = this;
        children.add(child);
    }

    public void markDirty ()
    {
        localDirty = true;
    }

    /** 把当前变换设为基准姿态. */
    public void captureBasePose ()
    {
        // The dirty flag is untouched because the current transform does not change.
        baseTranslation.set(translation);
        baseRotation.set(rotation);
        baseScale.set(scale);
    }

    /** 重置到基准姿态. */
    public void resetToBasePose ()
    {
        translation.set(baseTranslation);
        rotation.set(baseRotation);
        scale.set(baseScale);
        localDirty = true;
    }

    /** 局部变换矩阵（T*R*S）；仅在变换脏时重算. */
    public Matrix4f localMatrix ()
    {
        if (localDirty)
        {
            // Chaining translate, rotate, scale builds T*R*S, so a point is scaled, then rotated,
            // then translated. The internal instance is returned, so a caller that edits it
            // changes the cached matrix until the next rebuild.
            localMatrix.identity().translate(translation).rotate(rotation).scale(scale);
            localDirty = false;
        }
        return localMatrix;
    }

    /** 手动设置局部变换 */
    public void setTranslation (float x, float y, float z)
    {
        translation.set(x, y, z);
        localDirty = true;
    }

    public void setRotation (float x, float y, float z, float w)
    {
        rotation.set(x, y, z, w);
        localDirty = true;
    }

    public void setScale (float x, float y, float z)
    {
        scale.set(x, y, z);
        localDirty = true;
    }

    /** 本节点自身是否有几何（meshes 非空）. */
    public boolean hasGeometry ()
    {
        return !meshes.isEmpty();
    }
}
