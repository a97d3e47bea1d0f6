package com.brivirix.modelloader.loader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * The resolution context a loader uses while parsing: it can open files that
 * sit next to the root model (textures, side-car binaries, …) by a path
 * relative to the model.
 *
 * <p>Decoupling this from {@link net.minecraft.server.packs.resources.ResourceManager}
 * keeps the loaders testable.
 */
public interface LoaderContext {

    /**
     * Opens a sibling resource resolved against the model's own location.
     * The path is interpreted relative to the model file's directory;
     * backslashes are turned into slashes and leading {@code ./} prefixes are
     * stripped. Returns {@link Optional#empty()} if the resource is not
     * present in any loaded pack.
     */
    Optional<InputStream> openSibling(String relativePath) throws IOException;

    /** The location of the root model itself — used to derive namespaces. */
    ResourceLocation baseLocation();
}
