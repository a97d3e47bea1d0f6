// Stand-in for net.minecraft.client.main.Main: the launcher. Boots the client in a hidden GLFW window (OpenGL 3.3
// core), loads the mods found on the classpath as Forge does, runs frames of a world with a level and a player, and
// records every draw the stand-in host is asked to make (the draws are recorded, not rasterised).
package net.minecraft.client.main;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

public final class Main {

    /** One recorded vertex. */
    public record Vertex(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                         int overlay, int light, float nx, float ny, float nz) {
    }

    /** One recorded draw. renderType: the RenderType whose setup is active (or the batch's type for a buffer-source
     *  batch), null if none; texture: unit-0 location, null if none set; textureId: unit-0 GL id. */
    public record Draw(String renderType, VertexFormat.Mode mode, String format, int vertexCount,
                       Matrix4f modelView, Matrix4f projection, String shader, ResourceLocation texture, int textureId,
                       float[] color, boolean blend, boolean cull, boolean depthTest, List<Vertex> vertices) {
    }

    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    private static final long FRAME_NANOS = 1_000_000_000L / 60;
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final byte[] MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod".getBytes(StandardCharsets.US_ASCII);
    private static final List<Draw> DRAWS = new ArrayList<>();
    private static final List<String> MODS = new ArrayList<>();
    private static final Map<String, PlayerRenderer> SKINS = new LinkedHashMap<>();
    @Nullable
    private static Minecraft minecraft;
    private static long window;
    @Nullable
    private static String activeRenderType;
    @Nullable
    private static ResourceLocation shaderTexture0;

    private Main() {
    }

    /** --frames N (default 1), --resources DIR (repeatable). */
    public static void main(String[] args) {
        int frames = 1;
        List<Path> packs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--frames" -> frames = Integer.parseInt(args[++i]);
                case "--resources" -> packs.add(Path.of(args[++i]));
                default -> throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }
        boot(packs);
        // Frames are paced at the game's 60 per second, so the worker threads' loads land while the frames run.
        long next = System.nanoTime();
        for (int i = 0; i < frames; i++) {
            runFrame();
            next += FRAME_NANOS;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        List<Draw> last = List.copyOf(DRAWS);
        unloadLevel();
        System.out.println("Mods loaded: " + MODS);
        System.out.println("Frames run: " + frames);
        System.out.println("Draws in the last frame: " + last.size());
        for (Draw d : last) {
            System.out.printf(Locale.ROOT, "  %s %s %s x%d shader=%s texture=%s (#%d) color=%s blend=%s cull=%s depthTest=%s%n",
                    d.renderType(), d.mode(), d.format(), d.vertexCount(), d.shader(), d.texture(), d.textureId(),
                    Arrays.toString(d.color()), d.blend(), d.cull(), d.depthTest());
        }
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
        System.exit(0);
    }

    /** Boots the client once; the first caller's thread becomes the render thread. Later calls return the client. */
    public static synchronized Minecraft boot(List<Path> resourcePacks) {
        if (minecraft != null) return minecraft;
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("Unable to initialize GLFW");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Minecraft 1.20.1", MemoryUtil.NULL, MemoryUtil.NULL);
        if (window == MemoryUtil.NULL) throw new IllegalStateException("Failed to create the GLFW window");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        RenderSystem.initRenderThread();
        Minecraft mc = new Minecraft(List.copyOf(resourcePacks), WIDTH, HEIGHT);
        minecraft = mc;
        SKINS.put("default", new PlayerRenderer());
        SKINS.put("slim", new PlayerRenderer());
        loadMods();
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());
        FMLJavaModLoadingContext.get().getModEventBus().post(new EntityRenderersEvent.AddLayers(SKINS));
        mc.f_91073_ = new ClientLevel(Level.f_46428_, 15, 0);
        mc.f_91074_ = new LocalPlayer();
        drain();
        return mc;
    }

    /** Finds the classpath entries holding META-INF/mods.toml; constructs their @Mod classes, then registers their
     *  client @Mod.EventBusSubscriber classes on the bus each names. */
    private static void loadMods() {
        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        try {
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                Path path = Path.of(entry);
                if (Files.isDirectory(path)) {
                    scan(path, mods, subscribers);
                } else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                    try (FileSystem jar = FileSystems.newFileSystem(path)) {
                        scan(jar.getPath("/"), mods, subscribers);
                    }
                }
            }
            for (Class<?> mod : mods) mod.getDeclaredConstructor().newInstance();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            throw new IllegalStateException("Failed to construct mod", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod", e);
        }
        for (Class<?> c : subscribers) c.getAnnotation(Mod.EventBusSubscriber.class).bus().bus().get().register(c);
    }

    private static void scan(Path root, List<Class<?>> mods, List<Class<?>> subscribers) throws IOException {
        Path toml = root.resolve("META-INF/mods.toml");
        if (!Files.isRegularFile(toml)) return;
        // Only the [[mods]] tables declare mods; [[dependencies.<id>]] name the mods they depend on.
        String table = "";
        for (String line : Files.readAllLines(toml)) {
            String t = line.strip();
            if (t.startsWith("[")) table = t;
            Matcher m = MOD_ID.matcher(t);
            if (table.equals("[[mods]]") && m.matches()) MODS.add(m.group(1));
        }
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(f -> f.toString().endsWith(".class")).sorted().toList();
        }
        for (Path f : classes) {
            if (!contains(Files.readAllBytes(f), MOD_ANNOTATION)) continue;
            String file = root.relativize(f).toString();
            String name = file.substring(0, file.length() - ".class".length()).replace(f.getFileSystem().getSeparator(), ".");
            Class<?> c;
            try {
                c = Class.forName(name, false, Main.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (c.isAnnotationPresent(Mod.class)) mods.add(c);
            Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (s != null && Arrays.asList(s.value()).contains(Dist.CLIENT)) subscribers.add(c);
        }
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    /** One frame: ClientTickEvent START, RenderTickEvent START, the level's tick, the level render stages with the
     *  player's render between them, RenderTickEvent END, ClientTickEvent END, then the render-thread queue. draws()
     *  is cleared at the start. */
    public static void runFrame() {
        Minecraft mc = booted();
        drain();
        DRAWS.clear();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        ClientLevel level = mc.f_91073_;
        LocalPlayer player = mc.f_91074_;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, mc.m_91296_()));
        if (level != null && player != null) {
            level.m_104637_(level.m_46467_() + 1);
            renderLevel(mc, level, player);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, mc.m_91296_()));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        drain();
    }

    private static void renderLevel(Minecraft mc, ClientLevel level, LocalPlayer player) {
        float partialTick = mc.m_91296_();
        RenderTarget main = mc.m_91385_();
        main.m_83954_(Minecraft.f_91002_);
        main.m_83947_(true);
        Camera camera = mc.f_91063_.m_109153_();
        camera.m_90575_(level, player, false, false, partialTick);
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70.0), (float) main.f_83915_ / main.f_83916_,
                0.05F, 1000.0F);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
        // Camera rotation only, as the game applies it: pitch 0 and yaw 0 (+180), looking south.
        PoseStack poseStack = new PoseStack();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        Frustum frustum = new Frustum(poseStack.m_85850_().m_252922_(), projection);
        Vec3 cam = camera.m_90583_();
        frustum.m_113002_(cam.f_82479_, cam.f_82480_, cam.f_82481_);
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack,
                projection, partialTick, camera, frustum));
        // The entity pass: the local player through the "default" skin's renderer, as third-person view does.
        SKINS.get("default").m_7392_(player, 0.0F, partialTick, poseStack, mc.m_91269_().m_110104_(),
                LevelRenderer.m_109541_(level, BlockPos.m_274561_(player.m_20185_(), player.m_20186_(), player.m_20189_())));
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                poseStack, projection, partialTick, camera, frustum));
    }

    /** Posts LevelEvent.Unload; after it the client has no level and no player. */
    public static void unloadLevel() {
        Minecraft mc = booted();
        if (mc.f_91073_ == null) return;
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(mc.f_91073_));
        mc.f_91073_ = null;
        mc.f_91074_ = null;
    }

    /** The draws recorded since the current (or last) frame began; a live list that tests may clear. */
    public static List<Draw> draws() {
        return DRAWS;
    }

    /** The mod ids read from the mods.toml files found. */
    public static List<String> loadedMods() {
        return Collections.unmodifiableList(MODS);
    }

    private static Minecraft booted() {
        if (minecraft == null) throw new IllegalStateException("The client has not been booted");
        RenderSystem.assertOnRenderThread();
        return minecraft;
    }

    /** Runs RenderSystem's queued calls and the client's queued tasks until both are empty. */
    private static void drain() {
        boolean ran;
        do {
            RenderSystem.replayQueue();
            ran = false;
            while (minecraft.m_7245_()) ran = true;
        } while (ran);
    }

    /** Stand-in hook (RenderType setup and clear): the type whose state is set up, or null. */
    public static void renderTypeState(@Nullable RenderType type) {
        activeRenderType = type == null ? null : type.toString();
    }

    /** Stand-in hook (RenderSystem.setShaderTexture): the location bound to a unit. */
    public static void shaderTexture(int unit, ResourceLocation location) {
        if (unit == 0) shaderTexture0 = location;
    }

    /** Stand-in hook (VertexBuffer, BufferUploader): records one draw with RenderSystem's texture and colour and the
     *  GL blend, cull and depth-test state. */
    public static void recordDraw(VertexFormat.Mode mode, VertexFormat format, List<Vertex> vertices, Matrix4f modelView,
                                  Matrix4f projection, @Nullable ShaderInstance shader) {
        DRAWS.add(new Draw(activeRenderType, mode, format.toString(), vertices.size(), new Matrix4f(modelView),
                new Matrix4f(projection), shader == null ? null : shader.m_173365_(), shaderTexture0,
                RenderSystem.getShaderTexture(0), RenderSystem.getShaderColor().clone(), GL11.glIsEnabled(GL11.GL_BLEND),
                GL11.glIsEnabled(GL11.GL_CULL_FACE), GL11.glIsEnabled(GL11.GL_DEPTH_TEST), vertices));
    }
}
