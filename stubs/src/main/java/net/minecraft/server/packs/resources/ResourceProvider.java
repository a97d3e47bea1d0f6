// Stand-in for net.minecraft.server.packs.resources.ResourceProvider: looks a resource up by location.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {

    /** getResource */
    Optional<Resource> m_213713_(ResourceLocation location);
}
