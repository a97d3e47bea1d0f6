// Stand-in for com.mojang.blaze3d.vertex.VertexSorting: only passed along with the projection; nothing is sorted.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {

    /** DISTANCE_TO_ORIGIN */
    VertexSorting f_276450_ = new VertexSorting() {
    };
}
