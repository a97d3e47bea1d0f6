package com.brivirix.modelloader.client.collision;

/**
 * Turns a flat XYZ triangle list (nine floats per triangle) into a {@link VoxelGrid}: every cell
 * a triangle touches is set.
 */
final class TriangleVoxelizer {

    private TriangleVoxelizer() {}

    /**
     * An empty grid over the triangles' bounds with cells of edge {@code precision}, grown until
     * the cell count fits {@code maxVoxels}. Each axis has at least one cell and the grid is
     * centred on the bounds, so a flat triangle lies inside one layer. Null when there is less
     * than one triangle, the bounds are not finite, or precision is not a positive number.
     */
    static VoxelGrid createGrid(float[] positions, int length, float precision, int maxVoxels) {
        int len = Math.min(length, positions.length) / 9 * 9;
        if (len < 9 || !Float.isFinite(precision) || precision <= 0) return null;
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (int i = 0; i < len; i += 3) {
            minX = Math.min(minX, positions[i]);
            minY = Math.min(minY, positions[i + 1]);
            minZ = Math.min(minZ, positions[i + 2]);
            maxX = Math.max(maxX, positions[i]);
            maxY = Math.max(maxY, positions[i + 1]);
            maxZ = Math.max(maxZ, positions[i + 2]);
        }
        // Math.min/max pass NaN through, so one NaN coordinate fails this check too.
        if (!Float.isFinite(maxX - minX) || !Float.isFinite(maxY - minY) || !Float.isFinite(maxZ - minZ)) return null;
        double cell = precision;
        long nx, ny, nz;
        while (true) {
            nx = cells(maxX - minX, cell);
            ny = cells(maxY - minY, cell);
            nz = cells(maxZ - minZ, cell);
            double count = (double) nx * ny * nz;
            if (count <= Math.max(1, maxVoxels)) break;
            // Jump by the cube root of the excess, then creep, as rounding up may still overshoot.
            cell *= Math.max(1.05, Math.cbrt(count / Math.max(1, maxVoxels)));
        }
        float c = (float) cell;
        return new VoxelGrid((minX + maxX - nx * c) * 0.5f, (minY + maxY - ny * c) * 0.5f,
                (minZ + maxZ - nz * c) * 0.5f, c, (int) nx, (int) ny, (int) nz);
    }

    private static long cells(float extent, double cell) {
        return Math.max(1, (long) Math.min(Math.ceil(extent / cell), Integer.MAX_VALUE));
    }

    /** Sets every cell that the first {@code length / 9} triangles touch. */
    static void rasterize(VoxelGrid grid, float[] positions, int length) {
        float c = grid.cell;
        // A hair over half a cell, so a triangle lying exactly on a cell face still counts after
        // float rounding.
        float h = c * 0.5001f;
        float[] t = new float[9];
        int len = Math.min(length, positions.length) / 9 * 9;
        for (int i = 0; i < len; i += 9) {
            float minX = Math.min(positions[i], Math.min(positions[i + 3], positions[i + 6]));
            float minY = Math.min(positions[i + 1], Math.min(positions[i + 4], positions[i + 7]));
            float minZ = Math.min(positions[i + 2], Math.min(positions[i + 5], positions[i + 8]));
            float maxX = Math.max(positions[i], Math.max(positions[i + 3], positions[i + 6]));
            float maxY = Math.max(positions[i + 1], Math.max(positions[i + 4], positions[i + 7]));
            float maxZ = Math.max(positions[i + 2], Math.max(positions[i + 5], positions[i + 8]));
            int x0 = index(minX, grid.originX, c, grid.nx), x1 = index(maxX, grid.originX, c, grid.nx);
            int y0 = index(minY, grid.originY, c, grid.ny), y1 = index(maxY, grid.originY, c, grid.ny);
            int z0 = index(minZ, grid.originZ, c, grid.nz), z1 = index(maxZ, grid.originZ, c, grid.nz);
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    for (int x = x0; x <= x1; x++) {
                        float cx = grid.originX + (x + 0.5f) * c;
                        float cy = grid.originY + (y + 0.5f) * c;
                        float cz = grid.originZ + (z + 0.5f) * c;
                        for (int k = 0; k < 9; k += 3) {
                            t[k] = positions[i + k] - cx;
                            t[k + 1] = positions[i + k + 1] - cy;
                            t[k + 2] = positions[i + k + 2] - cz;
                        }
                        if (overlaps(t, h)) grid.set(x, y, z);
                    }
                }
            }
        }
    }

    private static int index(float v, float origin, float cell, int n) {
        return Math.max(0, Math.min(n - 1, (int) Math.floor((v - origin) / cell)));
    }

    /**
     * Separating-axis test of a triangle (relative to the box centre) against a cube of half
     * size h: the nine edge-by-axis cross products and the triangle normal. The three box axes
     * are already covered by the caller's cell range.
     */
    private static boolean overlaps(float[] t, float h) {
        for (int e = 0; e < 9; e += 3) {
            int f = (e + 3) % 9;
            float ex = t[f] - t[e], ey = t[f + 1] - t[e + 1], ez = t[f + 2] - t[e + 2];
            if (separated(t, h, 0, -ez, ey) || separated(t, h, ez, 0, -ex) || separated(t, h, -ey, ex, 0)) return false;
        }
        float ax = t[3] - t[0], ay = t[4] - t[1], az = t[5] - t[2];
        float bx = t[6] - t[3], by = t[7] - t[4], bz = t[8] - t[5];
        return !separated(t, h, ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx);
    }

    private static boolean separated(float[] t, float h, float ax, float ay, float az) {
        float p0 = ax * t[0] + ay * t[1] + az * t[2];
        float p1 = ax * t[3] + ay * t[4] + az * t[5];
        float p2 = ax * t[6] + ay * t[7] + az * t[8];
        float r = h * (Math.abs(ax) + Math.abs(ay) + Math.abs(az));
        return Math.min(p0, Math.min(p1, p2)) > r || Math.max(p0, Math.max(p1, p2)) < -r;
    }
}
