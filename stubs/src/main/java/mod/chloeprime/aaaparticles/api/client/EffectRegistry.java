// Stand-in for AAA Particles' EffectRegistry, the effects its asset loader finds in resource packs.
// Here the example and tests register them by id, each loaded at once.
package mod.chloeprime.aaaparticles.api.client;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

import net.minecraft.resources.ResourceLocation;

public class EffectRegistry {
    private static final Map<ResourceLocation, EffectHolder> HOLDERS = new LinkedHashMap<>();

    /** Stand-in for the asset loader's scan: adds a loaded effect with no emitters. */
    public static EffectDefinition register(ResourceLocation id) {
        EffectDefinition definition = new EffectDefinition(id);
        HOLDERS.put(id, new EffectHolder(definition));
        return definition;
    }

    public static Collection<Map.Entry<ResourceLocation, EffectHolder>> entries() {
        return HOLDERS.entrySet();
    }

    public static void clearAllPlaying() {
        entries().stream()
                .map(Map.Entry::getValue)
                .map(EffectHolder::lazyGet)
                .flatMap(Optional::stream)
                .flatMap(EffectDefinition::emitters)
                .forEach(ParticleEmitter::stop);
    }
}
