// Stand-in for net.minecraft.client.Minecraft: the client singleton holding the level, player, renderers, texture and
// resource managers and the main render target, and the render thread's task queue. Resources are looked up in the
// resource-pack folders given to the launcher, in order, then on the classpath, at assets/<namespace>/<path>.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft implements Executor {

    /** ON_OSX */
    public static final boolean f_91002_ = false;
    /** Fixed frame timing: half-way between ticks, one tick per frame. */
    private static final float PARTIAL_TICK = 0.5F;
    private static final float TICK_DELTA = 1.0F;
    @Nullable
    private static Minecraft instance;

    /** levelRenderer */
    public final LevelRenderer f_91060_ = new LevelRenderer();
    /** gameRenderer */
    public final GameRenderer f_91063_;
    /** level */
    @Nullable
    public ClientLevel f_91073_;
    /** player */
    @Nullable
    public LocalPlayer f_91074_;
    private final ResourceManager resourceManager;
    private final TextureManager textureManager;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget;
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    private int runningTasks;

    /** Stand-in constructor for the launcher; call on the render thread. */
    public Minecraft(List<Path> resourcePacks, int width, int height) {
        instance = this;
        this.resourceManager = location -> find(resourcePacks, location);
        this.textureManager = new TextureManager(resourceManager);
        this.f_91063_ = new GameRenderer(resourceManager);
        this.mainRenderTarget = new TextureTarget(width, height, true, f_91002_);
    }

    private static Optional<Resource> find(List<Path> resourcePacks, ResourceLocation location) {
        String path = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        try {
            for (Path pack : resourcePacks) {
                Path file = pack.resolve(path);
                if (Files.isRegularFile(file)) return Optional.of(new Resource(file.toUri().toURL()));
            }
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
        URL url = Minecraft.class.getClassLoader().getResource(path);
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    /** getInstance: null before the launcher boots the client */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** renderBuffers */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    /** getFrameTime: partial tick */
    public float m_91296_() {
        return PARTIAL_TICK;
    }

    /** getDeltaFrameTime: ticks per frame */
    public float m_91297_() {
        return TICK_DELTA;
    }

    /** Runs now on the render thread outside a running task; otherwise queues for the render thread. */
    @Override
    public void execute(Runnable task) {
        if (RenderSystem.isOnRenderThread() && runningTasks == 0) {
            task.run();
        } else {
            pendingRunnables.add(task);
        }
    }

    /** pollTask: runs one queued task; false if none was queued. */
    public boolean m_7245_() {
        Runnable task = pendingRunnables.poll();
        if (task == null) return false;
        runningTasks++;
        try {
            task.run();
        } finally {
            runningTasks--;
        }
        return true;
    }
}
