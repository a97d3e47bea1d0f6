/*
 * Turns a loaded Model into BakedPart objects, one for each mesh that has both vertices and
 * indices, and answers queries over them: textures, materials, parts by name, bounding-box size,
 * anchor offsets, fit scale and triangle totals. bake resolves textures and cuts vertex data but
 * uploads nothing; GPU upload happens through uploadAll or part by part at draw time. The part
 * index and the texture list are built on first use, and close clears both after closing every
 * part and releasing the model's textures. releaseCpuGeometry nulls the mesh arrays in the shared
 * source, so baking that Model again afterwards yields no parts.
 */
package com.brivirix.modelloader.client.render;

import com.brivirix.modelloader.api.geom.AABB;
import com.brivirix.modelloader.api.model.Material;
import com.brivirix.modelloader.api.model.Model;
import com.brivirix.modelloader.api.model.ModelMesh;
import com.brivirix.modelloader.api.model.ModelNode;
import com.brivirix.modelloader.client.texture.ModelTextureManager;

import java.util.Collections;
import java.util.Set;

import org.joml.Vector3f;

/**
 * 烘焙后的模型：持有原始 Model 与按 mesh 拆分的 part（GPU 资源）。
 */
public final class BakedModel implements AutoCloseable {

    /**
     * Kept whole: the renderer walks source.roots for node matrices, materials() wraps
     * source.materials, and releaseCpuGeometry clears source.allMeshes.
     */
    public final Model source;

    /** 按 mesh 拆分的独立 part 列表。 */
    public final java.util.List<BakedPart> parts = new java.util.ArrayList<>();

    /** 包围盒快照——构造时一次性克隆。 */
    public final AABB bounds;

    /** CPU 几何数据是否已释放。 */
    private boolean cpuReleased = false;

    // 纹理去重列表缓存
    private java.util.List<net.minecraft.resources.ResourceLocation> textureCache;

    // partName → 首个匹配 BakedPart 的索引（同名 part 取首个），懒建
    private java.util.Map<String, BakedPart> partIndex;

    /**
     * Bounds are copied here, so later changes to source.bounds do not move this model's anchors,
     * size or fit scale.
     */
    private BakedModel(Model source) {
        this.source = source;
        this.bounds = source.bounds.copy();
    }

    // ==================== 工厂 ====================

    /** 从 Model 创建所有 part 并切割顶点（不上传 GPU）。跳过无顶点或无索引的 mesh。 */
    public static BakedModel bake(Model model) {
        // 预解析所有材质纹理
        ModelTextureManager.get().resolveTextures(model);
        BakedModel baked = new BakedModel(model);
        for (ModelNode node : model.allNodes) {
            for (ModelMesh mesh : node.meshes) {
                // A mesh with null or empty vertex or index data produces no part, so parts can
                // end up empty; both renderer entry points return early in that case.
                if (mesh.vertices == null || mesh.vertices.isEmpty()
                        || mesh.indices == null || mesh.indices.length == 0) continue;
                // Each part keeps its node so the renderer can find that node's accumulated
                // matrix; a node with several meshes gives several parts, and part names may
                // repeat.
                BakedPart part = BakedPart.bake(mesh, node);
                baked.parts.add(part);
            }
        }
        return baked;
    }

    /** 将所有 part 上传 GPU（满亮度光照）。 */
    public void uploadAll() {
        for (BakedPart part : parts) {
            // Uses the same light value that the renderer passes for fullbright and emissive
            // parts.
            part.ensureUploaded(15728880);
        }
    }

    // ==================== 查询 ====================

    /** 首个有效纹理（无纹理时回退纯白纹理）。 */
    public net.minecraft.resources.ResourceLocation texture() {
        // Parts are scanned in bake order, so the first resolved texture wins: textures null, A, B
        // return A.
        for (BakedPart part : parts) {
            if (part.material.resolvedTexture != null)
                return part.material.resolvedTexture;
        }
        return ModelTextureManager.WHITE_TEXTURE;
    }

    /** 指定部件名的纹理（无该部件或无纹理时返回 null）。 */
    public net.minecraft.resources.ResourceLocation texture(String partName) {
        BakedPart part = part(partName);
        return part == null ? null : part.material.resolvedTexture;
    }

    /** 该模型引用的全部纹理（按出现顺序去重）。带缓存，只算一次。 */
    public java.util.List<net.minecraft.resources.ResourceLocation> textures() {
        // The first call builds an immutable list and later calls return that same instance until
        // close clears it.
        java.util.List<net.minecraft.resources.ResourceLocation> cached = textureCache;
        if (cached != null) return cached;
        // LinkedHashSet keeps first-seen order and drops repeats: textures A, B, A give [A, B].
        java.util.LinkedHashSet<net.minecraft.resources.ResourceLocation> set = new java.util.LinkedHashSet<>();
        for (BakedPart part : parts) {
            if (part.material.resolvedTexture != null)
                set.add(part.material.resolvedTexture);
        }
        cached = java.util.List.copyOf(set);
        textureCache = cached;
        return cached;
    }

    /** 指定部件名的材质（无该部件时返回 null）。 */
    public Material material(String partName) {
        BakedPart part = part(partName);
        return part == null ? null : part.material;
    }

    /** 材质表（只读视图）。 */
    public java.util.List<Material> materials() {
        // Wraps source.materials itself, so the view follows later changes to that list while
        // rejecting writes through it.
        return Collections.unmodifiableList(source.materials);
    }

    /** 按名称查找首个匹配 part（无则 null）。懒建索引，同名取首个。 */
    public BakedPart part(String partName) {
        if (partName == null) return null;
        // Built once from the current parts; putIfAbsent keeps the earliest part for a repeated
        // name, which texture(String) and material(String) inherit. close nulls it so it is
        // rebuilt.
        java.util.Map<String, BakedPart> idx = partIndex;
        if (idx == null) {
            idx = new java.util.LinkedHashMap<>();
            for (BakedPart p : parts) idx.putIfAbsent(p.partName, p);
            partIndex = idx;
        }
        return idx.get(partName);
    }

    /** 全部 part 名称（去重，按首次出现顺序）。 */
    public Set<String> partNames() {
        // A new set is built on each call, so callers may modify it without affecting this model.
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        for (BakedPart p : parts) names.add(p.partName);
        return names;
    }

    // ==================== 包围盒代理 ====================

    /** 包围盒最小 X。 */
    private float minX() { return bounds.minX; }
    /** 包围盒最小 Y。 */
    private float minY() { return bounds.minY; }
    /** 包围盒最小 Z。 */
    private float minZ() { return bounds.minZ; }
    /** 包围盒最大 X。 */
    private float maxX() { return bounds.maxX; }
    /** 包围盒最大 Y。 */
    private float maxY() { return bounds.maxY; }
    /** 包围盒最大 Z。 */
    private float maxZ() { return bounds.maxZ; }

    /** 包围盒尺寸缓存。 */
    private final Vector3f sizeCache = new Vector3f();
    /**
     * Set once and never reset, because bounds is a fixed snapshot; size hands back the same
     * Vector3f instance on every call.
     */
    private boolean sizeComputed = false;

    /** 包围盒尺寸（首次调用时计算并缓存，后续直接返回缓存值）。 */
    public Vector3f size() {
        if (!sizeComputed) {
            // Bounds from (-1, 0, -2) to (1, 3, 2) give size (2, 3, 4).
            this.sizeCache.set(maxX() - minX(), maxY() - minY(), maxZ() - minZ());
            sizeComputed = true;
        }
        return sizeCache;
    }

    /** 包围盒最长边（用于 FIT 归一化缩放）。 */
    public float longestEdge() {
        Vector3f s = size();
        // For size (2, 3, 4) this returns 4.
        return Math.max(s.x, Math.max(s.y, s.z));
    }

    // ==================== 几何布局：锚点 / 归一化 ====================

    /** 写入锚点在模型局部坐标下的偏移（供变换矩阵应用）。写入调用方给的 dest 并返回。 */
    public Vector3f anchorOffset(RenderOptions.Anchor anchor, Vector3f dest) {
        // Only CENTER and BOTTOM_CENTER are computed; any other anchor writes the origin. With
        // bounds (-1, 0, -2) to (1, 3, 2), CENTER gives (0, 1.5, 0) and BOTTOM_CENTER gives (0, 0,
        // 0).
        float cx = (minX() + maxX()) * 0.5F;
        float cz = (minZ() + maxZ()) * 0.5F;
        return switch (anchor) {
            case CENTER        -> dest.set(cx, (minY() + maxY()) * 0.5F, cz);
            case BOTTOM_CENTER -> dest.set(cx, minY(), cz);
            default            -> dest.set(0.0F, 0.0F, 0.0F);
        };
    }

    /** FIT 模式缩放比例：把模型最长边缩放到 {@code target}。最长边退化（≈0）或目标非正时返回 1，避免除零。 */
    public float fitScale(float target) {
        float longest = longestEdge();
        // Longest edge 4 with target 2 gives 0.5; a degenerate box or a target of 0 gives 1.
        return (longest <= 1.0e-6f || target <= 0.0f) ? 1.0f : target / longest;
    }

    // ==================== 统计 ====================

    /** 三角面总数（所有 part 之和）。 */
    public long triangleCount() {
        long total = 0;
        // Summed in a long so that large part counts cannot overflow an int total.
        for (BakedPart p : parts) total += p.triangleCount;
        return total;
    }

    // ==================== 内存 ====================

    /**
     * 释放 CPU 端几何数据（mesh 的顶点与索引），保留节点层级和材质表。
     * 只执行一次。
     */
    public void releaseCpuGeometry() {
        // The cpuReleased flag makes repeat calls no-ops; the node tree and materials stay, but
        // every mesh in source.allMeshes loses its vertices and indices.
        if (cpuReleased) return;
        for (ModelMesh mesh : source.allMeshes) {
            mesh.vertices = null;
            mesh.indices = null;
        }
        cpuReleased = true;
    }

    @Override
    public void close() {
        // Closes every part before clearing the list, and drops both lazy caches so later part()
        // or textures() calls rebuild from the now empty list.
        for (BakedPart part : parts) part.close();
        parts.clear();
        partIndex = null;
        textureCache = null;
        // 释放该模型的纹理
        ModelTextureManager.get().release(source);
    }
}
