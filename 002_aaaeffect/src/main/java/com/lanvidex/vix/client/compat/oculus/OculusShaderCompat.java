package com.lanvidex.vix.client.compat.oculus;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

/**
 * Reads Oculus (Iris) by reflection through its v0 API, so there is no compile-time dependency.
 */
public final class OculusShaderCompat {
    // Both stay null when the API is absent; resolved once, as the mod set does not change at run time.
    @Nullable
    private static final Object IRIS_API;
    @Nullable
    private static final Method IS_SHADER_PACK_IN_USE;

    static {
        Object api = null;
        Method method = null;
        try {
            Class<?> type = Class.forName(
                    "net.irisshaders.iris.api.v0.IrisApi",
                    false,
                    OculusShaderCompat.class.getClassLoader()
            );
            api = type.getMethod("getInstance").invoke(null);
            method = type.getMethod("isShaderPackInUse");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Oculus is not installed.
        }
        IRIS_API = api;
        IS_SHADER_PACK_IN_USE = method;
    }

    private OculusShaderCompat() {
    }

    /** True while Oculus renders with a shader pack; false when it is absent or the call fails. */
    public static boolean shouldUseShaderPackPipeline() {
        if (IS_SHADER_PACK_IN_USE == null) {
            return false;
        }
        try {
            return IS_SHADER_PACK_IN_USE.invoke(IRIS_API) instanceof Boolean inUse && inUse;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return false;
        }
    }
}
