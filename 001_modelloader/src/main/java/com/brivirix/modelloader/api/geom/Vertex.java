package com.brivirix.modelloader.api.geom;

/** 网格顶点：位置、法线、UV、颜色，以及最多四个蒙皮关节. */
public final class Vertex
{
    public float x, y, z;
    /** Zero until set; BakedPart turns a zero normal into straight up. */
    public float nx, ny, nz;
    public float u, v;
    /**
     * Opaque white until set, so an uncoloured vertex takes the material's base colour unchanged.
     */
    public float r = 1, g = 1, b = 1, a = 1;
    /** 关节下标与权重；jointCount 为 0 表示无蒙皮. */
    public int j0, j1, j2, j3;
    public float w0, w1, w2, w3;
    public int jointCount;

    public void position (float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void normal (float nx, float ny, float nz)
    {
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
    }

    public void uv (float u, float v)
    {
        this.u = u;
        this.v = v;
    }

    public void color (float r, float g, float b, float a)
    {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}
