/*
 * Keeps one PanoramaHandle per source id and fills it asynchronously. The caller gets the handle
 * at once, and a worker thread reads the bytes, decodes them with the importer chosen by path
 * extension, and builds a GPU image and a small CPU image. The client main thread then uploads and
 * registers the texture and completes the handle. putIfAbsent on the shared cache makes concurrent
 * first requests share one handle and one load. The files map records disk-loaded keys so that
 * reloadAll repeats the same kind of load. Unloading removes the cache entry first, which also
 * makes an in-flight decode drop its result.
 */
package com.brivirix.modelloader.client.render.panorama;

import com.brivirix.modelloader.ModelLoader;
import com.brivirix.modelloader.api.image.HdrImage;
import com.brivirix.modelloader.api.image.ImageImporter;
import com.brivirix.modelloader.api.image.ImageLoadException;
import com.brivirix.modelloader.api.panorama.PanoramaHandle;
import com.brivirix.modelloader.api.panorama.PanoramaImage;
import com.brivirix.modelloader.api.panorama.PanoramaLoadOptions;
import com.brivirix.modelloader.loader.image.ImageImporters;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;

/**
 * 全景天空单例。
 *
 * <p><b>异步加载流程：</b>
 * <pre>
 *   getOrLoad ──► 后台线程 读字节 + 解码 + 降采样 ──► 主线程 上传 GPU ──► handle.complete()
 * </pre>
 * 可调用 {@link #getOrLoad(ResourceLocation, PanoramaLoadOptions)} 读资源包资源，
 * 也可调用 {@link #getOrLoadFile(ResourceLocation, Path, PanoramaLoadOptions)} 直接读外部文件。</p>
 */
public final class PanoramaManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final PanoramaManager INSTANCE = new PanoramaManager();

    /** 缓存：source → handle。 */
    private final Map<ResourceLocation, PanoramaHandle> cache = new ConcurrentHashMap<>();

    /** Keys loaded by getOrLoadFile → their file, so reloadAll reads them from disk again. */
    private final Map<ResourceLocation, Path> files = new ConcurrentHashMap<>();

    /** 解码线程池：IO + 解码，不碰 GPU。 */
    private final AtomicInteger threadId = new AtomicInteger();
    /**
     * Pool size is half the processor count, clamped to 1..2: 8 cores give 2 threads, and 1 core
     * gives 1. Threads are daemons, so the pool does not keep the JVM alive, and they run one step
     * below normal priority.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(
            Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() / 2)),
            r -> {
                Thread t = new Thread(r, "ModelLoader-Panorama-" + threadId.incrementAndGet());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

    private PanoramaManager() {}

    public static PanoramaManager get() {
        return INSTANCE;
    }

    // ==================================================================
    //  加载入口
    // ==================================================================

    /** 资源包 / classpath 资源 → 默认选项。 */
    public PanoramaHandle getOrLoad(ResourceLocation location) {
        return getOrLoad(location, PanoramaLoadOptions.defaults());
    }

    /** 资源包资源 + 显式选项。重复调用返回缓存句柄。 */
    public PanoramaHandle getOrLoad(ResourceLocation location, PanoramaLoadOptions options) {
        // This fast path avoids building a handle. A race between this check and insertion is
        // settled by putIfAbsent below.
        PanoramaHandle existing = cache.get(location);
        if (existing != null) return existing;

        PanoramaLoadOptions opts = options.copy();
        PanoramaHandle handle = new PanoramaHandle(location, textureIdFor(location), opts);
        // If another thread inserted first, its handle is returned and this one is dropped before
        // any work is submitted, so a cache entry is loaded once.
        PanoramaHandle prev = cache.putIfAbsent(location, handle);
        if (prev != null) return prev;

        // Submitted only after the handle is in the cache, because the main-thread step compares
        // cache.get(location) with this handle and skips the upload when they differ.
        submit(handle, () -> readResource(location));
        return handle;
    }

    /**
     * 直接读文件系统加载。
     * @param key 资源 id，仅用作句柄标识与缓存键
     */
    public PanoramaHandle getOrLoadFile(ResourceLocation key, Path file, PanoramaLoadOptions options) {
        // submit picks the importer from the path of handle.source(), not from file, so the key's
        // path extension decides how the bytes are decoded.
        PanoramaHandle existing = cache.get(key);
        if (existing != null) return existing;

        PanoramaHandle handle = new PanoramaHandle(key, textureIdFor(key), options.copy());
        PanoramaHandle prev = cache.putIfAbsent(key, handle);
        if (prev != null) return prev;

        // Recorded only after this call won putIfAbsent, so a losing concurrent call cannot
        // replace the winner's path.
        files.put(key, file);
        submit(handle, () -> Files.readAllBytes(file));
        return handle;
    }

    // ------------------------------------------------------------------

    /** 提交解码任务（后台线程），完成后转主线程上传并完成句柄。 */
    private void submit(PanoramaHandle handle, ByteSupplier bytes) {
        ResourceLocation location = handle.source();
        // Options are read back from the handle, so the settings stored in it drive decoding and
        // upload, not the caller's object.
        PanoramaLoadOptions opts = handle.loadOptions();

        worker.execute(() -> {
            try {
                ImageImporter importer = ImageImporters.forPath(location.m_135815_());
                // A missing importer fails the handle through the outer catch; the message lists
                // every registered extension.
                if (importer == null) {
                    throw new ImageLoadException("没有能处理该扩展名的导入器: " + location
                            + " (已注册: " + String.join(", ", ImageImporters.supportedExtensions()) + ")");
                }

                long t0 = System.nanoTime();

                // Bytes are read here on the worker, so resource or disk IO never blocks the
                // caller of getOrLoad.
                byte[] data = bytes.get();
                HdrImage full = importer.load(location, data);

                // GPU 用降采样图；CPU 端保留低分辨率采样图，按选项保留原始像素
                HdrImage forGpu = full.downscaleTo(opts.maxTextureSize());
                // The CPU image keeps a 2:1 shape with floors of 8x4. cpuSampleSize 64 gives
                // 64x32, while 5 or 0 gives 8x4.
                int lowW = Math.max(8, opts.cpuSampleSize());
                int lowH = Math.max(4, lowW / 2);
                HdrImage low = full.resize(lowW, lowH);
                // full.rgb is passed only when keepPixels is set; otherwise only the full
                // dimensions and the low-resolution image are kept.
                PanoramaImage cpu = new PanoramaImage(full.width, full.height,
                        opts.keepPixels() ? full.rgb : null, low);

                // Measures reading, decoding and both resizes, but not the later upload.
                long ms = (System.nanoTime() - t0) / 1_000_000L;
                LOGGER.info("[ModelLoader] 全景图解码完成 {} ({}x{}, {}ms)",
                        location, full.width, full.height, ms);

                // GL 上传必须在主线程
                Minecraft.m_91087_().execute(() -> {
                    // A handle unloaded while it decoded is already released and disposed, so
                    // nothing is uploaded for it.
                    if (cache.get(location) != handle) return;
                    // This task runs later on the main thread, outside the worker's try block, so
                    // upload errors need their own catch to fail the handle.
                    try {
                        PanoramaTexture tex = PanoramaTexture.upload(forGpu, opts);
                        // Registered under the derived id before complete, so the location already
                        // resolves once the handle exposes the texture.
                        Minecraft.m_91087_().m_91097_()
                                .m_118495_(handle.textureLocation(), tex);
                        handle.complete(tex, cpu);
                        LOGGER.info("[ModelLoader] 全景图已上传 {} → {} ({} KB VRAM)",
                                location, handle.textureLocation(), tex.vramBytes() / 1024L);
                    } catch (Throwable t) {
                        LOGGER.error("[ModelLoader] 全景图上传失败: " + location, t);
                        handle.fail(t);
                    }
                });
            } catch (Throwable t) {
                // Any read or decode failure, including a missing resource or importer, fails the
                // handle, and nothing is queued for the main thread.
                LOGGER.error("[ModelLoader] 全景图加载失败: " + location, t);
                handle.fail(t);
            }
        });
    }

    private static byte[] readResource(ResourceLocation location) throws Exception {
        // An empty lookup becomes an ImageLoadException, so a missing resource takes the same
        // failure path as a decode error.
        Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(location);
        if (res.isEmpty()) throw new ImageLoadException("找不到资源: " + location);
        try (InputStream in = res.get().m_215507_()) {
            return in.readAllBytes();
        }
    }

    // ==================================================================
    //  卸载
    // ==================================================================

    public void unload(ResourceLocation location) {
        // Removing the entry first makes a still-running decode skip its upload, since its
        // main-thread check then finds no entry or a different one.
        PanoramaHandle handle = cache.remove(location);
        if (handle == null) return;
        files.remove(location);
        // 在主线程从 TextureManager 释放纹理并销毁句柄
        Minecraft.m_91087_().execute(() -> {
            // Runs on the main thread after any upload task already queued; that task sees the
            // entry gone and returns without uploading.
            Minecraft.m_91087_().m_91097_().m_118513_(handle.textureLocation());
            handle.dispose();
        });
    }

    public void unloadAll() {
        // Loops over a snapshot array of the keys, so it handles exactly the keys present when the
        // call starts.
        for (ResourceLocation loc : cache.keySet().toArray(new ResourceLocation[0])) unload(loc);
    }

    /** 以原加载选项重新加载全部已缓存的全景图。 */
    public void reloadAll() {
        // The load options and files are captured before unloadAll empties the cache. Keys first
        // loaded from files are read from the same files again, the others as resource-pack
        // resources.
        Map<ResourceLocation, PanoramaLoadOptions> snapshot = new LinkedHashMap<>();
        cache.forEach((k, v) -> snapshot.put(k, v.loadOptions()));
        Map<ResourceLocation, Path> fromFiles = new LinkedHashMap<>(files);
        // Old handles are disposed, not refilled; the calls below create new handles, so holders
        // of old handles must fetch them again.
        unloadAll();
        snapshot.forEach((k, o) -> {
            // A key counts as file-based only if it was in files before unloadAll cleared that
            // map.
            if (fromFiles.containsKey(k)) getOrLoadFile(k, fromFiles.get(k), o);
            else getOrLoad(k, o);
        });
    }

    public boolean isCached(ResourceLocation location) {
        return cache.containsKey(location);
    }

    public int cachedCount() {
        return cache.size();
    }

    // ==================================================================
    //  辅助
    // ==================================================================

    private static ResourceLocation textureIdFor(ResourceLocation source) {
        // 路径归一：非 [a-z0-9_.-/] 字符替换为 '_'
        String raw = source.m_135827_() + "/" + source.m_135815_();
        // For example, mymod:Sky/Day 1.hdr becomes mymod/Sky/Day 1.hdr, is lowercased, and has its
        // space replaced, giving modelloader:panorama/mymod/sky/day_1.hdr.
        StringBuilder sb = new StringBuilder(raw.length() + 16);
        sb.append("panorama/");
        for (char c : raw.toLowerCase(Locale.ROOT).toCharArray()) {
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '.' || c == '-' || c == '/';
            sb.append(ok ? c : '_');
        }
        return ModelLoader.rl("modelloader", sb.toString());
    }

    @FunctionalInterface
    private interface ByteSupplier {
        /**
         * Lets the resource and file paths share submit, with checked IO errors landing in its
         * catch.
         */
        byte[] get() throws Exception;
    }
}
