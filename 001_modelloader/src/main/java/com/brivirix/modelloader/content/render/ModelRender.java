/*
 * Client handler that, on each render stage event once the client's f_91073_ and f_91074_ are both
 * set, asks ModelLoaderAPI to configure the ring model and PanoramaAPI to load and configure the
 * sky image. Each request runs once per instance, guarded by its own flag.
 */
package com.brivirix.modelloader.content.render;

import com.brivirix.modelloader.ModelLoader;
import com.brivirix.modelloader.api.ModelLoaderAPI;
import com.brivirix.modelloader.api.animation.AnimationController;
import com.brivirix.modelloader.api.panorama.PanoramaAPI;
import com.brivirix.modelloader.api.panorama.PanoramaLoadOptions;
import com.brivirix.modelloader.api.panorama.Tonemap;
import com.brivirix.modelloader.client.render.RenderOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class ModelRender {

    private static final ResourceLocation MODEL = ModelLoader.rl("modelloader", "models/gltf/ring.glb");

    private static final ResourceLocation SKY = ModelLoader.rl("modelloader", "exrs/starmap_2020_16k.exr");

    /**
     * Each flag is set before its API call, so a call that throws is not repeated on later frames.
     */
    private boolean requested = false;
    private boolean skyRequested = false;
    private boolean logged = false;

    private void ensureRequested() {
        if (requested) return;
        requested = true;

        // Fullbright, no face or frustum culling, placed at y -57 with scale 1.15 and collision
        // precision 0.1.
        ModelLoaderAPI.configure(MODEL, m -> {
            m.options()
             .light(RenderOptions.LightMode.FULLBRIGHT)
             .cull(RenderOptions.CullMode.FORCE_NO_CULL)
             .frustumCulling(false);

            m.setPosition(0.0, -57.0, 0.0).setScale(1.15f);
            m.enableCollision();
            m.collision().precision(0.1f);
            m.collision().debugRender(false);
            
            // Animation settings are applied only when the model has named animations: every clip
            // plays once at four times speed.
            if (!m.getAnimationNames().isEmpty()) {
                m.getAnimation()
                 .loop(AnimationController.LoopMode.ONCE)
                 .speed(4.0f);
                m.getAnimation().playAll();
            }
        });
    }

    private void ensureSkyRequested() {
        if (skyRequested) return;
        skyRequested = true;
        // ACES tonemapping with gamma 2.2, mipmaps on, and texture size capped at 16384.
        PanoramaAPI.load(SKY, new PanoramaLoadOptions()
                .exposure(1.0f)
                .tonemap(Tonemap.ACES)
                .gamma(2.2f)
                .maxTextureSize(16384)
                .mipmap(true));

        // A spin of 0.3 keeps the sky turning, drawn at radius 100.
        PanoramaAPI.configure(SKY, sky -> sky.options()
                .brightness(1.0f)
                .yaw(0.0f)
                .spin(0.3f)
                .radius(100.0f));
    }

    @SubscribeEvent
    public void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Both fields must be non-null before anything is requested.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        ensureRequested();
        ensureSkyRequested();
    }
}
