// Stand-in for net.minecraftforge.client.event.EntityRenderersEvent: AddLayers is posted once on the mod bus after
// client setup with the player renderer of each skin.
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityRenderersEvent extends Event {

    public static class AddLayers extends EntityRenderersEvent {

        private final Map<String, ? extends LivingEntityRenderer<? extends Player, ? extends EntityModel<? extends Player>>> skins;

        /** Stand-in constructor: Forge's, with the player renderers by skin name only. */
        public AddLayers(Map<String, ? extends LivingEntityRenderer<? extends Player, ? extends EntityModel<? extends Player>>> skins) {
            this.skins = skins;
        }

        public Set<String> getSkins() {
            return skins.keySet();
        }

        /** The skin's renderer, or null for an unknown skin. */
        @Nullable
        @SuppressWarnings("unchecked")
        public <R extends LivingEntityRenderer<? extends Player, ? extends EntityModel<? extends Player>>> R getSkin(String skinName) {
            return (R) skins.get(skinName);
        }
    }
}
