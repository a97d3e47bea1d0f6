// Stand-in for net.minecraft.client.multiplayer.ClientLevel: the client's level with one uniform sky and block light
// value and a game time the launcher advances each frame.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class ClientLevel extends Level {

    private final int skyLight;
    private final int blockLight;
    private long gameTime;

    /** Stand-in constructor: dimension and uniform light levels (0-15). */
    public ClientLevel(ResourceKey<Level> dimension, int skyLight, int blockLight) {
        super(dimension, true);
        this.skyLight = skyLight;
        this.blockLight = blockLight;
    }

    @Override
    public long m_46467_() {
        return gameTime;
    }

    /** setGameTime */
    public void m_104637_(long time) {
        this.gameTime = time;
    }

    @Override
    public int m_45517_(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? skyLight : blockLight;
    }
}
