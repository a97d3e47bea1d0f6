// Stand-in for net.minecraft.world.level.BlockGetter: no blocks are modelled; kept for the real type hierarchy.
package net.minecraft.world.level;

public interface BlockGetter {
}
