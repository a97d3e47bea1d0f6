// Stand-in for net.minecraft.client.renderer.entity.player.PlayerRenderer: the renderer of one player skin.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** Stand-in constructor for the launcher. */
    public PlayerRenderer() {
    }
}
