// Stand-in for net.minecraft.client.player.LocalPlayer: the client's own player, which the camera follows.
package net.minecraft.client.player;

public class LocalPlayer extends AbstractClientPlayer {

    /** Stand-in constructor for the launcher and tests. */
    public LocalPlayer() {
    }
}
