package com.brivirix.modelloader.loader;

import com.brivirix.modelloader.api.model.Model;
import com.brivirix.modelloader.loader.gltf.GltfLoader;
import com.brivirix.modelloader.loader.obj.ObjLoader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Registry of {@link ModelImporter}s keyed by lowercase file extension.
 * {@link GltfLoader} and {@link ObjLoader} are registered by default.
 */
public final class ModelImporters {

    /**
     * Keys are lowercase extensions without the dot. The map is declared before the static block
     * so it already exists when the default importers register.
     */
    private static final Map<String, ModelImporter> BY_EXTENSION = new HashMap<>();

    static {
        register(new GltfLoader());
        register(new ObjLoader());
    }

    private ModelImporters() {}

    public static void register(ModelImporter importer) {
        // An importer that claims an extension already in the map replaces the earlier one for
        // that extension.
        for (String ext : importer.extensions()) {
            BY_EXTENSION.put(ext.toLowerCase(Locale.ROOT), importer);
        }
    }

    /** Whether any importer handles the file named by {@code location}, judged by its extension. */
    public static boolean supports(ResourceLocation location) {
        return BY_EXTENSION.containsKey(extensionOf(location.m_135815_()));
    }

    /**
     * Loads the model file at {@code location} via the importer keyed by its
     * extension, with a context resolving sibling resources against the
     * model's own directory.
     *
     * @throws ModelLoadException if no importer is registered for the
     *                            extension or the resource is missing
     */
    public static Model load(ResourceLocation location) throws Exception {
        String ext = extensionOf(location.m_135815_());
        ModelImporter importer = BY_EXTENSION.get(ext);
        if (importer == null) {
            throw new ModelLoadException("No importer registered for extension '." + ext + "': " + location);
        }
        Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(location);
        if (res.isEmpty()) {
            throw new ModelLoadException("Model resource not found: " + location);
        }
        LoaderContext ctx = new ResourceManagerLoaderContext(location);
        // The stream is closed as soon as the importer returns, so an importer must finish reading
        // it inside load.
        try (InputStream in = res.get().m_215507_()) {
            return importer.load(location, in, ctx);
        }
    }

    /**
     * Lowercased with Locale.ROOT so matching does not vary with the default locale. For example,
     * "models/car.GLB" gives "glb" and a path with no dot gives "".
     */
    private static String extensionOf(String path) {
        int dot = path.lastIndexOf('.');
        return dot >= 0 ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }
}
