// Stand-in for net.minecraft.world.level.LevelAccessor: the level type that level events carry.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
