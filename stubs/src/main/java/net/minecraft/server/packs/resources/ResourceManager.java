// Stand-in for net.minecraft.server.packs.resources.ResourceManager: the client's resources (see Minecraft for the
// lookup order).
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManager extends ResourceProvider {
}
