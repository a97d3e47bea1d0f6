// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder: collects the vertices written between begin and end as
// records instead of packed bytes.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;

public class BufferBuilder implements VertexConsumer {

    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private List<Main.Vertex> vertices = new ArrayList<>();
    private boolean defaultColorSet;
    private int defR, defG, defB, defA;
    private float x, y, z, r, g, b, a, u, v, nx, ny, nz;
    private int overlay, light;

    /**
     * capacity is ignored: vertices go to a growing list, not a byte buffer.
     */
    public BufferBuilder(int capacity) {
    }

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = new ArrayList<>();
    }

    /** end */
    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(mode, format, List.copyOf(vertices));
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        this.r = r / 255.0F;
        this.g = g / 255.0F;
        this.b = b / 255.0F;
        this.a = a / 255.0F;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        this.overlay = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        this.light = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        this.nx = x;
        this.ny = y;
        this.nz = z;
        return this;
    }

    /**
     * The game's endVertex throws when not every element of the format was written; here nothing
     * is checked, and unwritten elements are recorded as zero whatever the format.
     */
    @Override
    public void m_5752_() {
        if (defaultColorSet) m_6122_(defR, defG, defB, defA);
        vertices.add(new Main.Vertex(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz));
        x = y = z = r = g = b = a = u = v = nx = ny = nz = 0.0F;
        overlay = light = 0;
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
        defR = r;
        defG = g;
        defB = b;
        defA = a;
        defaultColorSet = true;
    }

    @Override
    public void m_141991_() {
        defaultColorSet = false;
    }

    /** The finished vertices of one begin/end, with their mode and format. */
    public static final class RenderedBuffer {

        final VertexFormat.Mode mode;
        final VertexFormat format;
        final List<Main.Vertex> vertices;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, List<Main.Vertex> vertices) {
            this.mode = mode;
            this.format = format;
            this.vertices = vertices;
        }
    }
}
