package com.brivirix.modelloader.api.model;

import net.minecraft.resources.ResourceLocation;

/**
 材质：基色、透明模式、贴图槽与 PBR 标量.
 贴图以图像池下标（{@link #sourceImageIndex} 等）或文件路径字符串（{@link #texturePath}）引用.
 */
public final class Material
{
    public enum AlphaMode
    {
        OPAQUE, MASK, BLEND
    }

    /**
     * The constructor always overwrites this, even with null.
     */
    public String name = "default";

    // ── 贴图引用 ──
    /** 解析后的贴图资源位置；无贴图为 null. */
    public ResourceLocation resolvedTexture;
    /** 贴图文件路径（字符串）；无则为 null. */
    public String texturePath;

    // ── 基色与透明 ──
    /** 基色（线性乘算）. */
    public float baseR = 1, baseG = 1, baseB = 1, baseA = 1;
    public AlphaMode alphaMode = AlphaMode.OPAQUE;
    public float alphaCutoff = 0.5f;
    public boolean doubleSided = false;
    public boolean emissive = false;

    // ── 多贴图槽 ──
    // 值 = 对应 Model.images 下标；-1 表示无.
    /** baseColor 源贴图. */
    public int sourceImageIndex = -1;
    /** metallicRoughness 贴图槽（B 通道=金属度, G 通道=粗糙度，glTF 标准）. */
    public int metallicRoughnessImageIndex = -1;
    /** 切线空间法线贴图槽. */
    public int normalImageIndex = -1;
    /** AO 贴图槽. */
    public int occlusionImageIndex = -1;
    /** 自发光贴图槽. */
    public int emissiveImageIndex = -1;

    // ── PBR 标量 ──
    /** 金属度（0=非金属,1=纯金属）. */
    public float metallicFactor = 1f;
    /** 粗糙度（0=镜面,1=全粗糙）. */
    public float roughnessFactor = 1f;
    /** 自发光基础色（线性）；null 表示未给出. */
    public float [] emissiveFactor = null;
    /** 自发光强度（KHR_materials_emissive_strength 扩展），默认 1. */
    public float emissiveStrength = 1f;
    /** 折射率（KHR_materials_ior 扩展），默认 1.5. */
    public float ior = 1.5f;

    /** 是否引用了任何贴图（基色图像下标或 texturePath）. */
    public boolean referencesTexture ()
    {
        // A texturePath counts even when no image index is set.
        return sourceImageIndex >= 0 || texturePath != null;
    }

    /** 是否有非默认 PBR 标量/槽. */
    public boolean hasPBRData ()
    {
        // A set slot, a factor other than 1, or a positive emissive channel counts;
        // emissiveStrength and ior are ignored here. A non-null emissiveFactor must hold at least
        // three entries.
        return metallicRoughnessImageIndex >= 0 || normalImageIndex >= 0 || occlusionImageIndex >= 0
                || emissiveImageIndex >= 0 || metallicFactor != 1f || roughnessFactor != 1f || (emissiveFactor != null
                && (emissiveFactor [0] > 0 || emissiveFactor [1] > 0 || emissiveFactor [2] > 0));
    }

    public Material (String name)
    {
        // name is stored as given, null included.
        this.name = name;
    }
}
