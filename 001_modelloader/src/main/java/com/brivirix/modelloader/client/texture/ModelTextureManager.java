/*
 * Turns each material of a loaded model into a texture location and tracks the textures it creates
 * so they can be freed per model. resolveTextures first gathers the meshes' materials into the
 * model's material list, then for each unresolved material tries, in order, a PBR composite from
 * GLTFPBRBinder, a decoded embedded image cached by image index, an image file beside the model,
 * and finally the fallback or white texture. Created textures, per-image locations and PBR
 * locations are all keyed by model.source, and release(model) drops all three for that source.
 */
package com.brivirix.modelloader.client.texture;

import com.brivirix.modelloader.ModelLoader;
import com.brivirix.modelloader.api.model.Material;
import com.brivirix.modelloader.api.model.Model;
import com.brivirix.modelloader.api.model.ModelMesh;
import com.brivirix.modelloader.api.model.RawImage;
import com.brivirix.modelloader.client.pbr.GLTFPBRBinder;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class ModelTextureManager {

    /**
     * Given to a material that references no texture at all.
     */
    public static final ResourceLocation WHITE_TEXTURE =
            ModelLoader.rl("modelloader", "textures/images/white.png");

    /**
     * Given to a material that references a texture which could not be decoded or found.
     */
    public static final ResourceLocation FALLBACK_TEXTURE =
            ModelLoader.rl("modelloader", "textures/images/accretion_disk.png");
    private static final ModelTextureManager INSTANCE = new ModelTextureManager();

    public static ModelTextureManager get() { return INSTANCE; }
    /**
     * Per model source, maps an image index to its registered location, so materials sharing one
     * image decode it only once.
     */
    private final Map<ResourceLocation, Map<Integer, ResourceLocation>> perModelTextures = new HashMap<>();

    /**
     * Textures this class created itself; release closes them.
     */
    private final Map<ResourceLocation, List<DynamicTexture>> perModelOwned = new HashMap<>();

    /** PBR textures GLTFPBRBinder built for each model, handed back to it in release. */
    private final Map<ResourceLocation, List<ResourceLocation>> perModelPbr = new HashMap<>();

    private ModelTextureManager() {}

    /**
     * Materials that already have a resolvedTexture are skipped, so calling this again only fills
     * in new or unresolved materials.
     */
    public void resolveTextures(Model model) {

        for (ModelMesh mesh : model.allMeshes) {
            // contains keeps a material used by several meshes from being listed twice.
            if (mesh.material != null && !model.materials.contains(mesh.material)) {
                model.materials.add(mesh.material);
            }
        }

        Map<Integer, ResourceLocation> byImage =
                perModelTextures.computeIfAbsent(model.source, k -> new HashMap<>());

        for (Material mat : model.materials) {
            if (mat.resolvedTexture != null) continue;
            ResourceLocation resolved = null;

            if (mat.sourceImageIndex >= 0 && mat.sourceImageIndex < model.images.size()) {
                RawImage baseColorImg = model.images.get(mat.sourceImageIndex);
                boolean isEmbedded = baseColorImg != null && baseColorImg.encoded != null 
                        && baseColorImg.encoded.length > 0;

                // The PBR path needs embedded bytes; when it returns null the plain embedded
                // decode below is still tried.
                if (isEmbedded && mat.hasPBRData()) {
                    resolved = buildPBRTexture(model, mat);
                }

                if (resolved == null) {
                    // computeIfAbsent stores nothing when decodeEmbedded returns null, so a failed
                    // image is decoded again on the next call.
                    resolved = byImage.computeIfAbsent(mat.sourceImageIndex,
                            idx -> decodeEmbedded(model, idx));
                }
            }

            if (resolved == null && mat.texturePath != null) {
                resolved = resolveExternal(model.source, mat.texturePath);
            }

            if (resolved == null) {
                // An unfindable referenced texture shows FALLBACK_TEXTURE rather than plain white,
                // so the gap stays visible.
                resolved = mat.referencesTexture() ? FALLBACK_TEXTURE : WHITE_TEXTURE;
            }
            mat.resolvedTexture = resolved;
        }
    }

    /**
     * Returns null when the albedo bytes are missing, the binder returns null or anything throws,
     * which sends the caller on to the plain decode.
     */
    private ResourceLocation buildPBRTexture(Model model, Material mat) {
        try {
            byte[] albedoData = getImageData(model, mat.sourceImageIndex);
            byte[] ormData = getImageData(model, mat.metallicRoughnessImageIndex);
            byte[] normalData = getImageData(model, mat.normalImageIndex);
            byte[] occlusionData = getImageData(model, mat.occlusionImageIndex);
            byte[] emissiveData = getImageData(model, mat.emissiveImageIndex);

            if (albedoData == null) {
                return null;
            }

            ResourceLocation pbrAlbedo = GLTFPBRBinder.buildAlbedo(
                    model.source.m_135827_(), mat.name,
                    albedoData, ormData, normalData, occlusionData, emissiveData,
                    mat.metallicFactor, mat.roughnessFactor, 
                    mat.emissiveFactor, mat.emissiveStrength, mat.ior);

            if (pbrAlbedo == null) return null;
            
            // Recorded so release can hand the location back to GLTFPBRBinder.
            perModelPbr.computeIfAbsent(model.source, k -> new ArrayList<>()).add(pbrAlbedo);
            return pbrAlbedo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Out-of-range indices, including negative "no image" indices, and null images give null
     * rather than throwing.
     */
    private byte[] getImageData(Model model, int imageIndex) {
        if (imageIndex < 0 || imageIndex >= model.images.size()) return null;
        RawImage img = model.images.get(imageIndex);
        return img != null ? img.encoded : null;
    }

    private ResourceLocation decodeEmbedded(Model model, int imageIndex) {
        // A missing or undecodable image gives null, so the caller tries the external path and
        // then the fallback.
        RawImage raw = model.images.get(imageIndex);
        if (raw == null || raw.encoded == null || raw.encoded.length == 0) {
            return null;
        }
        try {
            NativeImage image;
            try (InputStream in = new ByteArrayInputStream(raw.encoded)) {
                image = NativeImage.m_85058_(in);
            }
            // The texture is kept in perModelOwned below so release can close it.
            DynamicTexture tex = new DynamicTexture(image);
            // sanitize turns "models/gltf/ring.glb" into "models_gltf_ring_glb" for the name
            // prefix.
            String prefix = "modelloader_" + sanitize(model.source.m_135815_());
            ResourceLocation loc = Minecraft.m_91087_().m_91097_().m_118490_(prefix, tex);
            perModelOwned.computeIfAbsent(model.source, k -> new ArrayList<>()).add(tex);
            return loc;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Resolves the path relative to the model's folder: a source path "models/gltf/ring.glb" and a
     * texturePath ".\tex\a.png" give "models/gltf/tex/a.png" in the model's namespace.
     */
    private ResourceLocation resolveExternal(ResourceLocation modelSource, String texturePath) {
        try {
            String dir = modelSource.m_135815_();
            int slash = dir.lastIndexOf('/');
            String base = slash >= 0 ? dir.substring(0, slash + 1) : "";

            String clean = texturePath.replace('\\', '/');
            if (clean.startsWith("./")) clean = clean.substring(2);
            ResourceLocation candidate = ModelLoader.rl(modelSource.m_135827_(),
                    base + clean);
            // Returns null when no resource exists there, so the caller falls back instead of
            // binding a missing texture.
            if (Minecraft.m_91087_().m_91098_().m_213713_(candidate).isEmpty()) {
                return null;
            }
            return candidate;
        } catch (Exception e) {
            return null;
        }
    }

    public void release(Model model) {
        List<DynamicTexture> owned = perModelOwned.remove(model.source);
        if (owned != null) {
            for (DynamicTexture t : owned) {
                // Each texture is closed on its own, so one failure does not stop the rest.
                try { t.close(); } catch (Exception ignored) {}
            }
        }
        perModelTextures.remove(model.source);
        // Only this model's PBR textures go; other models keep theirs.
        List<ResourceLocation> pbr = perModelPbr.remove(model.source);
        if (pbr != null) pbr.forEach(GLTFPBRBinder::release);
    }

    /**
     * Keeps only lowercase letters and digits; uppercase letters and every other character become
     * '_'.
     */
    private static String sanitize(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ? c : '_');
        }
        return sb.toString();
    }
}
