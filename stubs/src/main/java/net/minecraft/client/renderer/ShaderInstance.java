// Stand-in for net.minecraft.client.renderer.ShaderInstance: a shader's name and vertex format; nothing is compiled,
// since draws are recorded rather than rasterised.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {

    private final String name;
    private final VertexFormat vertexFormat;

    public ShaderInstance(ResourceProvider resourceProvider, String name, VertexFormat vertexFormat) {
        this.name = name;
        this.vertexFormat = vertexFormat;
    }

    /** getName */
    public String m_173365_() {
        return name;
    }

    /** getVertexFormat */
    public VertexFormat m_173364_() {
        return vertexFormat;
    }

    @Override
    public void close() {
    }
}
