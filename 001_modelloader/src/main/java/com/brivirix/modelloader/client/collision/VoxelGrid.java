package com.brivirix.modelloader.client.collision;

import java.util.Arrays;
import java.util.BitSet;

/**
 * A uniform grid of cubic cells over a region, one bit per cell. Cell (x, y, z) spans
 * origin + [x, x + 1] * cell on each axis and has index x + nx * (y + ny * z).
 */
final class VoxelGrid {

    final float originX, originY, originZ, cell;
    final int nx, ny, nz;
    private final BitSet cells;

    VoxelGrid(float originX, float originY, float originZ, float cell, int nx, int ny, int nz) {
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.cell = cell;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        this.cells = new BitSet(nx * ny * nz);
    }

    void set(int x, int y, int z) {
        cells.set(x + nx * (y + ny * z));
    }

    boolean get(int x, int y, int z) {
        return cells.get(x + nx * (y + ny * z));
    }

    /**
     * Flood-fills the outside from every empty border cell through empty 6-neighbours, then sets
     * every cell the fill did not reach, so space enclosed by the surface becomes solid.
     */
    void fillInterior() {
        int total = nx * ny * nz;
        BitSet outside = new BitSet(total);
        int[] queue = new int[total];
        int head = 0, tail = 0;
        for (int z = 0; z < nz; z++) {
            for (int y = 0; y < ny; y++) {
                for (int x = 0; x < nx; x++) {
                    boolean border = x == 0 || y == 0 || z == 0 || x == nx - 1 || y == ny - 1 || z == nz - 1;
                    int i = x + nx * (y + ny * z);
                    if (border && !cells.get(i)) {
                        outside.set(i);
                        queue[tail++] = i;
                    }
                }
            }
        }
        // Each cell enters the queue at most once, so total slots are enough.
        while (head < tail) {
            int i = queue[head++];
            int x = i % nx, y = (i / nx) % ny, z = i / (nx * ny);
            if (x > 0) tail = visit(i - 1, outside, queue, tail);
            if (x < nx - 1) tail = visit(i + 1, outside, queue, tail);
            if (y > 0) tail = visit(i - nx, outside, queue, tail);
            if (y < ny - 1) tail = visit(i + nx, outside, queue, tail);
            if (z > 0) tail = visit(i - nx * ny, outside, queue, tail);
            if (z < nz - 1) tail = visit(i + nx * ny, outside, queue, tail);
        }
        outside.flip(0, total);
        cells.or(outside);
    }

    private int visit(int i, BitSet outside, int[] queue, int tail) {
        if (cells.get(i) || outside.get(i)) return tail;
        outside.set(i);
        queue[tail] = i;
        return tail + 1;
    }

    /**
     * Merges the set cells into boxes: from each uncovered set cell, grows a run along x, then
     * the run's rows along y, then the whole slab along z. Returns x0 y0 z0 x1 y1 z1 per box in
     * the grid's space, each grown by margin. Stops after maxBoxes boxes, setting overflow[0]
     * (when given) if set cells were left over.
     */
    float[] greedyBoxes(float margin, int maxBoxes, boolean[] overflow) {
        BitSet used = new BitSet(nx * ny * nz);
        float[] out = new float[6 * 16];
        int n = 0;
        for (int z = 0; z < nz; z++) {
            for (int y = 0; y < ny; y++) {
                for (int x = 0; x < nx; x++) {
                    if (!free(used, x, y, z)) continue;
                    if (n >= maxBoxes) {
                        if (overflow != null) overflow[0] = true;
                        return Arrays.copyOf(out, n * 6);
                    }
                    int x1 = x + 1;
                    while (x1 < nx && free(used, x1, y, z)) x1++;
                    int y1 = y + 1;
                    while (y1 < ny && rowFree(used, x, x1, y1, z)) y1++;
                    int z1 = z + 1;
                    while (z1 < nz && slabFree(used, x, x1, y, y1, z1)) z1++;
                    for (int zz = z; zz < z1; zz++) {
                        for (int yy = y; yy < y1; yy++) {
                            int row = nx * (yy + ny * zz);
                            used.set(row + x, row + x1);
                        }
                    }
                    if (out.length < (n + 1) * 6) out = Arrays.copyOf(out, out.length * 2);
                    int o = n++ * 6;
                    out[o] = originX + x * cell - margin;
                    out[o + 1] = originY + y * cell - margin;
                    out[o + 2] = originZ + z * cell - margin;
                    out[o + 3] = originX + x1 * cell + margin;
                    out[o + 4] = originY + y1 * cell + margin;
                    out[o + 5] = originZ + z1 * cell + margin;
                }
            }
        }
        return Arrays.copyOf(out, n * 6);
    }

    private boolean free(BitSet used, int x, int y, int z) {
        int i = x + nx * (y + ny * z);
        return cells.get(i) && !used.get(i);
    }

    private boolean rowFree(BitSet used, int x0, int x1, int y, int z) {
        for (int x = x0; x < x1; x++) if (!free(used, x, y, z)) return false;
        return true;
    }

    private boolean slabFree(BitSet used, int x0, int x1, int y0, int y1, int z) {
        for (int y = y0; y < y1; y++) if (!rowFree(used, x0, x1, y, z)) return false;
        return true;
    }
}
