package com.brivirix.modelloader.client.render;

import com.brivirix.modelloader.api.model.Material;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * 每次渲染的可变行为配置 —— 每次调用独立指定，互不影响。
 *
 * <p><b>Partial opt-in</b>：每个字段控制一个渲染维度。所有字段都有默认值，
 * 因此 {@code new RenderOptions()} 等价于不指定任何选项。
 *
 * <p><b>各维度的默认值（= 完全不覆盖）</b>：
 * <ul>
 *   <li>{@link CullMode#AUTO}；</li>
 *   <li>{@link LightMode#WORLD}（{@code packedLight == -1}）；</li>
 *   <li>{@link #space} {@link Space#WORLD}；</li>
 *   <li>{@link #frustumCulling} {@code true}、{@link #occlusionCulling} {@code false}；</li>
 *   <li>{@link #scale} 1.0、{@link #alpha} 1.0。</li>
 * </ul>
 *
 * <p><b>链式构造</b>：每个 setter 返回 this：
 * <pre>
 *   new RenderOptions()
 *           .cull(CullMode.FORCE_CULL)
 *           .fullbright()
 *           .maxRenderDistance(64.0);
 * </pre>
 */
public final class RenderOptions {

    /** 背面剔除模式。 */
    public enum CullMode {
        /** 跟随模型自身设置。（默认） */
        AUTO,
        /** 强制裁剪背面。 */
        FORCE_CULL,
        /** 强制不裁背面。 */
        FORCE_NO_CULL
    }

    /** 光照来源。 */
    public enum LightMode {
        /** 跟随世界光照（默认）。 */
        WORLD,
        /** 强制最大亮度。 */
        FULLBRIGHT
    }

    /**
     * 渲染空间（世界空间 vs 父位姿空间）。
     *
     * <p><b>世界空间</b>（{@code WORLD}，默认）：以世界坐标渲染。
     *
     * <p><b>父位姿空间</b>（{@code POSE}）：在父 PoseStack 已建立的局部坐标系内渲染，
     * 供 EntityRenderer / BlockEntityRenderer 等场合使用，见 {@link #attached()}。
     */
    public enum Space {
        /** 世界空间（默认）。 */
        WORLD,
        /** 父 PoseStack 空间（实体/TE 渲染器场景）。 */
        POSE
    }

    /**
     * 锚点 —— 决定渲染前先把模型的哪一点平移到 local origin。
     */
    public enum Anchor {
        /** 跟随 {@link #space} 自动选择。（默认） */
        AUTO,
        /** 原点不动。 */
        ORIGIN,
        /** AABB 几何中心平移到原点。 */
        CENTER,
        /** AABB 底面中心平移到原点。 */
        BOTTOM_CENTER
    }

    /** 背面剔除策略。默认 {@link CullMode#AUTO}。*/
    public CullMode cullMode = CullMode.AUTO;

    /** 光照模式。默认 {@link LightMode#WORLD}。*/
    public LightMode lightMode = LightMode.WORLD;

    /** 是否走视锥剔除（默认 true）。 */
    public boolean frustumCulling = true;

    /** 是否走遮挡剔除（默认 false）。 */
    public boolean occlusionCulling = false;

    /** 超过此距离不渲染（0 = 不限）。 */
    public double maxRenderDistance = 0.0D;

    /** 缩放乘数（默认 1.0）。 */
    public float scale = 1.0F;

    /** 全局 alpha 乘数（默认 1.0）。 */
    public float alpha = 1.0F;

    /** 渲染空间（默认 {@link Space#WORLD}）—— 见 {@link Space} 文档。 */
    public Space space = Space.WORLD;

    /** 锚点（默认 {@link Anchor#AUTO}）—— 决定 model 哪一点平移到 local origin。 */
    public Anchor anchor = Anchor.AUTO;

    /** 把模型归一到边长 {@code fitSize} 的包围立方体内（默认 0 = 不缩放）。 */
    public float fitSize = 0.0F;

    /** 单一补光覆盖（-1 = 不覆盖，使用 mode 决定）。*/
    public int packedLight = -1;

    /**
     * 单次全局 albedo 贴图覆盖。
     *
     * <p>{@code null}（默认）= 按材质原生贴图渲染。
     */
    public ResourceLocation textureOverride = null;

    /**
     * 单次渲染覆盖 RenderType：所有 mesh 一律用此 RenderType。
     *
     * <p>null（默认）= 每 mesh 默认派生。
     */
    public RenderType overrideRenderType = null;

    /** 动态按材质选择 RenderType 的工厂器（全局覆盖，应用于所有 mesh）。 */
    public Function<Material, RenderType> renderTypeFactory = null;

    /**
     * 按模型 part 名指定 RenderType 的映射（每 part 独立覆盖）。
     *
     * <p>part 名区分大小写。
     */
    public Map<String, RenderType> partRenderTypes = null;

    /** 动态按 <code>(partName, material)</code> 选择 RenderType 的工厂器（按 part 细粒度覆盖）。 */
    public BiFunction<String, Material, RenderType> partRenderTypeFactory = null;

    /** 覆盖 / 工厂返回的 RenderType 是否校验格式（默认 true）。 */
    public boolean validateRenderTypeFormat = true;

    /** 渲染染色：R 通道（0..1，默认 1.0 = 不过滤）。 */
    public float tintR = 1.0F;
    /** 渲染染色：G 通道（0..1，默认 1.0）。 */
    public float tintG = 1.0F;
    /** 渲染染色：B 通道（0..1，默认 1.0）。 */
    public float tintB = 1.0F;
    /** 渲染染色：A 通道透明度（0..1，默认 1.0，与 {@link #alpha} 相乘得到最终透明度）。 */
    public float tintA = 1.0F;

    /** 自动透明检测（默认 true）。 */
    public boolean autoTranslucent = true;

    /** 着色器覆盖（默认 null = 不覆盖）。 */
    public Supplier<ShaderInstance> shaderOverride = null;

    /** Shader 设置回调（默认 null = 不调用），用于向 shader 传入额外 uniform。 */
    public Consumer<ShaderInstance> shaderSetup = null;

    // ---- 链式 setter ----

    public RenderOptions cull(CullMode mode) { this.cullMode = mode; return this; }

    /**
     * Changes only the mode; an explicit packedLight set through light(int) stays in place.
     */
    public RenderOptions light(LightMode mode) { this.lightMode = mode; return this; }

    /**
     * -1 clears the override; any other value is stored as given, with no range check.
     */
    public RenderOptions light(int packed) { this.packedLight = packed; return this; }

    /**
     * Leaves packedLight untouched, so an explicit packedLight set earlier is still kept alongside
     * FULLBRIGHT.
     */
    public RenderOptions fullbright() { this.lightMode = LightMode.FULLBRIGHT; return this; }

    /**
     * 设置渲染空间。
     *
     * <p>详见 {@link Space} 的语义说明。
     */
    public RenderOptions space(Space s) { this.space = s; return this; }

    /**
     * 标记渲染发生在父渲染流程的 PoseStack 上下文内（即"挂件"渲染）。
     *
     * <p>设为 {@link Space#POSE}，并关闭视锥与遮挡剔除。
     */
    public RenderOptions attached() {
        // The three writes are plain assignments, so a later frustumCulling(true) or
        // occlusionCulling(true) in the chain turns culling back on.
        this.space = Space.POSE;
        this.frustumCulling = false;
        this.occlusionCulling = false;
        return this;
    }

    /** 设置锚点（默认 {@link Anchor#AUTO}）。 */
    public RenderOptions anchor(Anchor a) { this.anchor = a; return this; }

    /** 锚点 = {@link Anchor#CENTER}。 */
    public RenderOptions centered() { this.anchor = Anchor.CENTER; return this; }

    /** 开启"自动归一尺寸"模式（见 {@link #fitSize} 字段说明）。 */
    public RenderOptions fitTo(float size) { this.fitSize = size; return this; }

    public RenderOptions texture(ResourceLocation tex) { this.textureOverride = tex; return this; }

    public RenderOptions frustumCulling(boolean v) { this.frustumCulling = v; return this; }

    public RenderOptions occlusionCulling(boolean v) { this.occlusionCulling = v; return this; }

    public RenderOptions maxRenderDistance(double d) { this.maxRenderDistance = d; return this; }

    public RenderOptions scale(float s) { this.scale = s; return this; }

    public RenderOptions alpha(float a) { this.alpha = a; return this; }

    /**
     * 染色（RGBA 全通道）。各分量为 0-1 浮点数，1.0 表示该通道不过滤。
     *
     * <p>传入值自动 clamp 到 [0, 1]。
     */
    public RenderOptions color(float r, float g, float b, float a) {
        // Clamping happens only here; the tint fields are public, and values written to them
        // directly are not clamped.
        this.tintR = clamp01(r);
        this.tintG = clamp01(g);
        this.tintB = clamp01(b);
        this.tintA = clamp01(a);
        return this;
    }

    /** 染色（仅 RGB 通道，A 保持当前值）。 */
    public RenderOptions color(float r, float g, float b) {
        // Keeps the current tintA; it still goes through clamp01 along with the new RGB.
        return color(r, g, b, this.tintA);
    }

    /** 染色（0-255 整型 RGBA）。 */
    public RenderOptions color(int r, int g, int b, int a) {
        // Integer channels map by /255f, e.g. 128 gives about 0.502; values above 255 clamp to 1
        // and negatives clamp to 0.
        return color(r / 255f, g / 255f, b / 255f, a / 255f);
    }

    /** 染色（0-255 整型 RGB，A 保持当前值）。 */
    public RenderOptions color(int r, int g, int b) {
        // Same mapping as the RGBA overload, with the current tintA passed through unchanged.
        return color(r / 255f, g / 255f, b / 255f, this.tintA);
    }

    /** 染色（ARGB int 形式：高 8 位 A，次 8 位 R，中 8 位 G，低 8 位 B）。 */
    public RenderOptions colorArgb(int argb) {
        // Each shift is masked to 0..255, so a high alpha bit does not spread into the channels.
        // For example, 0x80FF0000 gives a=128 (about 0.502), r=1, g=0, b=0.
        return color((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF);
    }

    /** 染色（RGB int 形式，不动 A 通道）。 */
    public RenderOptions colorRgb(int rgb) {
        // The top 8 bits are ignored. For example, 0xFF8000 gives r=1, g about 0.502, b=0.
        return color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }

    /** 重置染色为不过滤（全部通道 1.0）。 */
    public RenderOptions clearColor() {
        this.tintR = 1f; this.tintG = 1f; this.tintB = 1f; this.tintA = 1f;
        return this;
    }

    /** 最终生效的透明度 = {@link #alpha} × {@link #tintA}。 */
    public float effectiveAlpha() {
        // alpha is never clamped, so the product can exceed 1 or go negative. For example, alpha
        // 0.5 and tintA 0.5 give 0.25.
        return alpha * tintA;
    }

    /** 染色是否生效（任一通道 ≠ 1.0）。 */
    public boolean hasTint() {
        // Exact float comparison; 255/255f is exactly 1.0, so color(255, 255, 255, 255) counts as
        // no tint.
        return tintR != 1f || tintG != 1f || tintB != 1f || tintA != 1f;
    }

    /** RGB 染色是否生效（任一通道 ≠ 1.0）。 */
    public boolean hasRgbTint() {
        // Ignores tintA; a tint that only changes alpha reports false here.
        return tintR != 1f || tintG != 1f || tintB != 1f;
    }

    /** 自动透明检测开关（默认 true）。 */
    public RenderOptions autoTranslucent(boolean v) { this.autoTranslucent = v; return this; }

    /**
     * 着色器覆盖，Supplier 返回所需的 shader。
     *
     * @param supplier 求 shader 的工厂；null 表示取消自定义 shader。
     */
    public RenderOptions shader(Supplier<ShaderInstance> supplier) {
        this.shaderOverride = supplier;
        return this;
    }

    /**
     * 着色器覆盖（静态实例）。
     *
     * @param shader shader 实例；null 表示取消自定义 shader。
     */
    public RenderOptions shader(ShaderInstance shader) {
        // A non-null instance is wrapped in a supplier that always returns it; null stays null, so
        // hasShaderOverride() turns false.
        this.shaderOverride = shader == null ? null : () -> shader;
        return this;
    }

    /**
     * 设置 Shader 设置回调。
     *
     * @param setup shader 设置 Consumer；null 表示不调用额外 setup。
     */
    public RenderOptions shaderSetup(Consumer<ShaderInstance> setup) {
        this.shaderSetup = setup;
        return this;
    }

    /**
     * 清除 shader 覆盖与设置回调。
     *
     * <p>等同于同时调用 {@code shader((Supplier<ShaderInstance>) null)} 和 {@code shaderSetup(null)}。
     */
    public RenderOptions clearShader() {
        this.shaderOverride = null;
        this.shaderSetup = null;
        return this;
    }

    /** 是否配置了着色器覆盖（非 null supplier 存在）。 */
    public boolean hasShaderOverride() {
        return this.shaderOverride != null;
    }

    /** 全局覆盖 RenderType（所有 mesh 一律用此 RenderType）。 */
    public RenderOptions overrideRenderType(RenderType type) { this.overrideRenderType = type; return this; }

    /** 全局覆盖 RenderType 的别名——与 {@link #overrideRenderType(RenderType)} 完全等价。 */
    public RenderOptions renderType(RenderType type) { this.overrideRenderType = type; return this; }

    /** 动态按材质选 RenderType 的工厂（全局覆盖，作用于所有 mesh）。 */
    public RenderOptions renderTypeFactory(Function<Material, RenderType> factory) { this.renderTypeFactory = factory; return this; }

    /**
     * 为指定 part 设置独立 RenderType。
     *
     * <p>重复调用针对同一 part 名会覆盖前值；链式返回 this。
     */
    public RenderOptions partRenderType(String partName, RenderType type) {
        // A null part name is ignored rather than stored as a key.
        if (partName == null) {
            return this;
        }
        if (type == null) {
            // null 视为移除（语义 = 回退默认）。
            if (this.partRenderTypes != null) {
                this.partRenderTypes.remove(partName);
            }
            return this;
        }
        // The map is created lazily on the first non-null put. LinkedHashMap keeps first-insertion
        // order, and overwriting a name keeps its original position.
        if (this.partRenderTypes == null) {
            this.partRenderTypes = new LinkedHashMap<>();
        }
        this.partRenderTypes.put(partName, type);
        return this;
    }

    /**
     * 把同一个 RenderType 应用到多个 part。
     *
     * <p>等价于多次 {@link #partRenderType(String, RenderType)}：
     * <pre>{@code
     *   ropts.partRenderType(shadowRT, "head", "body", "arm_left", "arm_right",
     *                        "leg_left", "leg_right");
     * }</pre>
     */
    public RenderOptions partRenderType(RenderType type, String... partNames) {
        // A null array is ignored. Null names inside it are skipped by the single-part overload,
        // and a null type removes every listed part.
        if (partNames == null) {
            return this;
        }
        for (String n : partNames) {
            partRenderType(n, type);
        }
        return this;
    }

    /** 动态按 (partName, material) 选 RenderType 的工厂（按 part 细粒度覆盖）。 */
    public RenderOptions partRenderTypeFactory(BiFunction<String, Material, RenderType> factory) { this.partRenderTypeFactory = factory; return this; }

    /** 控制 RenderType 格式校验开关（默认 true）。 */
    public RenderOptions validateRenderTypeFormat(boolean v) { this.validateRenderTypeFormat = v; return this; }

    /** 清除所有 RenderType 相关覆盖（全局 / factory / per-part）。 */
    public RenderOptions clearRenderTypeOverrides() {
        // validateRenderTypeFormat is left unchanged. The map is emptied in place rather than set
        // to null.
        this.overrideRenderType = null;
        this.renderTypeFactory = null;
        this.partRenderTypeFactory = null;
        if (this.partRenderTypes != null) {
            this.partRenderTypes.clear();
        }
        return this;
    }

    /** 是否有任何 RenderType 覆盖。 */
    public boolean hasRenderTypeOverride() {
        // An empty part map counts as no override, so the emptied map left by removals or
        // clearRenderTypeOverrides() reads as false.
        return this.overrideRenderType != null
            || this.renderTypeFactory != null
            || this.partRenderTypeFactory != null
            || (this.partRenderTypes != null && !this.partRenderTypes.isEmpty());
    }

    /** 把另一个选项的所有字段拷贝到当前实例。 */
    public RenderOptions copyFrom(RenderOptions o) {
        // Copying from null or from itself returns this unchanged.
        if (o == null || o == this) return this;
        this.cullMode = o.cullMode;
        this.lightMode = o.lightMode;
        this.frustumCulling = o.frustumCulling;
        this.occlusionCulling = o.occlusionCulling;
        this.maxRenderDistance = o.maxRenderDistance;
        this.scale = o.scale;
        this.alpha = o.alpha;
        this.space = o.space;
        this.anchor = o.anchor;
        this.fitSize = o.fitSize;
        this.packedLight = o.packedLight;
        this.textureOverride = o.textureOverride;
        this.overrideRenderType = o.overrideRenderType;
        this.renderTypeFactory = o.renderTypeFactory;
        // The map is copied so that later partRenderType calls on either instance do not affect
        // the other; the RenderType values, factories and shader callbacks are shared references.
        this.partRenderTypes = o.partRenderTypes == null ? null : new LinkedHashMap<>(o.partRenderTypes);
        this.partRenderTypeFactory = o.partRenderTypeFactory;
        this.validateRenderTypeFormat = o.validateRenderTypeFormat;
        this.tintR = o.tintR;
        this.tintG = o.tintG;
        this.tintB = o.tintB;
        this.tintA = o.tintA;
        this.autoTranslucent = o.autoTranslucent;
        this.shaderOverride = o.shaderOverride;
        this.shaderSetup = o.shaderSetup;
        return this;
    }

    /** 返回一个字段相同的新实例（浅拷贝，partRenderTypes 映射另行复制）。*/
    public RenderOptions copy() {
        return new RenderOptions().copyFrom(this);
    }

    /**
     * NaN fails both comparisons and is returned as NaN, so it is not clamped.
     */
    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
