/*
 * A renderable mesh: vertices, a flat triangle index array and one material, with local bounds
 * that computeBounds fills from the vertices and Model.rebuildIndex later unions.
 */
package com.brivirix.modelloader.api.model;

import com.brivirix.modelloader.api.geom.AABB;
import com.brivirix.modelloader.api.geom.Vertex;

import java.util.List;

/** 一个可渲染网格（带自己的材质），位于某个节点下. */
public final class ModelMesh
{
    public String name = "mesh";
    /** 顶点列表（局部空间）. */
    public List <Vertex> vertices;
    /** 三角形索引（每三个一组） */
    public int [] indices;
    public Material material;
    public final AABB bounds = new AABB();

    public int triangleCount ()
    {
        // For example, 9 indices give 3 triangles; a leftover index is dropped by integer
        // division, and null gives 0.
        return indices != null ? indices.length / 3 : 0;
    }

    /** 扫描顶点重新计算局部包围盒. */
    public void computeBounds ()
    {
        bounds.reset();
        // With no vertices the bounds stay empty, so Model.bounds skips this mesh.
        if (vertices == null)
        {
            return;
        }
        for (Vertex v : vertices)
        {
            bounds.encapsulate(v.x, v.y, v.z);
        }
    }
}
