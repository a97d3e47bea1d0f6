/*
 * Holds which panorama to draw: one global id plus per-dimension overrides. It draws that panorama
 * from the client render-stage event. Setting a sky on the client starts a preload through
 * PanoramaAPI. On each AFTER_SKY stage, the handler resolves the id for the current level, asks
 * PanoramaAPI.shared for an instance and renders it with the event's pose stack. The last instance
 * chosen is exposed through active.
 */
package com.brivirix.modelloader.client.render.panorama;

import com.brivirix.modelloader.api.panorama.PanoramaAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * 全景天空自动渲染事件 —— 把设置的天空在 {@code AFTER_SKY} 阶段画出来。
 *
 * <ul>
 *   <li>支持 <b>全局</b> 一张 + <b>按维度</b> 覆盖；维度覆盖优先。</li>
 *   <li>设置天空时在客户端预加载（{@link PanoramaAPI#preload(ResourceLocation)}）。</li>
 *   <li>渲染参数由 {@link PanoramaInstance} 直接修改即可（如
 *       {@code inst.setYaw(...)}）。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "modelloader", value = Dist.CLIENT)
public class PanoramaSkyEvents {

    /**
     * volatile so an id set from another thread is seen by the next render event.
     */
    private static volatile ResourceLocation global;
    private static final Map<ResourceKey<Level>, ResourceLocation> PER_DIMENSION = new ConcurrentHashMap<>();

    /**
     * Written only in onRenderLevelStage.
     */
    private static PanoramaInstance active;

    // ---------------- 公开 API ----------------

    /** 全局天空（null = 关）。 */
    public static void setGlobal(ResourceLocation location) {
        global = location;
        // Outside the client dist the preload is skipped, and the setter just stores the id.
        if (location != null && FMLEnvironment.dist.isClient()) {
            PanoramaAPI.preload(location);
        }
    }

    public static void clearGlobal() {
        // Only drops the id; no unload is requested, so the loaded panorama stays wherever
        // PanoramaAPI keeps it.
        global = null;
    }

    /** 为指定维度设置专用天空（优先级高于全局）；null 移除。 */
    public static void setForDimension(ResourceKey<Level> dim, ResourceLocation location) {
        if (location == null) {
            PER_DIMENSION.remove(dim);
        } else {
            PER_DIMENSION.put(dim, location);
            if (FMLEnvironment.dist.isClient()) {
                PanoramaAPI.preload(location);
            }
        }
    }

    public static void clearDimension(ResourceKey<Level> dim) {
        PER_DIMENSION.remove(dim);
    }

    /** 最近一帧渲染的天空实例，无则 null。 */
    public static PanoramaInstance active() {
        return active;
    }

    /** 选择当前帧该用哪张天空。维度覆盖优先于全局。 */
    private static ResourceLocation resolve() {
        Minecraft mc = Minecraft.m_91087_();
        // Without f_91073_ no sky resolves, which also clears active in the event handler.
        if (mc.f_91073_ == null) return null;
        // An override wins even when global is set; global applies only to dimensions with no
        // entry.
        ResourceLocation dimensionSky = PER_DIMENSION.get(mc.f_91073_.m_46472_());
        return dimensionSky != null ? dimensionSky : global;
    }

    // ---------------- 渲染 ----------------

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Every other stage returns at once, so the sky is drawn only at AFTER_SKY.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;

        ResourceLocation loc = resolve();
        if (loc == null) {
            active = null;
            return;
        }

        PanoramaInstance sky = PanoramaAPI.shared(loc);
        // While shared returns null, active keeps the instance from the last frame that set it.
        if (sky == null) return;

        active = sky;
        // render draws nothing until the texture is uploaded, so active can point at an instance
        // that is not yet visible.
        sky.render(event.getPoseStack());
    }
}
