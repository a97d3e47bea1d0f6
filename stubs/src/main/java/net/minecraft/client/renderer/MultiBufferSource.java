// Stand-in for net.minecraft.client.renderer.MultiBufferSource: hands out a vertex consumer per render type.
// BufferSource collects each type's vertices and draws them at endBatch with that type's state set up.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@FunctionalInterface
public interface MultiBufferSource {

    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {

        private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();

        protected BufferSource() {
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return building.computeIfAbsent(type, t -> {
                BufferBuilder builder = new BufferBuilder(256);
                builder.m_166779_(t.m_173186_(), t.m_110508_());
                return builder;
            });
        }

        /** endBatch: every type with vertices */
        public void m_109911_() {
            for (RenderType type : new ArrayList<>(building.keySet())) m_109912_(type);
        }

        /** endBatch: one type */
        public void m_109912_(RenderType type) {
            BufferBuilder builder = building.remove(type);
            if (builder == null) return;
            BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
            type.m_110185_();
            BufferUploader.m_231202_(rendered);
            type.m_110188_();
        }
    }
}
