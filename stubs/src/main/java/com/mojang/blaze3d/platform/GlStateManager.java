// Stand-in for com.mojang.blaze3d.platform.GlStateManager: binds a 2D texture (real GL).
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;

public class GlStateManager {

    public static void _bindTexture(int texture) {
        RenderSystem.assertOnRenderThread();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }
}
