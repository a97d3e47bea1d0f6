package com.brivirix.modelloader.content.render;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only subscriber on the mod bus. At setup it puts the render handler on the Forge game
 * bus, where level render events are posted, and it adds the halo layer to each player renderer.
 */
@Mod.EventBusSubscriber(modid = "modelloader", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class RenderEventRegistry {

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        MinecraftForge.EVENT_BUS.register(new ModelRender());
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.m_115326_(new TestHaloRenderLayer(renderer));
            }
        }
    }

}
