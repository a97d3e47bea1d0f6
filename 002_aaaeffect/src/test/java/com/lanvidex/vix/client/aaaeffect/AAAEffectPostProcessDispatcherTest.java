/*
 * Drives AAAEffectPostProcessDispatcher through begin, draw and end around a draw of three
 * emitters, two of the routed flame effect and one of smoke. It checks which emitters reach the
 * processor, what the isolated and scene targets hold, and when the original draw runs. Effects
 * and their manager are set up once, and each test plays fresh emitters on a cleared scene. reset
 * removes the route, the shader pack flag and the dispatcher's capture state so no test leaks into
 * the next.
 */
package com.lanvidex.vix.client.aaaeffect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lwjgl.opengl.GL30C.*;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerManager;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AAAEffectPostProcessDispatcherTest {
    private static final ParticleEmitter.Type WORLD = ParticleEmitter.Type.WORLD;
    /**
     * Packed as 0xRRGGBBAA, the order pixels reads in; SCENE is the clear colour.
     */
    private static final int RED = 0xFF0000FF, GREEN = 0x00FF00FF, BLUE = 0x0000FFFF, SCENE = 0x204060FF;
    private static EffectDefinition flame;
    private static EffectDefinition smoke;
    private static EffekseerManager manager;
    private ParticleEmitter flame0;
    private ParticleEmitter flame1;
    /**
     * Counts calls to the original draw; JUnit makes a new instance per test, so it starts at 0.
     */
    private int originalDraws;

    @BeforeAll
    static void boot() {
        Main.boot(List.of());
        flame = EffectRegistry.register(new ResourceLocation("test", "flame"));
        smoke = EffectRegistry.register(new ResourceLocation("test", "smoke"));
        manager = flame.getManager(WORLD);
    }

    // Emitter i is a 20x20 rectangle at (10 + 40i, 10); sample point 3 is bare scene.
    @BeforeEach
    void play() {
        flame0 = flame.play(WORLD, 10, 10, 20, 20, RED);
        flame1 = flame.play(WORLD, 50, 10, 20, 20, GREEN);
        smoke.play(WORLD, 90, 10, 20, 20, BLUE);
        clearScene();
    }

    @AfterEach
    void reset() {
        EffectRegistry.clearAllPlaying();
        AAAEffectPostProcessRegistry.unregister(flame.getId());
        IrisApi.shaderPackInUse = false;
        // This also re-enables a processor that was disabled by a failure, as the last test shows.
        AAAEffectPostProcessDispatcher.invalidateCaptureTarget();
    }

    @Test
    void routedEmittersAreIsolatedAndTheRestDrawnOnTheDefaultLayer() {
        List<List<ParticleEmitter>> seen = new ArrayList<>();
        int[][] isolatedPixels = new int[1][];
        AAAEffectPostProcessRegistry.register(flame.getId(), (context, before, after, isolated, scene) -> {
            seen.add(context.emitters());
            isolatedPixels[0] = pixels(isolated);
        });

        draw(null);
        // One call carrying both flame emitters in play order; smoke has no route.
        assertEquals(List.of(List.of(flame0, flame1)), seen);
        // Only the flame pixels appear in isolated; smoke and bare scene read transparent zero.
        assertArrayEquals(new int[] {RED, GREEN, 0, 0}, isolatedPixels[0]);
        // The scene still ends up with all three emitters drawn.
        assertArrayEquals(new int[] {RED, GREEN, BLUE, SCENE}, pixels(scene()));
        assertEquals(0, originalDraws);
        // Every emitter is back on layer 0.
        clearScene();
        // A plain draw after the dispatch shows all three emitters again.
        manager.getImpl().DrawBack(1);
        assertArrayEquals(new int[] {RED, GREEN, BLUE, SCENE}, pixels(scene()));
    }

    @Test
    void withoutRouteTheOriginalDrawRuns() {
        draw(flame);
        // With an effect given and no route for it, the original draw runs once.
        assertEquals(1, originalDraws);
        assertArrayEquals(new int[] {RED, GREEN, BLUE, SCENE}, pixels(scene()));
    }

    @Test
    void aShaderPackBypassesRoutes() {
        List<ParticleEmitter> seen = new ArrayList<>();
        AAAEffectPostProcessRegistry.register(flame.getId(), (context, before, after, isolated, scene) ->
                seen.addAll(context.emitters()));
        IrisApi.shaderPackInUse = true;

        draw(flame);
        // While a shader pack is in use, the original draw runs and the processor never sees the
        // emitters.
        assertEquals(1, originalDraws);
        assertEquals(List.of(), seen);
    }

    @Test
    void aFailingProcessorIsSkippedUntilInvalidateCaptureTarget() {
        // A one-element array so the lambda can count.
        int[] calls = {0};
        AAAEffectPostProcessRegistry.register(flame.getId(), (context, before, after, isolated, scene) -> {
            calls[0]++;
            throw new IllegalStateException("test failure");
        });

        draw(null);
        assertEquals(1, calls[0]);
        // The failing processor's emitters still reach the scene, without the original draw.
        assertEquals(0, originalDraws);
        assertArrayEquals(new int[] {RED, GREEN, BLUE, SCENE}, pixels(scene()));
        draw(null);
        // The second dispatch skips the processor and falls back to the original draw.
        assertEquals(1, calls[0]);
        assertEquals(1, originalDraws);
        AAAEffectPostProcessDispatcher.invalidateCaptureTarget();
        draw(null);
        assertEquals(2, calls[0]);
        // After invalidation the processor runs again, and the original draw count stays at 1.
        assertEquals(1, originalDraws);
    }

    // AAA Particles' draw with the hook woven in, of one effect or (null) as a batch of all; the
    // original draws every layer.
    private void draw(@Nullable EffectDefinition definition) {
        scene().m_83947_(true);
        if (definition == null) {
            AAAEffectPostProcessDispatcher.beginBatch(WORLD, 0.0F);
        } else {
            AAAEffectPostProcessDispatcher.begin(definition, WORLD, 0.0F);
        }
        // end runs even if the draw throws, so the dispatcher's state does not carry into later
        // tests.
        try {
            AAAEffectPostProcessDispatcher.draw(manager, drawn -> {
                originalDraws++;
                drawn.draw();
            });
        } finally {
            AAAEffectPostProcessDispatcher.end();
        }
    }

    private static RenderTarget scene() {
        return Minecraft.m_91087_().m_91385_();
    }

    private static void clearScene() {
        scene().m_83931_(0x20 / 255.0F, 0x40 / 255.0F, 0x60 / 255.0F, 1.0F);
        scene().m_83954_(false);
        scene().m_83947_(true);
    }

    private static int[] pixels(RenderTarget target) {
        glBindFramebuffer(GL_READ_FRAMEBUFFER, target.f_83920_);
        int[] pixels = new int[4];
        int[] pixel = new int[1];
        for (int i = 0; i < pixels.length; i++) {
            // Sample points x = 20, 60, 100, 140 at y = 20 are the centres of the three 20x20
            // rectangles, then a point outside them all; 8_8_8_8 packs red in the top byte,
            // matching the constants.
            glReadPixels(20 + 40 * i, 20, 1, 1, GL_RGBA, GL_UNSIGNED_INT_8_8_8_8, pixel);
            pixels[i] = pixel[0];
        }
        return pixels;
    }
}
