package com.brivirix.modelloader.loader.image;

import com.brivirix.modelloader.api.image.ImageImporter;
import com.brivirix.modelloader.loader.exr.ExrLoader;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Registry of {@link ImageImporter}s keyed by lowercase file extension.
 * {@link ExrLoader} is registered by default.
 */
public final class ImageImporters {

    /** Declared before the static block so it exists when the default importer registers. */
    private static final Map<String, ImageImporter> BY_EXTENSION = new HashMap<>();

    static {
        register(new ExrLoader());
    }

    private ImageImporters() {}

    public static void register(ImageImporter importer) {
        // A later importer for the same extension replaces the earlier one.
        for (String ext : importer.extensions()) {
            BY_EXTENSION.put(ext.toLowerCase(Locale.ROOT), importer);
        }
    }

    /** The importer for the path's extension, or null; "sky/Stars.EXR" finds the "exr" one. */
    public static ImageImporter forPath(String path) {
        int dot = path.lastIndexOf('.');
        return dot >= 0 ? BY_EXTENSION.get(path.substring(dot + 1).toLowerCase(Locale.ROOT)) : null;
    }

    /** Registered extensions, lowercase and without the dot. */
    public static String[] supportedExtensions() {
        return BY_EXTENSION.keySet().toArray(new String[0]);
    }
}
