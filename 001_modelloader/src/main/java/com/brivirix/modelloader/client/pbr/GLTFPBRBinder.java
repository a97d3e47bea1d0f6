/*
 * Bakes glTF occlusion and emission into a copy of the base-colour image, registers the result as
 * a dynamic texture, and keeps the source bytes so the texture can be rebuilt in place.
 * buildAlbedo runs bake, stores a Built entry under the new location and returns that location.
 * onShaderStateChanged reruns bake over every entry, and release drops an entry and frees its
 * texture. BUILT and counter are shared static state with no locking.
 */
package com.brivirix.modelloader.client.pbr;

import com.brivirix.modelloader.client.render.ShaderDetection;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * 把 glTF PBR 贴图中游戏着色能表现的部分烘焙进 albedo：AO 相乘、自发光相加。
 * metallic / roughness / normal / ior 无法表现，忽略。光影包启用时上传原始 albedo（由光影包自行打光），
 * 状态切换时在原位置重新烘焙。仅渲染线程调用。
 */
public final class GLTFPBRBinder {

    /** 重建所需的源数据。 */
    private record Built(DynamicTexture texture, byte[] albedo, byte[] occlusion, byte[] emissive,
                         float[] emissiveFactor, float emissiveStrength) {}

    /**
     * Insertion-ordered, so a shader switch rebakes textures in the order they were built; an
     * entry lives until release removes it, and the record holds the byte arrays by reference.
     */
    private static final Map<ResourceLocation, Built> BUILT = new LinkedHashMap<>();
    /**
     * Goes up by one only after a successful bake and never resets, so materials whose names
     * sanitize alike still get distinct locations, for example pbr/steel_0 and pbr/steel_1.
     */
    private static int counter = 0;

    private GLTFPBRBinder() {}

    /**
     * 烘焙并注册为 {@code namespace:pbr/<材质名>_<n>}；albedo 解码失败返回 null。
     * 其余贴图为 null 表示缺省，解码失败同样视为缺省。
     */
    public static ResourceLocation buildAlbedo(String namespace, String materialName,
                                               byte[] albedo, byte[] orm, byte[] normal,
                                               byte[] occlusion, byte[] emissive,
                                               float metallic, float roughness,
                                               float[] emissiveFactor, float emissiveStrength, float ior) {
        RenderSystem.assertOnRenderThread();
        // A failed albedo decode returns here, before the counter moves or anything is registered.
        NativeImage image = bake(albedo, occlusion, emissive, emissiveFactor, emissiveStrength);
        if (image == null) return null;
        ResourceLocation loc = new ResourceLocation(namespace,
                "pbr/" + sanitize(materialName) + "_" + counter++);
        DynamicTexture texture = new DynamicTexture(image);
        Minecraft.m_91087_().m_91097_().m_118495_(loc, texture);
        BUILT.put(loc, new Built(texture, albedo, occlusion, emissive, emissiveFactor, emissiveStrength));
        return loc;
    }

    /** 光影状态变化：按新状态重新烘焙全部已建纹理，位置不变。 */
    public static void onShaderStateChanged() {
        // Each texture object is reused, so its registered location stays valid; an entry whose
        // albedo no longer decodes keeps its old pixels.
        for (Built b : BUILT.values()) {
            NativeImage image = bake(b.albedo, b.occlusion, b.emissive, b.emissiveFactor, b.emissiveStrength);
            if (image == null) continue;
            b.texture.m_117988_(image);
            b.texture.m_117985_();
        }
    }

    /** 从 TextureManager 释放并关闭一张已建纹理。 */
    public static void release(ResourceLocation loc) {
        // Removing first makes an unknown or already released location a no-op.
        Built b = BUILT.remove(loc);
        if (b == null) return;
        Minecraft.m_91087_().m_91097_().m_118513_(loc);
        // release only frees the GL id; close also frees the pixels.
        b.texture.close();
    }

    private static NativeImage bake(byte[] albedo, byte[] occlusion, byte[] emissive,
                                    float[] emissiveFactor, float emissiveStrength) {
        NativeImage image = decode(albedo);
        if (image == null || ShaderDetection.isShadersActive()) return image;
        NativeImage ao = decode(occlusion);
        // glTF's emissive factor defaults to black, so without it there is no emission.
        NativeImage em = emissiveFactor != null ? decode(emissive) : null;
        // With no map to apply, the decoded albedo is returned untouched. A factor without an
        // emissive image still counts: mr, mg and mb stay 1, so the factor colour is added evenly
        // to every pixel.
        if (ao == null && emissiveFactor == null) return image;
        int w = image.m_84982_(), h = image.m_85084_();
        float er = 0, eg = 0, eb = 0;
        if (emissiveFactor != null) {
            // Scaled to 0..255 units: factor (1, 0.5, 0) at strength 1 gives er 255, eg 127.5 and
            // eb 0.
            er = emissiveFactor[0] * emissiveStrength * 255f;
            eg = emissiveFactor[1] * emissiveStrength * 255f;
            eb = emissiveFactor[2] * emissiveStrength * 255f;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = image.m_84985_(x, y);
                // Occlusion is read from the low byte, the same byte this loop treats as red.
                float occ = ao != null ? (sample(ao, x, y, w, h) & 0xFF) / 255f : 1f;
                float mr = 1f, mg = 1f, mb = 1f;
                if (em != null) {
                    int e = sample(em, x, y, w, h);
                    mr = (e & 0xFF) / 255f;
                    mg = (e >> 8 & 0xFF) / 255f;
                    mb = (e >> 16 & 0xFF) / 255f;
                }
                // Red 200 with occlusion 0.5 and emissive red 128 at er 255 gives 100 + 128 = 228;
                // channel clamps any sum past 255.
                int r = channel((p & 0xFF) * occ + er * mr);
                int g = channel((p >> 8 & 0xFF) * occ + eg * mg);
                int b = channel((p >> 16 & 0xFF) * occ + eb * mb);
                // Written back with red in the low byte and the original top byte kept as alpha.
                image.m_84988_(x, y, (p & 0xFF000000) | b << 16 | g << 8 | r);
            }
        }
        if (ao != null) ao.close();
        if (em != null) em.close();
        return image;
    }

    /** Nearest-neighbour pixel of src at the albedo's (x, y) when the sizes differ. */
    private static int sample(NativeImage src, int x, int y, int w, int h) {
        // Example: an albedo 256 wide and an occlusion map 128 wide send x = 201 to 201 * 128 /
        // 256 = 100; integer division keeps the index inside src.
        return src.m_84985_(x * src.m_84982_() / w, y * src.m_85084_() / h);
    }

    private static int channel(float v) {
        // Rounds, then clamps: 300.4 gives 255 and -2 gives 0.
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    private static NativeImage decode(byte[] data) {
        // An absent or empty array and any decode failure all come back as null, so an unreadable
        // optional map acts as missing.
        if (data == null || data.length == 0) return null;
        try {
            return NativeImage.m_85058_(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** 小写，仅保留 [a-z0-9_./-]，其余替换为 '_'。 */
    private static String sanitize(String name) {
        // "Steel Plate#2" becomes "steel_plate_2"; null becomes "material".
        String s = name == null ? "material" : name.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.'
                    || c == '/' || c == '-' ? c : '_');
        }
        return sb.toString();
    }
}
