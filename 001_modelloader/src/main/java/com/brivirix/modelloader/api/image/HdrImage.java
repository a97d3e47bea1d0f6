/*
 * Holds a linear float RGB image as one flat row-major array and reads a channel at (y * width +
 * x) * 3 plus its offset. downscaleTo picks one uniform scale that fits the longer side and hands
 * the new size to resize. resize averages a box of source pixels for each output pixel. Both
 * methods return this unchanged when no resize is needed, so callers may get the same instance
 * back.
 */
package com.brivirix.modelloader.api.image;

/**
 HDR 图像：线性 RGB，每像素三分量，行优先、RGB 交错，float 存储.
 */
public final class HdrImage
{
    public final int width;
    public final int height;
    /** 长度 = width * height * 3，线性 RGB 交错. */
    public final float[] rgb;

    public HdrImage (int width, int height, float[] rgb)
    {
        // The array must hold exactly three floats per pixel, e.g. a 4x2 image needs 24.
        if (rgb.length != width * height * 3)
        {
            throw new IllegalArgumentException("HdrImage 数据长度不匹配: " + rgb.length + " != " + (width * height * 3));
        }
        this.width = width;
        this.height = height;
        this.rgb = rgb;
    }

    /** 分配一张全零的可写图像. */
    public static HdrImage allocate (int width, int height)
    {
        return new HdrImage(width, height, new float[width * height * 3]);
    }

    public int pixelCount ()
    {
        return width * height;
    }

    /** 读通道. */
    public float r (int x, int y)
    {
        // For example, x = 2, y = 1 and width = 4 read index (4 + 2) * 3 = 18.
        return rgb [(y * width + x) * 3];
    }

    public float g (int x, int y)
    {
        return rgb [(y * width + x) * 3 + 1];
    }

    public float b (int x, int y)
    {
        return rgb [(y * width + x) * 3 + 2];
    }

    /** 等比缩放到不超过 {@code maxSize}（长边 <= maxSize）. */
    public HdrImage downscaleTo (int maxSize)
    {
        if (width <= maxSize && height <= maxSize)
        {
            return this;
        }
        // For example, 2000x1000 with maxSize 512 gives scale min(0.256, 0.512) = 0.256, so the
        // result is 512x256.
        float scale = Math.min(maxSize / (float) width, maxSize / (float) height);
        // The floor of 1 keeps very thin images valid: 10000x1 at 512 would otherwise round its
        // height to 0.
        int nw = Math.max(1, Math.round(width * scale));
        int nh = Math.max(1, Math.round(height * scale));
        return resize(nw, nh);
    }

    /** 盒滤波缩放. */
    public HdrImage resize (int nw, int nh)
    {
        if (nw == width && nh == height)
        {
            return this;
        }
        float[] out = new float [nw * nh * 3];
        float sx = width / (float) nw, sy = height / (float) nh;
        for (int y = 0; y < nh; y++)
        {
            // The row span runs from the floor of the start to the ceiling of the end, capped at
            // height and never less than one row, so n is never zero. Shrinking 5 rows to 2 (sy =
            // 2.5) gives rows 0-2 for y = 0 and rows 2-4 for y = 1, so row 2 is shared. Growing 2
            // rows to 4 (sy = 0.5) gives y = 1 only row 0, which copies it.
            int y0 = (int) (y * sy), y1 = Math.max(y0 + 1, Math.min(height, (int) Math.ceil((y + 1) * sy)));
            for (int x = 0; x < nw; x++)
            {
                int x0 = (int) (x * sx), x1 = Math.max(x0 + 1, Math.min(width, (int) Math.ceil((x + 1) * sx)));
                float r = 0, g = 0, b = 0;
                int n = 0;
                for (int yy = y0; yy < y1; yy++)
                {
                    for (int xx = x0; xx < x1; xx++)
                    {
                        int i = (yy * width + xx) * 3;
                        r += rgb [i];
                        g += rgb [i + 1];
                        b += rgb [i + 2];
                        n++;
                    }
                }
                int o = (y * nw + x) * 3;
                // The mean is unweighted, so partly covered edge pixels count as fully as interior
                // ones.
                out [o] = r / n;
                out [o + 1] = g / n;
                out [o + 2] = b / n;
            }
        }
        return new HdrImage(nw, nh, out);
    }
}
