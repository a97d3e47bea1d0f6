// Stand-in for net.minecraft.world.entity.player.Player: a link in the player's class chain; nothing of its own here.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
}
