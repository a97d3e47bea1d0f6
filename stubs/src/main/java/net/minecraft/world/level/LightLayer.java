// Stand-in for net.minecraft.world.level.LightLayer: the sky and block light channels.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
