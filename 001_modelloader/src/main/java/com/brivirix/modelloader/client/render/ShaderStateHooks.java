/*
 * Hooks GLTFPBRBinder's callback into ShaderDetection so it runs on detected shader state changes.
 */
package com.brivirix.modelloader.client.render;

import com.brivirix.modelloader.client.pbr.GLTFPBRBinder;

/**
 * shader 状态订阅入口。
 *
 * <p>重复调用 {@link #install()} 只会注册一次。
 */
public final class ShaderStateHooks {

    private static boolean installed = false;

    /** 注册 ShaderDetection 监听器，在光影状态变化时通知 GLTFPBRBinder。 */
    public static void install() {
        if (installed) return;
        synchronized (ShaderStateHooks.class) {
            // Rechecked under the lock so racing callers register only once.
            if (installed) return;
            installed = true;
            ShaderDetection.onShaderStateChange(GLTFPBRBinder::onShaderStateChanged);
        }
    }

}
