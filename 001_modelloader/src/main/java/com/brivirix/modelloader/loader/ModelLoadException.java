package com.brivirix.modelloader.loader;

/**
 * A model file that is missing, malformed or unsupported. Unchecked, so loaders can throw it
 * from lambdas such as Optional.map.
 */
public final class ModelLoadException extends RuntimeException {

    public ModelLoadException(String message) {
        super(message);
    }

    public ModelLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
