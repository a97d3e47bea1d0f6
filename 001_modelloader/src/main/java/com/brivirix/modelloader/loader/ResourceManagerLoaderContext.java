package com.brivirix.modelloader.loader;

import com.brivirix.modelloader.ModelLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * {@link LoaderContext} backed by the client
 * {@link net.minecraft.server.packs.resources.ResourceManager}. The context
 * pins itself to a model location — sibling paths are resolved against that
 * model's directory, in the model's namespace.
 */
public final class ResourceManagerLoaderContext implements LoaderContext {

    private final ResourceLocation modelLocation;
    private final String baseDir;

    public ResourceManagerLoaderContext(ResourceLocation modelLocation) {
        this.modelLocation = modelLocation;
        String path = modelLocation.m_135815_();
        int slash = path.lastIndexOf('/');
        // baseDir keeps its trailing slash so a cleaned relative path can be appended directly:
        // "models/car/body.gltf" gives "models/car/", and a path with no slash gives "".
        this.baseDir = slash >= 0 ? path.substring(0, slash + 1) : "";
    }

    @Override
    public Optional<InputStream> openSibling(String relativePath) throws IOException {
        // Normalise separators and strip leading "./" prefixes.
        String clean = relativePath.replace('\\', '/');
        while (clean.startsWith("./")) clean = clean.substring(2);
        // Resolve against the model's directory in the model's namespace.
        ResourceLocation loc = ModelLoader.rl(modelLocation.m_135827_(), baseDir + clean);
        Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(loc);
        if (res.isEmpty()) return Optional.empty();
        // The caller owns the returned stream and must close it.
        return Optional.of(res.get().m_215507_());
    }

    @Override
    public ResourceLocation baseLocation() {
        return modelLocation;
    }
}
