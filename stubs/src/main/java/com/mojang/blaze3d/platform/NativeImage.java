// Stand-in for com.mojang.blaze3d.platform.NativeImage: an RGBA image on the Java heap. Pixels use the game's ABGR
// int layout (R in bits 0-7, A in bits 24-31); PNG decoding goes through javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {

    private final int width;
    private final int height;
    @Nullable
    private int[] pixels;

    /**
     * useCalloc is ignored: pixels always start at zero, where the game without calloc leaves
     * native memory uninitialised. The game rejects sizes below 1 with IllegalArgumentException;
     * here zero makes an empty image.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** read */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage src = ImageIO.read(in);
        if (src == null) throw new IOException("Could not load image: unsupported format");
        NativeImage image = new NativeImage(src.getWidth(), src.getHeight(), false);
        Raster raster = src.getRaster();
        int bands = raster.getNumBands();
        // 8-bit component images are read raw, as stb_image does; getRGB would colour-convert greyscale.
        boolean raw = src.getColorModel() instanceof ComponentColorModel && raster.getSampleModel().getSampleSize(0) == 8;
        int[] px = new int[bands];
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int r, g, b, a;
                if (raw) {
                    raster.getPixel(x, y, px);
                    r = px[0];
                    g = bands >= 3 ? px[1] : r;
                    b = bands >= 3 ? px[2] : r;
                    a = bands == 2 ? px[1] : bands == 4 ? px[3] : 255;
                } else {
                    int argb = src.getRGB(x, y);
                    a = argb >>> 24;
                    r = argb >> 16 & 0xFF;
                    g = argb >> 8 & 0xFF;
                    b = argb & 0xFF;
                }
                image.pixels[y * image.width + x] = a << 24 | b << 16 | g << 8 | r;
            }
        }
        return image;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return y * width + x;
    }

    /** getPixelRGBA */
    public int m_84985_(int x, int y) {
        return pixels[index(x, y)];
    }

    /** setPixelRGBA */
    public void m_84988_(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    /** getWidth */
    public int m_84982_() {
        return width;
    }

    /** getHeight */
    public int m_85084_() {
        return height;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
