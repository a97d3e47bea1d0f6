// Stand-in for net.minecraft.client.player.AbstractClientPlayer: the player type render layers are written for.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
}
