/*
 * Holds a node hierarchy under roots, plus materials, raw images and animations by name.
 * rebuildIndex walks the roots depth-first to refill allNodes and allMeshes, give each node its
 * index and union the mesh bounds into bounds. It must run again after the hierarchy, meshes or
 * mesh bounds change, because partNames, resetPose and bounds read only what it collected.
 * triangleCount sums lazily and caches the total until the next rebuild.
 */
package com.brivirix.modelloader.api.model;

import com.brivirix.modelloader.api.animation.Animation;
import com.brivirix.modelloader.api.geom.AABB;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 模型：节点层级、网格、材质、内嵌图像与动画.
 */
public final class Model
{
    public final ResourceLocation source;
    public final List <ModelNode> roots = new ArrayList<> ();
    public final List <ModelNode> allNodes = new ArrayList<> ();
    public final List <ModelMesh> allMeshes = new ArrayList<> ();
    public final List <Material> materials = new ArrayList<> ();
    /**
     内嵌图像池：{@link Material#sourceImageIndex} 等引用这里的下标.
     图像内容以原始编码字节持有.
     */
    public final List <RawImage> images = new ArrayList<> ();
    public final Map <String, Animation> animations = new LinkedHashMap<> ();
    /** 整体模型局部空间包围盒（由 rebuildIndex 汇总各网格包围盒）. */
    public final AABB bounds = new AABB();

    /**
     * A value of -1 means not yet computed; triangleCount fills it and rebuildIndex clears it.
     */
    private long totalTriangles = -1;

    public Model (ResourceLocation source)
    {
        this.source = source;
    }

    public boolean hasAnimations ()
    {
        return !animations.isEmpty();
    }

    public List <String> animationNames ()
    {
        // Returns a new list in insertion order, since animations is a LinkedHashMap.
        return new ArrayList<> (animations.keySet());
    }

    public Animation animation (String name)
    {
        return animations.get(name);
    }

    public List <String> partNames ()
    {
        List <String> names = new ArrayList<> ();
        // Walks allNodes, so the result is empty before rebuildIndex runs; a name shared by
        // several nodes is listed once, at its first position.
        for (ModelNode n : allNodes)
        {
            if (n.hasGeometry() && !names.contains(n.name))
            {
                names.add(n.name);
            }
        }
        return names;
    }

    public long triangleCount ()
    {
        // The cached sum is kept even if a mesh's indices change later; only rebuildIndex resets
        // it.
        if (totalTriangles < 0)
        {
            long t = 0;
            for (ModelMesh m : allMeshes)
            {
                t += m.triangleCount();
            }
            totalTriangles = t;
        }
        return totalTriangles;
    }

    /** 重建 allNodes/allMeshes 索引 + 包围盒. */
    public void rebuildIndex ()
    {
        // Clearing first stops a repeated rebuild from listing nodes twice.
        allNodes.clear();
        allMeshes.clear();
        for (ModelNode r : roots)
        {
            visit(r);
        }
        bounds.reset();
        for (ModelMesh m : allMeshes)
        {
            // Each mesh's bounds must already be computed; an empty mesh box is ignored by
            // encapsulate.
            bounds.encapsulate(m.bounds);
        }
        totalTriangles = -1;
    }

    private void visit (ModelNode n)
    {
        // Pre-order numbering puts a parent before its children: a root is 0, its first child 1,
        // that child's child 2, and the root's second child 3.
        n.index = allNodes.size();
        allNodes.add(n);
        allMeshes.addAll(n.meshes);
        for (ModelNode c : n.children)
        {
            visit(c);
        }
    }

    public void resetPose ()
    {
        // Only nodes indexed by the last rebuildIndex are reset.
        for (ModelNode n : allNodes)
        {
            n.resetToBasePose();
        }
    }
}
