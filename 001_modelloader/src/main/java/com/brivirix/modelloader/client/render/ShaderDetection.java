/*
 * Reports whether an Iris shader pack is enabled by calling Iris through reflection, caching the
 * answer and running a real query at most once per 50 ms. Both isShadersActive and poll go through
 * refresh, which stores the result in shared static state and bumps stateVersion on the first
 * query and on every change. Later changes, and every forceInvalidate call, queue notifyListeners
 * with RenderSystem.recordRenderCall, so listeners run later on the render thread rather than on
 * the caller's thread. The reflection handles are looked up lazily on the first query and kept
 * once a path is found.
 */
package com.brivirix.modelloader.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shader (光影) 启用状态的<b>事件通知 + 版本号</b>工具。
 *
 * <ul>
 *   <li><b>节流</b>：{@link #isShadersActive()} / {@link #poll()} 距上次检测不足
 *   {@code CHECK_INTERVAL_MS} 时直接返回缓存值。</li>
 *   <li><b>事件驱动</b>：通过 {@link #onShaderStateChange(Runnable)} 订阅，状态变化时
 *   经 {@code RenderSystem.recordRenderCall()} 派发到渲染线程。</li>
 *   <li><b>版本号</b>：{@link #stateVersion()} 每次状态变化自增，消费方可缓存版本号判脏。</li>
 *   <li><b>强制失效</b>：{@link #forceInvalidate()} bump {@code stateVersion} 并强制触发监听器派发。</li>
 *   <li><b>无硬依赖</b>：通过反射访问 Iris API（v0 / legacy），避免编译期拉入可选依赖。</li>
 * </ul>
 */
public final class ShaderDetection {

    // 两次实际查询之间的最小间隔。
    private static final long CHECK_INTERVAL_MS = 50L;

    /** 缓存状态 —— 仅内部从 {@link #refresh(boolean)} 写入。 */
    private static volatile boolean active = false;

    /** 版本号，状态变化时自增。 */
    private static volatile int stateVersion = 0;

    /** 标记 active 是否已经初始化。 */
    private static boolean initialized = false;

    /**
     * Millisecond time of the last real query; only read and written inside synchronized refresh.
     */
    private static long lastCheckTime = 0L;

    /** 事件监听器，CopyOnWriteArrayList 方便迭代中删改。 */
    private static final List<Runnable> shaderChangeListeners = new CopyOnWriteArrayList<>();

    // ========== Iris API 反射句柄（resolve 一次后缓存） ==========

    // IrisApi.getInstance() 返回的实例。
    private static Object irisApiInstance;

    // API v0 路径：IrisApi.getInstance().getConfig().areShadersEnabled()。
    private static Method mGetConfig;
    private static Method mAreShadersEnabled;

    // Legacy 路径：Iris.getCurrentPack().isPresent()。
    private static Method mLegacyGetCurrentPack;
    private static Method mLegacyIsPresent;

    private ShaderDetection() {}

    // ---- Public API ----

    /** 返回 shader 是否启用（节流检测后的缓存值）。 */
    public static boolean isShadersActive() {
        // The cached value can lag a real change by up to the 50 ms throttle window.
        refresh(false);
        return active;
    }

    /** 版本号，状态变化时自增。返回值在多帧间可比较以判断是否需要跟进。 */
    public static int stateVersion() {
        // Read without locking; if the result differs from a version the caller saved, a change or
        // forced invalidation happened in between, and this still holds after the int wraps.
        return stateVersion;
    }

    /** 主动检测 Iris 当前 shader 启用状态（受同样的节流限制）。 */
    public static void poll() {
        refresh(true);
    }

    /** 强制失效：bump stateVersion 并强制触发监听器派发。 */
    public static synchronized void forceInvalidate() {
        // Bumps the version even though active is unchanged; listeners are queued for the render
        // thread, not run here.
        stateVersion++;
        RenderSystem.recordRenderCall(ShaderDetection::notifyListeners);
    }

    /** 节流轮询：仅当距离上次检测 >= CHECK_INTERVAL_MS 时才实际查询。 */
    private static synchronized void refresh(boolean force) {
        long now = System.currentTimeMillis();
        // The first call always queries; afterwards, for example, a call at 1030 ms after a query
        // at 1000 ms returns the cached value without querying.
        if (initialized && now - lastCheckTime < CHECK_INTERVAL_MS) {
            return;
        }
        // Set before querying, so a slow or failing query still counts toward the throttle.
        lastCheckTime = now;

        boolean newState = query();
        // The first query only seeds the cache and the version; no listeners fire, since there is
        // no earlier state to change from.
        if (!initialized) {
            initialized = true;
            active = newState;
            stateVersion++;
            return;
        }
        if (newState != active) {
            active = newState;
            stateVersion++;
            // 状态变化：通过渲染线程派发监听器。
            RenderSystem.recordRenderCall(ShaderDetection::notifyListeners);
        }
    }

    /** 注册着色器状态变化监听器。 */
    public static void onShaderStateChange(Runnable listener) {
        // Null listeners and ones already registered (by equals) are ignored, so a listener runs
        // once per dispatch.
        if (listener != null && !shaderChangeListeners.contains(listener)) {
            shaderChangeListeners.add(listener);
        }
    }

    /** 移除着色器状态变化监听器。 */
    public static void removeShaderStateChangeListener(Runnable listener) {
        shaderChangeListeners.remove(listener);
    }

    private static void notifyListeners() {
        // Iterates a snapshot of the copy-on-write list, so a listener may add or remove listeners
        // during dispatch; that change applies from the next dispatch.
        for (Runnable listener : shaderChangeListeners) {
            try {
                // Each listener is guarded separately so one failure does not stop the rest.
                listener.run();
            } catch (Throwable t) {
                System.err.println("[ShaderDetection] 监听器异常: " + t);
                t.printStackTrace();
            }
        }
    }

    // ---- 内部 query 实现 ----

    /** 执行一轮 Iris 状态查询，任一反射调用抛异常都返回 false（视为光影关闭）。 */
    private static boolean query() {
        resolveReflection();
        try {
            if (mAreShadersEnabled != null) {
                Object config = mGetConfig.invoke(irisApiInstance);
                Object r = mAreShadersEnabled.invoke(config);
                // A null or non-Boolean result counts as false.
                return r instanceof Boolean b && b;
            } else if (mLegacyGetCurrentPack != null) {
                Object optional = mLegacyGetCurrentPack.invoke(null);
                Object r = mLegacyIsPresent.invoke(optional);
                return r instanceof Boolean b && b;
            }
        } catch (Throwable ignored) {
            // 反射失败视为光影关闭。
        }
        return false;
    }

    private static void resolveReflection() {
        // If neither path resolved, lookup is retried on each real query, so at most once per
        // throttle window.
        if (mAreShadersEnabled != null || mLegacyGetCurrentPack != null) {
            return;
        }
        ClassLoader cl = ShaderDetection.class.getClassLoader();
        try {
            // The v0 handles are assigned only after every lookup succeeds, so a failure part-way
            // leaves them null and falls through to the legacy path.
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi", false, cl);
            Object instance = api.getMethod("getInstance").invoke(null);
            Method getConfig = instance.getClass().getMethod("getConfig");
            Object config = getConfig.invoke(instance);
            Method enabled = config.getClass().getMethod("areShadersEnabled");
            irisApiInstance = instance;
            mGetConfig = getConfig;
            mAreShadersEnabled = enabled;
            return;
        } catch (Throwable ignored) { }

        try {
            Class<?> iris = Class.forName("net.coderbot.iris.Iris", false, cl);
            Method getCurrentPack = iris.getMethod("getCurrentPack");
            Object optional = getCurrentPack.invoke(null);
            mLegacyGetCurrentPack = getCurrentPack;
            mLegacyIsPresent = optional.getClass().getMethod("isPresent");
        } catch (Throwable ignored) { }
    }
}
