package com.brivirix.modelloader.content.render;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only subscriber on the mod bus. At setup it puts the render handler on the Forge game
 * bus, where level render events are posted.
 */
@Mod.EventBusSubscriber(modid = "modelloader", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class RenderEventRegistry {

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        MinecraftForge.EVENT_BUS.register(new ModelRender());
    }

}
