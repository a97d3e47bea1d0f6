/*
 * Holds one frame's render inputs in final fields: a projection matrix, an optional frustum, the
 * camera position as three doubles, the partial tick, and the frame time from FrameClock. of
 * builds it from a RenderLevelStageEvent. current builds it from the live Minecraft client state
 * when no event is at hand and leaves the frustum null, so callers check hasFrustum before frustum
 * culling. projection() falls back to RenderSystem's projection when none is stored.
 */
package com.brivirix.modelloader.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class RenderContext {

    public final Matrix4f projectionMatrix;
    public final Frustum frustum;
    public final double camX, camY, camZ;

    public final float partialTick;
    public final float deltaSeconds;

    public RenderContext(Matrix4f projectionMatrix,
                         Frustum frustum,
                         Camera camera,
                         float partialTick,
                         float deltaSeconds) {
        this.projectionMatrix = projectionMatrix;
        this.frustum = frustum;
        // With a null camera, the position comes from cameraPosition(), and only the Vec3's three
        // components are kept.
        Vec3 pos = (camera != null) ? camera.m_90583_() : cameraPosition();
        this.camX = pos.f_82479_;
        this.camY = pos.f_82480_;
        this.camZ = pos.f_82481_;
        this.partialTick = partialTick;
        this.deltaSeconds = deltaSeconds;
    }

    public RenderContext(Matrix4f projectionMatrix,
                         Frustum frustum,
                         double camX, double camY, double camZ,
                         float partialTick,
                         float deltaSeconds) {
        this.projectionMatrix = projectionMatrix;
        this.frustum = frustum;
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
        this.partialTick = partialTick;
        this.deltaSeconds = deltaSeconds;
    }

    /**
     * FrameClock.deltaSeconds() is read once, when the event is turned into a context.
     */
    public static RenderContext of(RenderLevelStageEvent event) {
        return new RenderContext(
                event.getProjectionMatrix(),
                event.getFrustum(),
                event.getCamera(),
                event.getPartialTick(),
                FrameClock.deltaSeconds());
    }

    public static RenderContext current() {
        Minecraft mc = Minecraft.m_91087_();
        // When mc.f_91063_ is null, cam stays null and the constructor falls back to
        // cameraPosition().
        Camera cam = (mc.f_91063_ != null) ? mc.f_91063_.m_109153_() : null;
        float pt = mc.m_91296_();
        return new RenderContext(
                RenderSystem.getProjectionMatrix(),
                null,
                cam,
                pt,
                FrameClock.deltaSeconds());
    }

    /**
     * Builds a full current() context and then swaps in the given projection; the frustum remains
     * null.
     */
    public static RenderContext current(Matrix4f projection) {
        RenderContext base = current();
        return new RenderContext(
                projection,
                null,
                base.camX, base.camY, base.camZ,
                base.partialTick,
                base.deltaSeconds);
    }

    public Matrix4f projection() {
        // When no matrix was stored, RenderSystem's projection is read at call time, not at
        // construction.
        return projectionMatrix != null ? projectionMatrix : RenderSystem.getProjectionMatrix();
    }

    public boolean hasFrustum() { return frustum != null; }

    private static Vec3 cameraPosition() {
        Minecraft mc = Minecraft.m_91087_();
        // Any null along this chain yields Vec3.f_82478_ and never an exception.
        if (mc == null || mc.f_91063_ == null || mc.f_91063_.m_109153_() == null) {
            return Vec3.f_82478_;
        }
        return mc.f_91063_.m_109153_().m_90583_();
    }
}
