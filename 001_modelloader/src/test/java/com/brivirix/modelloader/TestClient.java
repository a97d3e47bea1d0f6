package com.brivirix.modelloader;

import com.brivirix.modelloader.api.ModelHandle;
import com.brivirix.modelloader.api.ModelLoaderAPI;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;

/**
 * Boots the stand-in client once per test JVM, through the launcher, on the calling (render) thread.
 */
public final class TestClient {

    private TestClient() {}

    public static Minecraft boot() {
        return Main.boot(List.of());
    }

    /** Runs frames until {@code done} holds; fails after about ten seconds. */
    public static void frameUntil(BooleanSupplier done) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("condition not reached");
            Main.runFrame();
            Thread.onSpinWait();
        }
    }

    /** Loads a model through the API and runs frames until it has settled. */
    public static ModelHandle load(ResourceLocation location) {
        ModelHandle h = ModelLoaderAPI.load(location);
        frameUntil(() -> h.state() != ModelHandle.State.LOADING);
        return h;
    }
}
