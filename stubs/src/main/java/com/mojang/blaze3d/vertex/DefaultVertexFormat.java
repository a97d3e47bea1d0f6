// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat: the vanilla vertex formats the project and the lines
// render type use.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {

    /** NEW_ENTITY */
    public static final VertexFormat f_85812_ = new VertexFormat("NEW_ENTITY");
    /** POSITION_TEX */
    public static final VertexFormat f_85817_ = new VertexFormat("POSITION_TEX");
    /** POSITION_COLOR_NORMAL */
    public static final VertexFormat f_166851_ = new VertexFormat("POSITION_COLOR_NORMAL");
}
