/*
 * Wires client events to the global collision registry. At the start of each client tick it
 * updates every registered source that is a ModelCollider. On level unload it clears the registry
 * when the level check passes. After translucent blocks it outlines the boxes of colliders whose
 * options enable debugRender. All three handlers work through static calls on
 * ModelCollisionManager and keep no state of their own.
 */
package com.brivirix.modelloader.client.collision;

import com.brivirix.modelloader.api.collision.CollisionSource;
import com.brivirix.modelloader.collision.ModelCollisionManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side collision hooks.
 * <ul>
 *   <li>{@link TickEvent.ClientTickEvent}: update every {@link ModelCollider} at the start of each tick.</li>
 *   <li>{@link LevelEvent.Unload}: drop all collision sources when a client world is unloaded.</li>
 *   <li>{@link RenderLevelStageEvent}: draw the collision shapes of colliders with
 *       {@code debugRender} on.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "modelloader", value = Dist.CLIENT)
public final class CollisionClientEvents {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Tick events fire in both START and END phases, so filtering to START makes update run
        // once per tick.
        if (event.phase != TickEvent.Phase.START) return;
        // An early exit when nothing is registered, taken before the client instance is touched.
        if (ModelCollisionManager.isEmpty()) return;
        if (Minecraft.m_91087_().f_91073_ == null) return; // no level loaded
        // Sources that are not ModelCollider instances are skipped, so only colliders get updated.
        for (CollisionSource src : ModelCollisionManager.sources()) {
            if (src instanceof ModelCollider c) {
                try {
                    c.update();
                } catch (Throwable ignored) {
                    // one bad model must not break the tick
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            // clear() takes no level argument, so it is not limited to the level being unloaded.
            ModelCollisionManager.clear();
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only one stage is handled; without this check the outlines would be drawn once for every
        // stage the event fires for.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (ModelCollisionManager.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();

        boolean drewAnything = false;
        for (CollisionSource src : ModelCollisionManager.sources()) {
            if (!(src instanceof ModelCollider c) || !c.options().debugRender) continue;
            CollisionShape shape = c.shape();
            if (shape.isEmpty()) continue;

            // The camera-relative pose is set up once, on the first collider that actually has
            // boxes, so the matching undo after the loop runs only when something was drawn.
            if (!drewAnything) {
                // World-space shape minus camera offset -> draw in a camera-relative pose
                pose.m_85836_();
                pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
                drewAnything = true;
            }
            // The buffer is fetched for each collider, but the batch is ended only once, after the
            // loop.
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110504_());
            shape.forEachBox((x0, y0, z0, x1, y1, z1) ->
                    LevelRenderer.m_109608_(pose, vc, x0, y0, z0, x1, y1, z1,
                            0.2f, 1.0f, 0.35f, 0.9f));
        }
        // Runs only when the pose was changed above, so the change and its undo stay paired.
        if (drewAnything) {
            buffers.m_109912_(RenderType.m_110504_());
            pose.m_85849_();
        }
    }
}
