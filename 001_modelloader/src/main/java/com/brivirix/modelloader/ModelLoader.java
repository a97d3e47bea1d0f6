package com.brivirix.modelloader;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Minimal Forge entry point. Holds no registrations of its own — the mod is a
 * reusable library. Other mods depend on {@code modelloader} and use the API in
 * {@code com.brivirix.modelloader.api}.
 */
@Mod(ModelLoader.MOD_ID)
public class ModelLoader {

    public static final String MOD_ID = "modelloader";

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Takes the path as given; a string with no namespace gets the game's default namespace, not
     * MOD_ID.
     */
    public static ResourceLocation rl(String path) {
        return new ResourceLocation(path);
    }

    public static ResourceLocation rl(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public ModelLoader() {
        FMLJavaModLoadingContext.get().getModEventBus();
        MinecraftForge.EVENT_BUS.register(this);
        // No registries are used by a pure library.
    }
}
