package com.brivirix.modelloader.loader;

import com.brivirix.modelloader.api.model.Model;

import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

/**
 * Converts a model file format into the normalised {@link Model} form. One
 * implementation per file format; selected by {@linkplain #extensions() file
 * extension} via {@link ModelImporters}.
 */
public interface ModelImporter {

    /** File extensions handled, e.g. {@code {"gltf", "glb"}}. */
    String[] extensions();

    /**
     * Parses {@code model}. {@code entry} identifies the root file (namespace
     * + path) so relative references can be resolved; {@code ctx} provides
     * access to those references.
     *
     * @throws Exception on any IO or format problem
     */
    Model load(ResourceLocation entry, InputStream model, LoaderContext ctx) throws Exception;
}
