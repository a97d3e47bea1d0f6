package com.lanvidex.vix.client.aaaeffect;

import static org.lwjgl.opengl.GL30C.*;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.List;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerManager;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;

/**
 * Routes one of two effects to a processor and prints what it was given and what the scene holds.
 * Emitter i is a 20x20 rectangle at (10 + 40i, 10).
 */
public final class AAAEffectExample {
    private static final ParticleEmitter.Type WORLD = ParticleEmitter.Type.WORLD;

    public static void main(String[] args) {
        Main.boot(List.of());
        EffectDefinition flame = EffectRegistry.register(new ResourceLocation("example", "flame"));
        EffectDefinition smoke = EffectRegistry.register(new ResourceLocation("example", "smoke"));
        flame.play(WORLD, 10, 10, 20, 20, 0xFF4000FF);
        flame.play(WORLD, 50, 10, 20, 20, 0xFFC000FF);
        smoke.play(WORLD, 90, 10, 20, 20, 0x808080FF);
        AAAEffectPostProcessRegistry.register(flame.getId(), (context, before, after, isolated, scene) -> {
            System.out.println("processor: effect " + context.effectId() + ", emitters "
                    + context.emitters().stream().map(emitter -> emitter.handle).toList());
            System.out.println("  isolated target: " + pixels(isolated));
        });

        // The scene as AAA Particles finds it: the main target, cleared and bound.
        RenderTarget scene = Minecraft.m_91087_().m_91385_();
        scene.m_83931_(0.0F, 0.0F, 0.25F, 1.0F);
        scene.m_83954_(Minecraft.f_91002_);
        scene.m_83947_(true);
        // AAA Particles' draw with the hook woven in. The stand-in's definitions share one manager, so
        // the batch form covers every effect; the original would draw every layer.
        AAAEffectPostProcessDispatcher.beginBatch(WORLD, 0.0F);
        AAAEffectPostProcessDispatcher.draw(flame.getManager(WORLD), EffekseerManager::draw);
        AAAEffectPostProcessDispatcher.end();
        System.out.println("scene afterwards: " + pixels(scene));
        System.exit(0);
    }

    // The RGBA pixel at each emitter's centre.
    private static List<String> pixels(RenderTarget target) {
        glBindFramebuffer(GL_READ_FRAMEBUFFER, target.f_83920_);
        int[] pixel = new int[1];
        return List.of(0, 1, 2).stream().map(i -> {
            glReadPixels(20 + 40 * i, 20, 1, 1, GL_RGBA, GL_UNSIGNED_INT_8_8_8_8, pixel);
            return "emitter " + i + " %08x".formatted(pixel[0]);
        }).toList();
    }
}
