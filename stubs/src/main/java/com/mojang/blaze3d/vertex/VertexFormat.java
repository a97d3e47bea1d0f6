// Stand-in for com.mojang.blaze3d.vertex.VertexFormat: a named vertex layout (compared by identity, as the project
// does) and the primitive modes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {

    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES,
        LINE_STRIP,
        DEBUG_LINES,
        DEBUG_LINE_STRIP,
        TRIANGLES,
        TRIANGLE_STRIP,
        TRIANGLE_FAN,
        QUADS
    }
}
