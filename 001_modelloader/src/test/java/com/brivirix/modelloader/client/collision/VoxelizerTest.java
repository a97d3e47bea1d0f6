/*
 * Checks TriangleVoxelizer and VoxelGrid on hand-made triangle soups. createGrid sizes the grid
 * from the triangles and rasterize marks every cell a triangle touches. fillInterior fills the
 * cells a closed shell encloses. greedyBoxes merges the set cells into boxes, grows each box by a
 * margin, and reports when the box limit is hit. Triangles are passed as flat xyz float arrays,
 * nine floats per triangle.
 */
package com.brivirix.modelloader.client.collision;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Triangle voxelisation into a grid and the greedy merge of its cells into boxes. */
class VoxelizerTest {

    /** The twelve triangles of the closed unit cube 0..1. */
    static float[] cube() {
        // Six faces of two triangles each, with three vertices of three floats each, gives 108
        // floats.
        float[] t = new float[108];
        int n = 0;
        int[][] quad = {{0, 0}, {1, 0}, {1, 1}, {0, 0}, {1, 1}, {0, 1}};
        for (int axis = 0; axis < 3; axis++) {
            for (int side = 0; side < 2; side++) {
                for (int[] ab : quad) {
                    float[] p = new float[3];
                    // Each face lies at 0 or 1 on one axis, and the two axes after it take the
                    // quad corners.
                    p[axis] = side;
                    p[(axis + 1) % 3] = ab[0];
                    p[(axis + 2) % 3] = ab[1];
                    for (float v : p) t[n++] = v;
                }
            }
        }
        return t;
    }

    static VoxelGrid voxelize(float[] tris, float precision, int maxVoxels) {
        VoxelGrid g = TriangleVoxelizer.createGrid(tris, tris.length, precision, maxVoxels);
        TriangleVoxelizer.rasterize(g, tris, tris.length);
        return g;
    }

    static double volume(float[] boxes) {
        double v = 0;
        for (int i = 0; i < boxes.length; i += 6) v += (boxes[i + 3] - boxes[i]) * (boxes[i + 4] - boxes[i + 1]) * (boxes[i + 5] - boxes[i + 2]);
        return v;
    }

    @Test
    void flatTriangleFillsOneCentredLayer() {
        VoxelGrid g = voxelize(new float[] {0, 0, 0, 2, 0, 0, 0, 0, 2}, 0.5f, 1 << 18);
        // The triangle is flat in y = 0, so the grid gets a single layer centred on that plane,
        // reaching from -0.25 to 0.25. Its 2 units in x at cell size 0.5 give 4 columns.
        assertEquals(1, g.ny);
        assertEquals(4, g.nx);
        assertEquals(-0.25f, g.originY);
        assertTrue(g.get(0, 0, 0));
        assertTrue(g.get(2, 0, 2));      // its corner touches the hypotenuse
        // Cell (3, 0, 3) spans 1.5 to 2 on both x and z, so it lies wholly past the hypotenuse x +
        // z = 2.
        assertFalse(g.get(3, 0, 3));
    }

    @Test
    void closedShellIsHollowUntilFilled() {
        VoxelGrid g = voxelize(cube(), 0.25f, 1 << 18);
        assertFalse(g.get(1, 1, 1));
        float[] shell = g.greedyBoxes(0, 1000, null);
        assertTrue(shell.length / 6 > 1);
        // At 0.25 the cube becomes 4x4x4 = 64 cells. The 2x2x2 core stays empty, which leaves 56
        // cells.
        assertEquals(56 / 64.0, volume(shell), 1e-5);   // every shell cell once, none of the 8 inside
        g.fillInterior();
        // Once filled, all 64 cells merge into a single unit box.
        assertArrayEquals(new float[] {0, 0, 0, 1, 1, 1}, g.greedyBoxes(0, 1000, null), 1e-6f);
    }

    @Test
    void cellsGrowUntilTheGridFitsMaxVoxels() {
        // Precision 0.01 would need 100 cells per side. The cell grows until the grid holds at
        // most 1000 cells, which means at most 10 per side, so the cell is at least 0.1.
        VoxelGrid g = TriangleVoxelizer.createGrid(cube(), 108, 0.01f, 1000);
        assertTrue(g.nx * g.ny * g.nz <= 1000);
        assertTrue(g.cell >= 0.1f);
        assertTrue(g.originX <= 0 && g.originX + g.nx * g.cell >= 1);
        // 8 floats are fewer than the 9 that one triangle needs.
        assertNull(TriangleVoxelizer.createGrid(cube(), 8, 0.5f, 1000));              // under one triangle
        assertNull(TriangleVoxelizer.createGrid(cube(), 108, 0f, 1000));
        assertNull(TriangleVoxelizer.createGrid(new float[] {0, 0, 0, 1, Float.NaN, 0, 0, 0, 1}, 9, 0.5f, 1000));
    }

    @Test
    void greedyMergeCountsOverflowAndMargin() {
        VoxelGrid block = new VoxelGrid(0, 0, 0, 1, 3, 2, 2);
        for (int z = 0; z < 2; z++) for (int y = 0; y < 2; y++) for (int x = 0; x < 3; x++) block.set(x, y, z);
        // Merging the full 3x2x2 block gives a single box, and the 0.5 margin widens it on every
        // side.
        assertArrayEquals(new float[] {-0.5f, -0.5f, -0.5f, 3.5f, 2.5f, 2.5f}, block.greedyBoxes(0.5f, 10, null));

        VoxelGrid ell = new VoxelGrid(0, 0, 0, 1, 2, 2, 1);
        ell.set(0, 0, 0);
        ell.set(1, 0, 0);
        ell.set(0, 1, 0);
        // Merging runs along x first: the bottom row becomes one box from 0 to 2, and the cell at
        // (0, 1) becomes a second box.
        assertArrayEquals(new float[] {0, 0, 0, 2, 1, 1, 0, 1, 0, 1, 2, 1}, ell.greedyBoxes(0, 10, null));

        boolean[] overflow = new boolean[1];
        // When two boxes are needed but the limit is 1, only one box of 6 floats is returned and
        // the overflow flag is set.
        assertEquals(6, ell.greedyBoxes(0, 1, overflow).length);
        assertTrue(overflow[0]);
        // The flag is reset first, so the false that follows comes from the second call, where the
        // limit of 2 is enough.
        overflow[0] = false;
        ell.greedyBoxes(0, 2, overflow);
        assertFalse(overflow[0]);
    }
}
