/*
 * Renders instances of a two-part glTF model through the test client and inspects the recorded
 * draws: their model-view and projection matrices, vertices and count. The model is loaded once
 * before the tests and unloaded after them; render clears the recorded draws before each render
 * and copies them afterwards, and partA picks part a's draw by its first vertex's height. Tests
 * cover how position, rotation and scale compose, how anchors and fitTo move and scale the model,
 * the part filter, and the names, textures, material and size an instance reports.
 */
package com.brivirix.modelloader;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.api.ModelHandle;
import com.brivirix.modelloader.api.ModelLoaderAPI;
import com.brivirix.modelloader.client.render.ModelInstance;
import com.brivirix.modelloader.client.render.RenderContext;
import com.brivirix.modelloader.client.render.RenderOptions;
import com.brivirix.modelloader.client.texture.ModelTextureManager;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** Job 5: instances of inst.gltf (parts a and b, bounds x 1..3, y 2..4, z -1..1, animation spin). */
class ModelInstanceTest {

    static final ResourceLocation LOC = new ResourceLocation("mltest_a", "models/inst.gltf");
    static final Matrix4f PROJ = new Matrix4f().perspective(1.2f, 1.5f, 0.05f, 100f);
    /**
     * The camera sits at (1, 2, 3), which is subtracted from instance positions in the expected
     * matrices.
     */
    static final RenderContext CTX = new RenderContext(PROJ, null, 1, 2, 3, 0, 0);
    static ModelHandle handle;

    @BeforeAll
    static void load() {
        TestClient.boot();
        handle = TestClient.load(LOC);
    }

    @AfterAll
    static void unload() {
        ModelLoaderAPI.unload(LOC);
    }

    static List<Main.Draw> render(ModelInstance inst, PoseStack pose, RenderContext ctx) {
        Main.draws().clear();
        inst.render(pose, ctx);
        return List.copyOf(Main.draws());
    }

    /** Part a's draw (its first vertex is (1, 2, -1)). */
    static Main.Draw partA(List<Main.Draw> draws) {
        return draws.stream().filter(d -> d.vertices().get(0).y() == 2).findFirst().orElseThrow();
    }

    @Test
    void transformsComposeIntoTheDrawnModelView() {
        // The second setScale multiplies the first, giving the (2, 6, 2) scale expected below.
        ModelInstance inst = handle.newInstance().setPosition(10, 20, 30).setRotation(90, 0, 0).setScale(2).setScale(1, 3, 1);
        // ORIGIN adds no offset from the bounds, so the matrix holds only the pose and instance
        // transforms.
        inst.options().anchor(RenderOptions.Anchor.ORIGIN);
        PoseStack pose = new PoseStack();
        pose.m_85837_(0, 0, -5);
        Main.Draw d = partA(render(inst, pose, CTX));
        // Instance (10, 20, 30) minus camera (1, 2, 3) gives the (9, 18, 27) translation.
        Matrix4f expected = new Matrix4f().translate(0, 0, -5).translate(9, 18, 27)
                .rotateY((float) Math.toRadians(90)).scale(2, 6, 2);
        assertTrue(expected.equals(d.modelView(), 1e-4f), () -> d.modelView().toString());
        assertEquals(PROJ, d.projection());
    }

    static Stream<Arguments> anchors() {
        Consumer<RenderOptions> center = o -> o.anchor(RenderOptions.Anchor.CENTER);
        Consumer<RenderOptions> bottom = o -> o.anchor(RenderOptions.Anchor.BOTTOM_CENTER);
        Consumer<RenderOptions> autoWorld = o -> { };
        Consumer<RenderOptions> autoPose = RenderOptions::attached;
        Consumer<RenderOptions> fit = o -> o.centered().fitTo(1);
        // Bounds centre (2, 3, 0) and bottom centre (2, 2, 0) must land on the origin; with no
        // options (1, 1, 1) stays put; with centered and fitTo(1) the longest edge 2 scales by
        // 0.5, so (3, 3, 0), one unit from the centre, lands at (0.5, 0, 0).
        return Stream.of(Arguments.of(center, new Vector3f(2, 3, 0), new Vector3f()),
                Arguments.of(bottom, new Vector3f(2, 2, 0), new Vector3f()),
                Arguments.of(autoWorld, new Vector3f(1, 1, 1), new Vector3f(1, 1, 1)),
                Arguments.of(autoPose, new Vector3f(2, 3, 0), new Vector3f()),
                Arguments.of(fit, new Vector3f(3, 3, 0), new Vector3f(0.5f, 0, 0)));
    }

    /** The anchor point lands on the origin; fitTo scales the longest edge (2) to the size. */
    @ParameterizedTest
    @MethodSource("anchors")
    void anchorAndFit(Consumer<RenderOptions> opts, Vector3f point, Vector3f expected) {
        ModelInstance inst = handle.newInstance();
        opts.accept(inst.options());
        // Camera and instance at the origin: only the anchor and scale remain.
        RenderContext origin = new RenderContext(PROJ, null, 0, 0, 0, 0, 0);
        Vector3f got = partA(render(inst, new PoseStack(), origin)).modelView().transformPosition(point);
        assertTrue(expected.equals(got, 1e-5f), got::toString);
    }

    @Test
    void partFilterSelectsTheDrawnParts() {
        ModelInstance inst = handle.newInstance();
        // One draw per part with nothing filtered.
        assertEquals(2, render(inst, new PoseStack(), CTX).size());
        inst.filter().showOnly("a");
        assertEquals(List.of(2f), render(inst, new PoseStack(), CTX).stream().map(d -> d.vertices().get(0).y()).toList());
        // Part b's first vertex has y 4, so only its draw remains after this.
        inst.filter().exclude("a");
        assertEquals(List.of(4f), render(inst, new PoseStack(), CTX).stream().map(d -> d.vertices().get(0).y()).toList());
    }

    @Test
    void introspection() {
        ModelInstance inst = handle.newInstance();
        assertEquals(List.of("a", "b"), inst.getPartNames());
        assertEquals(List.of("spin"), inst.getAnimationNames());
        assertEquals(ModelTextureManager.WHITE_TEXTURE, inst.getTexture("b"));
        assertEquals(List.of(ModelTextureManager.WHITE_TEXTURE), inst.getTextures());
        assertEquals("mb", inst.getMaterial("b").name);
        // Each axis of the bounds spans 2 units, e.g. x from 1 to 3.
        assertEquals(new Vector3f(2, 2, 2), inst.getSize());
        assertEquals(2, handle.triangleCount());
        ResourceLocation override = new ResourceLocation("mltest_a", "x.png");
        // The override replaces the instance-wide texture, while getTexture("a") still reports the
        // part's own white texture.
        inst.options().texture(override);
        assertEquals(override, inst.getTexture());
        assertEquals(ModelTextureManager.WHITE_TEXTURE, inst.getTexture("a"));
    }
}
