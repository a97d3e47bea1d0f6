/*
 * Checks model collision for instances of a glTF model placed at (X, Y, Z), comparing each
 * collider's boxes against expected ones relative to the instance. Each test gets instances from
 * inst, which also records them in made, and every test's instances are disposed and cleared
 * afterwards. Shape rebuilds are driven by Main.runFrame, while builds on the collision executor
 * are controlled by blocking it behind a latch (holdWorker) and waiting on it (drainWorker).
 * Further tests cover hiding collider parts from rendering, clearing sources on level unload,
 * debug line drawing, and the manager's per-level shape lists and ray clips.
 */
package com.brivirix.modelloader;

import static com.brivirix.modelloader.api.collision.CollisionMode.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.brivirix.modelloader.api.ModelLoaderAPI;
import com.brivirix.modelloader.api.collision.CollisionMode;
import com.brivirix.modelloader.api.collision.CollisionSource;
import com.brivirix.modelloader.client.collision.ModelCollider;
import com.brivirix.modelloader.client.render.ModelInstance;
import com.brivirix.modelloader.collision.ModelCollisionManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Job 10: model collision on shapes.gltf — a closed unit cube "Cube" (0..1 on each axis) and an open unit square
 * "Plane" lying flat one block below it (node translation y -1). Boxes are given relative to the instance.
 */
class CollisionTest {

    static final ResourceLocation MODEL = new ResourceLocation("mltest_c", "models/shapes.gltf");
    /**
     * World point each instance from inst is placed at; assertBoxes subtracts it so the
     * expectations stay relative.
     */
    static final double X = 40, Y = 80, Z = -24;
    /**
     * The cube's box as min x, y, z then max x, y, z, matching the order assertBoxes produces.
     */
    static final double[] CUBE = {0, 0, 0, 1, 1, 1};
    final List<ModelInstance> made = new ArrayList<>();

    @BeforeAll
    static void load() {
        // The client must be booted before the model can load; the load must report ready or every
        // test here would be meaningless.
        TestClient.boot();
        assertTrue(TestClient.load(MODEL).isReady());
    }

    @AfterEach
    void dispose() {
        made.forEach(ModelInstance::dispose);
        made.clear();
    }

    @AfterAll
    static void unload() {
        ModelLoaderAPI.unload(MODEL);
    }

    ModelInstance inst(CollisionMode mode) {
        ModelInstance i = ModelLoaderAPI.instance(MODEL);
        made.add(i);
        i.setPosition(X, Y, Z);
        // A precision of 0.5 is what the FAST and PRECISE expectations assume, e.g. FAST's slab
        // from -1.25 to -0.75 is 0.5 thick around the square at y -1.
        i.collision().mode(mode).precision(0.5f);
        return i;
    }

    /** The shape's boxes relative to (x, y, z), lowest first. */
    static void assertBoxes(double[][] expected, ModelCollider c, double x, double y, double z) {
        List<double[]> boxes = new ArrayList<>();
        // Each box is shifted by the given point, so the same expected arrays work after the
        // instance moves.
        c.shape().forEachBox((x0, y0, z0, x1, y1, z1) -> boxes.add(new double[] {x0 - x, y0 - y, z0 - z, x1 - x, y1 - y, z1 - z}));
        // Sorting by min y puts the plane's box (y -1 or lower) before the cube's (y 0); List.sort
        // is stable, so boxes with equal min y keep the shape's order.
        boxes.sort(Comparator.comparingDouble(b -> b[1]));
        // The count is checked first so a missing or extra box fails even when the leading boxes
        // match.
        assertEquals(expected.length, boxes.size());
        for (int i = 0; i < expected.length; i++) assertArrayEquals(expected[i], boxes.get(i), 1e-5);
    }

    static double[] grow(double[] b, double m) {
        // Widens every side by m, e.g. CUBE grown by 0.125 becomes -0.125..1.125 on each axis.
        return new double[] {b[0] - m, b[1] - m, b[2] - m, b[3] + m, b[4] + m, b[5] + m};
    }

    static Stream<Arguments> shapes() {
        // Each case pairs a mode with the square's expected box before any margin; the cube's box
        // is CUBE in all three modes.
        return Stream.of(
                arguments(BOUNDS, new double[] {0, -1, 0, 1, -1, 1}),          // the square's flat bounds
                arguments(FAST, new double[] {0, -1.25, 0, 1, -0.75, 1}),      // one cell layer centred on it
                arguments(PRECISE, new double[] {0, -1, 0, 1, -0.5, 1}));      // cells of one grid over both parts
    }

    @ParameterizedTest
    @MethodSource("shapes")
    void enableCollisionBuildsTheModesBoxes(CollisionMode mode, double[] plane) {
        ModelInstance i = inst(mode);
        // The margin is set before enableCollision so the first build already uses it.
        i.collision().options().margin = 0.125f;
        i.enableCollision();
        assertTrue(i.collision().isActive());
        assertTrue(ModelCollisionManager.sources().contains(i.collision()));
        // With the 0.125 margin the BOUNDS square becomes 0..1 widened to -0.125..1.125 in x and z
        // and -1.125..-0.875 in y.
        assertBoxes(new double[][] {grow(plane, 0.125), grow(CUBE, 0.125)}, i.collision(), X, Y, Z);
    }

    /** Queues a task that holds the collision worker until the returned gate opens. */
    static CountDownLatch holdWorker() {
        CountDownLatch gate = new CountDownLatch(1);
        ModelCollisionManager.executor().execute(() -> {
            try {
                // An interrupt ends the hold early and is swallowed.
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        return gate;
    }

    static void drainWorker() throws Exception {
        // Waits for an empty task queued after the earlier work; after 10 seconds get throws
        // TimeoutException and the test fails.
        ModelCollisionManager.executor().submit(() -> {}).get(10, TimeUnit.SECONDS);
    }

    @Test
    void preciseAboveTheThresholdBuildsOnTheWorkerAndDropsStaleResults() throws Exception {
        ModelInstance i = inst(PRECISE);
        // A threshold of 0 sends this precise build to the executor regardless of triangle count.
        i.collision().options().asyncTriangleThreshold = 0;
        // The gate is queued before enableCollision so the build lands behind it and cannot finish
        // yet.
        CountDownLatch gate = holdWorker();
        i.enableCollision();
        assertTrue(i.collision().shape().isEmpty());   // queued behind the gate
        i.setPosition(X + 3, Y, Z);
        Main.runFrame();                                // moved while the first build is in flight
        gate.countDown();
        drainWorker();
        assertTrue(i.collision().shape().isEmpty());   // the first build is stale and dropped
        Main.runFrame();
        drainWorker();
        // The second frame queues a build for the moved position, so the boxes now sit relative to
        // X + 3.
        assertBoxes(new double[][] {{0, -1, 0, 1, -0.5, 1}, CUBE}, i.collision(), X + 3, Y, Z);
    }

    @Test
    void aShapeBuiltOrClearedWhileAPreciseBuildIsInFlightStays() throws Exception {
        // Two instances, so one can change mode and the other be disabled while both precise
        // builds wait.
        ModelInstance i = inst(PRECISE), j = inst(PRECISE);
        i.collision().options().asyncTriangleThreshold = 0;
        j.collision().options().asyncTriangleThreshold = 0;
        CountDownLatch gate = holdWorker();
        i.enableCollision();
        j.enableCollision();
        i.collision().mode(FAST);
        Main.runFrame();                                // built on this thread while i's precise build waits
        j.disableCollision();
        gate.countDown();
        drainWorker();
        // i keeps FAST's slab from -1.25 to -0.75 instead of the precise result that finished
        // after it.
        assertBoxes(new double[][] {{0, -1.25, 0, 1, -0.75, 1}, CUBE}, i.collision(), X, Y, Z);
        assertTrue(j.collision().shape().isEmpty());
    }

    static List<Integer> drawnVertexCounts(ModelInstance i) {
        // Clears recorded draws first so only this render's draws are counted.
        Main.draws().clear();
        i.render(new PoseStack());
        // Sorting makes the comparison independent of draw order.
        return Main.draws().stream().map(Main.Draw::vertexCount).sorted().toList();
    }

    @Test
    void groupCollisionHidesItsPartFromRendering() {
        ModelInstance i = inst(BOUNDS);
        // Set before enableCollision("Cube") so the collider's part is hidden as it is built.
        i.collision().options().hideColliderParts = true;
        i.enableCollision("Cube");
        assertBoxes(new double[][] {CUBE}, i.collision(), X, Y, Z);
        assertTrue(i.isRenderSuppressed("Cube"));
        assertFalse(i.isRenderSuppressed("Plane"));
        // 6 vertices are the square's two triangles; the cube alone would add 36, six faces of two
        // triangles of three vertices each.
        assertEquals(List.of(6), drawnVertexCounts(i));      // the square only
        i.disableCollision();
        assertEquals(List.of(6, 36), drawnVertexCounts(i));
    }

    @Test
    void tickUpdatesTheShapeAfterAMoveOrTurn() {
        ModelInstance i = inst(BOUNDS);
        i.enableCollision("Cube");
        i.setPosition(X, Y + 2, Z);
        // Moving alone does not rebuild: the shape stays at the old Y until the next frame.
        assertBoxes(new double[][] {CUBE}, i.collision(), X, Y, Z);   // waits for the tick
        Main.runFrame();
        assertBoxes(new double[][] {CUBE}, i.collision(), X, Y + 2, Z);
        i.setYaw(90);
        Main.runFrame();
        // Turning 90 degrees maps the cube's 0..1 in x and z to 0..1 in x and -1..0 in z.
        assertBoxes(new double[][] {{0, 0, -1, 1, 1, 0}}, i.collision(), X, Y + 2, Z);
    }

    @Test
    void levelUnloadDropsEverySource() {
        ModelInstance i = inst(BOUNDS);
        i.enableCollision();
        // Copied because unloadLevel empties the manager and the sources must be restored
        // afterwards.
        List<CollisionSource> before = List.copyOf(ModelCollisionManager.sources());
        Minecraft mc = Minecraft.m_91087_();
        Main.unloadLevel();
        try {
            assertTrue(ModelCollisionManager.isEmpty());
        } finally {
            // Restores the client's level and player and re-registers every earlier source except
            // i's, so later tests start from the usual state.
            mc.f_91073_ = new ClientLevel(Level.f_46428_, 15, 0);
            mc.f_91074_ = new LocalPlayer();
            before.stream().filter(s -> s != i.collision()).forEach(ModelCollisionManager::register);
        }
    }

    static List<Integer> lineDraws() {
        // Only draws with the "lines" render type in LINES mode count, so model geometry drawn in
        // the same frame is ignored.
        return Main.draws().stream().filter(d -> "lines".equals(d.renderType()) && d.mode() == VertexFormat.Mode.LINES)
                .map(Main.Draw::vertexCount).toList();
    }

    @Test
    void debugRenderDrawsTwelveEdgesPerBox() {
        ModelInstance i = inst(FAST);
        i.enableCollision();
        i.collision().debugRender(true);
        Main.runFrame();
        // FAST gives two boxes; twelve edges of two vertices each is 24 per box, drawn together as
        // one draw of 48.
        assertEquals(List.of(2 * 24), lineDraws());
        i.collision().debugRender(false);
        Main.runFrame();
        // Turning debug rendering off leaves no line draws at all in the next frame.
        assertEquals(List.of(), lineDraws());
    }

    @Test
    void managerFiltersByLevelAndActivityAndClipsTheNearestHit() {
        Level here = Minecraft.m_91087_().f_91073_;
        Level there = new ClientLevel(Level.f_46429_, 15, 0);
        ModelInstance i = inst(FAST);
        i.enableCollision();
        ModelInstance j = inst(FAST);
        j.setPosition(X, Y + 3, Z);
        // j's source is attached to the second level, so it must not appear in queries for the
        // current one.
        j.enableCollision().collision().attach(there);
        // The area spans y from Y - 2 to Y + 5, enough to hold i's slab at Y - 1.25 and j's cube
        // up to Y + 4.
        AABB area = new AABB(X - 1, Y - 2, Z - 1, X + 2, Y + 5, Z + 2);
        VoxelShape marker = Shapes.m_83064_(new AABB(0, 0, 0, 1, 1, 1));
        List<VoxelShape> base = List.of(marker);
        List<VoxelShape> inHere = ModelCollisionManager.appendShapes(here, null, area, base);
        assertEquals(3, inHere.size());                  // the marker and i's two boxes
        // Model shapes are appended after the base list's entries.
        assertSame(marker, inHere.get(0));
        // Five entries here: the marker and four FAST boxes, two per instance.
        assertEquals(5, ModelCollisionManager.appendShapes(there, null, area, base).size());

        // A vertical ray through the middle of both parts, 9 blocks above and below the instance.
        Vec3 top = new Vec3(X + .5, Y + 9, Z + .5), bottom = new Vec3(X + .5, Y - 9, Z + .5);
        // Going down, the nearest hit is the cube's top at Y + 1, not the slab below it.
        assertEquals(Y + 1, ModelCollisionManager.clip(here, top, bottom).f_82480_, 1e-6);      // cube top
        // Going up, the first hit is the underside of FAST's slab at Y - 1.25.
        assertEquals(Y - 1.25, ModelCollisionManager.clip(here, bottom, top).f_82480_, 1e-6);  // slab underside
        // In the other level, j's cube top at Y + 3 + 1 is the first surface the downward ray
        // reaches.
        assertEquals(Y + 4, ModelCollisionManager.clip(there, top, bottom).f_82480_, 1e-6);    // j's cube top

        i.disableCollision();
        // With no active source in this level, the base list comes back as the same object.
        assertSame(base, ModelCollisionManager.appendShapes(here, null, area, base));
    }
}
