/*
 * Hands out cached RenderTypes for triangle meshes in the entity vertex format, one per kind,
 * texture and cull flag. solid, cutout and translucent all go through get, which builds a
 * ModelType the first time a key is asked for. Its setup and clear lambdas set and undo shader,
 * texture, blend and cull state around each draw, and sortOrder reads the kind back out.
 */
package com.brivirix.modelloader.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * 模型默认 RenderType：按 种类 × 纹理 × 剔除 缓存，格式为 BakedPart 写出的 NEW_ENTITY 三角形。
 */
public final class ModelRenderTypes {

    private enum Kind { SOLID, CUTOUT, TRANSLUCENT }

    /**
     * Record equality lets equal kind, texture and cull share one cached type.
     */
    private record Key(Kind kind, ResourceLocation texture, boolean cull) {}

    /** 本类创建的 RenderType，记住种类供 sortOrder 使用。 */
    private static final class ModelType extends RenderType {
        final Kind kind;

        ModelType(Key k) {
            // The flag just before the lambdas is true only for translucent types; the name
            // carries the kind alone, so types for different textures share a name.
            super("modelloader_entity_" + k.kind.name().toLowerCase(java.util.Locale.ROOT),
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 256,
                    true, k.kind == Kind.TRANSLUCENT,
                    () -> setup(k), () -> clear(k));
            this.kind = k.kind;
        }
    }

    // Render thread only, like every caller.
    private static final Map<Key, RenderType> CACHE = new HashMap<>();

    private ModelRenderTypes() {}

    public static RenderType solid(ResourceLocation texture, boolean cull) {
        return get(Kind.SOLID, texture, cull);
    }

    public static RenderType cutout(ResourceLocation texture, boolean cull) {
        return get(Kind.CUTOUT, texture, cull);
    }

    public static RenderType translucent(ResourceLocation texture, boolean cull) {
        return get(Kind.TRANSLUCENT, texture, cull);
    }

    /** 绘制顺序：solid 0 → cutout 1 → translucent 2；外来 RenderType 与 solid 同序。 */
    public static int sortOrder(RenderType type) {
        // Follows enum order, so reordering Kind changes the draw order.
        return type instanceof ModelType m ? m.kind.ordinal() : 0;
    }

    /** 顶点格式是否为 BakedPart 写出的 NEW_ENTITY。 */
    public static boolean isCompatible(RenderType type) {
        return DefaultVertexFormat.f_85812_.equals(type.m_110508_());
    }

    private static RenderType get(Kind kind, ResourceLocation texture, boolean cull) {
        return CACHE.computeIfAbsent(new Key(kind, texture, cull), ModelType::new);
    }

    private static void setup(Key k) {
        RenderSystem.setShader(switch (k.kind) {
            case SOLID -> GameRenderer::m_172661_;
            case CUTOUT -> GameRenderer::m_172664_;
            case TRANSLUCENT -> GameRenderer::m_172679_;
        });
        RenderSystem.setShaderTexture(0, k.texture);
        if (k.kind == Kind.TRANSLUCENT) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
        if (k.cull) RenderSystem.enableCull();
        else RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // Depth writes stay on for translucent types too.
        RenderSystem.depthMask(true);
    }

    private static void clear(Key k) {
        // Undoes only what setup moved away from the default: blend for translucent types, and
        // cull when it was turned off.
        if (k.kind == Kind.TRANSLUCENT) RenderSystem.disableBlend();
        // Cull on is the game's default state.
        if (!k.cull) RenderSystem.enableCull();
    }
}
