/*
 * Drives node animation on instances of anim.gltf and checks the sampled node values. All
 * instances come from one shared handle, and node() reads the nodes of the baked source model
 * rather than a per-instance copy, so each check reads a node straight after the update or render
 * that moved it. A render advances a playing clip by the context's delta seconds, at most once per
 * frame between Main.runFrame calls, while update() advances it directly.
 */
package com.brivirix.modelloader.client.render;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.TestClient;
import com.brivirix.modelloader.api.ModelHandle;
import com.brivirix.modelloader.api.animation.AnimationController;
import com.brivirix.modelloader.api.animation.AnimationController.LoopMode;
import com.brivirix.modelloader.api.model.ModelNode;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 9: node animation. anim.gltf: node a (a triangle) and b, c, d; clips "move" (a.x LINEAR 0 to 4 over 2 s),
 *  "step" (b.y STEP 0 then 5 at 1 s), "spin" (c LINEAR 0 to 90 degrees about Y over 1 s) and "cubic" (d.x
 *  CUBICSPLINE 0 to 1 over 1 s, out-tangent 2 at the first key). */
class AnimationTest {

    static ModelHandle handle;

    @BeforeAll
    static void boot() {
        TestClient.boot();
        handle = TestClient.load(new ResourceLocation("mltest_b", "models/anim.gltf"));
    }

    static ModelNode node(String name) {
        // Throws NoSuchElementException when no node has the name.
        return handle.baked().source.allNodes.stream().filter(n -> n.name.equals(name)).findFirst().orElseThrow();
    }

    static float renderedX(ModelInstance inst, float deltaSeconds) {
        // Cleared so that draw 0 is this render's first draw, whose model-view m30 the tests read
        // as node a's x.
        Main.draws().clear();
        inst.render(new PoseStack(), new RenderContext(RetainedRenderTest.PROJ, null, 0, 0, 0, 0, deltaSeconds));
        return Main.draws().get(0).modelView().m30();
    }

    @Test
    void renderAdvancesThePlayingClipBeforeDrawing() {
        ModelInstance inst = handle.newInstance();
        assertTrue(inst.getAnimation().play("move"));
        // 0.5 s into a 2 s ramp from 0 to 4 gives 4 × 0.25 = 1.
        assertEquals(1f, renderedX(inst, 0.5f), 1e-5f);
    }

    @Test
    void twoRendersInOneFrameAdvanceOnce() {
        ModelInstance twice = handle.newInstance();
        ModelInstance once = handle.newInstance();
        twice.getAnimation().play("move");
        once.getAnimation().play("move");
        float twiceX = 0, onceX = 0;
        // Each frame renders twice two times and once one time, 0.25 s each; if the second render
        // advanced again, twice would reach 1.5 s and x 3.
        for (int frame = 0; frame < 3; frame++) {
            Main.runFrame();
            renderedX(twice, 0.25f);
            twiceX = renderedX(twice, 0.25f);
            onceX = renderedX(once, 0.25f);
        }
        // Three frames of 0.25 s make 0.75 s, and 4 × 0.75 / 2 = 1.5.
        assertEquals(1.5f, onceX, 1e-5f);
        assertEquals(onceX, twiceX, 1e-5f);
    }

    /** Plays "move" on the controller, advances it by each step and returns node a's x. */
    static float moveX(AnimationController ac, float... steps) {
        ac.play("move");
        for (float s : steps) ac.update(s);
        return node("a").translation.x;
    }

    static AnimationController controller(LoopMode mode, boolean reverse, float speed) {
        return handle.newInstance().getAnimation().loop(mode).reverse(reverse).speed(speed);
    }

    @Test
    void loopModesSpeedReverseAndSeek() {
        AnimationController once = controller(LoopMode.ONCE, false, 1);
        // ONCE clamps 2.5 s at the 2 s end, value 4, and stops; reversed it starts at the end and
        // clamps at time 0.
        assertEquals(4f, moveX(once, 2.5f), 1e-5f);
        assertFalse(once.isPlaying());
        assertEquals(0f, moveX(controller(LoopMode.ONCE, true, 1), 2.5f), 1e-5f);
        // LOOP wraps 2.5 s to 0.5 s, x 1; reversed, 0.5 s back from the end is 1.5 s, x 3; speed 2
        // turns 0.5 s into 1 s, x 2.
        assertEquals(1f, moveX(controller(LoopMode.LOOP, false, 1), 2.5f), 1e-5f);
        assertEquals(3f, moveX(controller(LoopMode.LOOP, true, 1), 0.5f), 1e-5f);
        assertEquals(2f, moveX(controller(LoopMode.LOOP, false, 2), 0.5f), 1e-5f);
        // PING_PONG reaches 2 s and runs back 0.5 s to 1.5 s, x 3; one more second back lands at
        // 0.5 s, x 1.
        assertEquals(3f, moveX(controller(LoopMode.PING_PONG, false, 1), 2.5f), 1e-5f);
        assertEquals(1f, moveX(controller(LoopMode.PING_PONG, false, 1), 2.5f, 1f), 1e-5f);
        // HOLD_FIRST ends on the key it started from and stops: 0 forward, 4 reversed, since a
        // reversed clip starts at its end.
        AnimationController hold = controller(LoopMode.HOLD_FIRST, false, 1);
        assertEquals(0f, moveX(hold, 2.5f), 1e-5f);
        assertFalse(hold.isPlaying());
        assertEquals(4f, moveX(controller(LoopMode.HOLD_FIRST, true, 1), 2.5f), 1e-5f);

        AnimationController seek = controller(LoopMode.LOOP, false, 1);
        moveX(seek);
        // update(0) applies the seeked time without moving it: 0.25 of 2 s is 0.5 s, x 1.
        seek.seekNormalized(0.25f);
        seek.update(0);
        assertEquals(1f, node("a").translation.x, 1e-5f);
        // 1.5 lands on the end value 4 rather than wrapping to half the clip, which would give 2.
        seek.seekNormalized(1.5f);
        seek.update(0);
        assertEquals(4f, node("a").translation.x, 1e-5f);
    }

    @Test
    void playAllSamplesStepLinearAndCubicSplineKeys() {
        AnimationController ac = handle.newInstance().getAnimation();
        // An unknown clip returns false; playAll returns how many clips it started.
        assertFalse(ac.play("missing"));
        assertEquals(4, ac.playAll());
        ac.update(0.5f);
        assertEquals(1f, node("a").translation.x, 1e-5f);
        // STEP holds the first key 0 until the key at 1 s.
        assertEquals(0f, node("b").translation.y, 1e-5f);
        // Hermite at half the interval weights the keys 0.5 each and the tangents 0.125 and
        // -0.125: 0.125 × 2 × 1 s + 0.5 × 1 = 0.75, the second key's in-tangent adding nothing.
        assertEquals(0.75f, node("d").translation.x, 1e-5f);
        assertTrue(node("c").rotation.equals(new Quaternionf().rotateY((float) Math.toRadians(45)), 1e-5f));
        // Total 1.25 s, past the 1 s end of step, spin and cubic, which show their last keys.
        ac.update(0.75f);
        assertEquals(5f, node("b").translation.y, 1e-5f);
        assertEquals(1f, node("d").translation.x, 1e-5f);
        assertTrue(node("c").rotation.equals(new Quaternionf().rotateY((float) Math.toRadians(90)), 1e-5f));
    }
}
