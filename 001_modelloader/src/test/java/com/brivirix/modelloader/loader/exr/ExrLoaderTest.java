/*
 * Writes OpenEXR files byte by byte and checks that ExrLoader decodes them. exr() builds a
 * little-endian header of attributes, an offset table and then scanline blocks or tiles; block()
 * lays out each rectangle's samples from a Px function, and Out.data() packs them with predict,
 * rle, zip or pxr24 behind a size field. The ABGR tests read the image back through assertAbgr,
 * which checks R, G and B at every 0-based pixel.
 */
package com.brivirix.modelloader.loader.exr;

import static com.brivirix.modelloader.loader.exr.ExrCompression.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.api.image.HdrImage;
import com.brivirix.modelloader.api.image.ImageLoadException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** ExrLoader on files written here: every supported compression, sample types, tiles, luminance, bad input. */
class ExrLoaderTest {

    static final ResourceLocation LOC = new ResourceLocation("mltest_c", "test.exr");
    /**
     * Pixel type codes written into the channel list: uint, half, float.
     */
    static final int U = 0, H = 1, F = 2;
    /** Channels A B G R (alphabetical, as EXR stores them): A is ignored, B half, G float, R uint. */
    static final String ABGR = "ABGR";
    static final int[] ABGR_TYPES = {H, H, F, U};
    static final Px ABGR_PX = (c, x, y) -> switch (c) {
        // A is always 1 and is never checked.
        case 0 -> 1;
        case 1 -> (x + y) * 0.25;
        case 2 -> 0.5 * x - y;
        default -> x + 3 * y;
    };

    static void assertAbgr(HdrImage img, int w, int h) {
        assertEquals(w, img.width);
        assertEquals(h, img.height);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                assertEquals(x + 3 * y, img.r(x, y), "r " + x + "," + y);
                assertEquals(0.5f * x - y, img.g(x, y), "g " + x + "," + y);
                assertEquals((x + y) * 0.25f, img.b(x, y), "b " + x + "," + y);
            }
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {NO_COMPRESSION, RLE, ZIPS, ZIP, PXR24})
    void scanlinesDecodeEachCompressionAndSampleType(int compression) throws IOException {
        // 20 rows: ZIP and PXR24 pack 16 per block, so the last block is short; the data window starts at (-3, 5).
        byte[] file = exr(compression, 0, 0, -3, 5, 16, 20, ABGR, ABGR_TYPES, ABGR_PX);
        // The image is 16×20 with pixels from (0, 0) although the data window starts at (-3, 5);
        // block() samples px at 0-based coordinates to match.
        assertAbgr(new ExrLoader().load(LOC, file), 16, 20);
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 1}) // ONE_LEVEL, MIPMAP (whose smaller levels hold 99s and must be skipped)
    void tilesFillTheBaseLevel(int levelMode) throws IOException {
        // 6×5 in 4-pixel tiles gives four base tiles: 4×4, 2×4, 4×1 and 2×1.
        byte[] file = exr(NO_COMPRESSION, 4, levelMode, 0, 0, 6, 5, ABGR, ABGR_TYPES, ABGR_PX);
        assertAbgr(new ExrLoader().load(LOC, file), 6, 5);
    }

    @Test
    void luminanceOnlyFillsRgb() throws IOException {
        HdrImage img = new ExrLoader().load(LOC, exr(NO_COMPRESSION, 0, 0, 0, 0, 3, 2, "Y", new int[] {H}, (c, x, y) -> x + 0.5 * y));
        // Y at (2, 1) is 2 + 0.5 = 2.5, copied into all three colour channels.
        assertEquals(2.5f, img.r(2, 1));
        assertEquals(2.5f, img.g(2, 1));
        assertEquals(2.5f, img.b(2, 1));
    }

    @Test
    void rejectsBadMagicAndUnsupportedCompression() throws IOException {
        byte[] file = exr(NO_COMPRESSION, 0, 0, 0, 0, 2, 2, ABGR, ABGR_TYPES, ABGR_PX);
        // Changes the first byte of the magic number.
        file[0]++;
        assertThrows(ImageLoadException.class, () -> new ExrLoader().load(LOC, file));
        // PIZ blocks are written raw; the loader must reject the compression type itself.
        byte[] piz = exr(PIZ, 0, 0, 0, 0, 2, 2, ABGR, ABGR_TYPES, ABGR_PX);
        assertThrows(ImageLoadException.class, () -> new ExrLoader().load(LOC, piz));
    }

    // ---- a small OpenEXR writer ----

    interface Px {
        double at(int channel, int x, int y);
    }

    /** Single-part file; tile 0 writes scanlines, else square tiles (levelMode 0 one level, 1 mipmap, rounding down). */
    static byte[] exr(int comp, int tile, int levelMode, int x0, int y0, int w, int h, String names, int[] types, Px px)
            throws IOException {
        Out ch = new Out();
        // Each entry: name, pixel type, four zero bytes, then x and y sampling of 1.
        for (int i = 0; i < types.length; i++) ch.str(names.substring(i, i + 1)).i32(types[i]).i32(0).i32(1).i32(1);
        // Inclusive box, so the far corner is x0 + w - 1; the same box serves as data and display
        // window.
        Out box = new Out().i32(x0).i32(y0).i32(x0 + w - 1).i32(y0 + h - 1);
        // The magic number, then version 2, with 0x200 set to mark a tiled file.
        Out head = new Out().i32(20000630).i32(tile > 0 ? 0x202 : 2)
                .attr("channels", "chlist", ch.u8(0))
                .attr("compression", "compression", new Out().u8(comp))
                .attr("dataWindow", "box2i", box)
                .attr("displayWindow", "box2i", box);
        // Tile width, tile height, then the level mode byte.
        if (tile > 0) head.attr("tiles", "tiledesc", new Out().i32(tile).i32(tile).u8(levelMode));
        // A zero byte ends the header, as the one written after the channels ends the channel
        // list.
        head.u8(0);
        List<Out> chunks = new ArrayList<>();
        if (tile == 0) {
            // ZIP and PXR24 hold 16 scanlines per block, the others one; with h 20 and y0 5, the
            // blocks start at y 5 and 21 and hold 16 and 4 rows.
            int lines = comp == ZIP || comp == PXR24 ? 16 : 1;
            for (int y = 0; y < h; y += lines) {
                int n = Math.min(lines, h - y);
                chunks.add(new Out().i32(y0 + y).data(comp, block(0, y, w, n, 0, types, px), w, n, types));
            }
        } else {
            int levels = 1;
            // Counts levels by halving the larger side: 6×5 gives 6×5, 3×2 and 1×1, three levels.
            if (levelMode == 1) for (int s = Math.max(w, h); s > 1; s >>= 1) levels++;
            for (int l = 0; l < levels; l++) {
                int lw = Math.max(1, w >> l), lh = Math.max(1, h >> l);
                for (int ty = 0; ty * tile < lh; ty++) {
                    for (int tx = 0; tx * tile < lw; tx++) {
                        int bw = Math.min(tile, lw - tx * tile), bh = Math.min(tile, lh - ty * tile);
                        // Tile x and y, then the level index for x and for y.
                        chunks.add(new Out().i32(tx).i32(ty).i32(l).i32(l)
                                .data(comp, block(tx * tile, ty * tile, bw, bh, l, types, px), bw, bh, types));
                    }
                }
            }
        }
        // The first chunk starts after the header and one 8-byte offset per chunk; each later
        // offset adds the previous chunk's full size.
        long pos = head.size() + 8L * chunks.size();
        for (Out c : chunks) {
            head.i64(pos);
            pos += c.size();
        }
        for (Out c : chunks) head.writeBytes(c.toByteArray());
        return head.toByteArray();
    }

    /** Rows of the rectangle, each holding every channel's samples in turn; levels above 0 hold 99s. */
    static byte[] block(int x, int y, int bw, int bh, int level, int[] types, Px px) {
        Out o = new Out();
        for (int r = 0; r < bh; r++) {
            for (int c = 0; c < types.length; c++) {
                for (int i = 0; i < bw; i++) {
                    // Levels above 0 hold 99 so that a loader copying a smaller mipmap into the
                    // image fails assertAbgr.
                    float v = level == 0 ? (float) px.at(c, x + i, y + r) : 99;
                    if (types[c] == H) o.i16(HalfFloat.fromFloat(v));
                    else o.i32(types[c] == F ? Float.floatToIntBits(v) : (int) v);
                }
            }
        }
        return o.toByteArray();
    }

    /** Byte interleave (even bytes, then odd) and the +128 delta predictor, as ZIP and RLE expect. */
    static byte[] predict(byte[] raw) {
        int n = raw.length, half = (n + 1) / 2;
        byte[] t = new byte[n];
        // With 5 bytes, half is 3: bytes 0, 2 and 4 go to slots 0 to 2, bytes 1 and 3 to slots 3
        // and 4.
        for (int i = 0; i < n; i++) t[(i & 1) == 0 ? i / 2 : half + i / 2] = raw[i];
        byte[] p = t.clone();
        // Each byte after the first stores its difference from the previous plus 128, wrapped to a
        // byte: 10 then 12 becomes 10 then 130.
        for (int i = 1; i < n; i++) p[i] = (byte) (t[i] - t[i - 1] + 128);
        return p;
    }

    /** Runs of 3+ equal bytes as (count-1, byte); the rest as (-length, bytes...). */
    static byte[] rle(byte[] p) {
        Out o = new Out();
        for (int i = 0; i < p.length; ) {
            int run = 1;
            while (i + run < p.length && run < 128 && p[i + run] == p[i]) run++;
            if (run >= 3) {
                o.u8(run - 1).u8(p[i]);
                i += run;
                continue;
            }
            int j = i;
            while (j < p.length && j - i < 127 && !(j + 2 < p.length && p[j] == p[j + 1] && p[j] == p[j + 2])) j++;
            // The length is written negated and kept to one byte: two literal bytes give 0xFE.
            o.u8(i - j).write(p, i, j - i);
            i = j;
        }
        return o.toByteArray();
    }

    /** PXR24: per row and channel, the differences of the (24-bit float, 16-bit half, 32-bit uint) values as byte planes. */
    static byte[] pxr24(byte[] raw, int w, int lines, int[] types) {
        Out o = new Out();
        ByteBuffer in = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        for (int y = 0; y < lines; y++) {
            for (int t : types) {
                // Bytes per value: 4 for uint, 2 for half, 3 for float, whose low 8 bits the shift
                // drops; ABGR_PX's floats such as 0.5 × x - y use few mantissa bits, so they
                // survive.
                int nb = t == U ? 4 : t == H ? 2 : 3;
                int[] d = new int[w];
                // Differences restart from 0 for every row and channel.
                int prev = 0;
                for (int i = 0; i < w; i++) {
                    int v = t == H ? in.getShort() & 0xFFFF : t == U ? in.getInt() : in.getInt() >>> 8;
                    d[i] = v - prev;
                    prev = v;
                }
                // Byte planes, most significant first: the top byte of every difference in the
                // row, then the next byte.
                for (int k = 0; k < nb; k++) for (int i = 0; i < w; i++) o.u8(d[i] >>> (8 * (nb - 1 - k)));
            }
        }
        return o.toByteArray();
    }

    static byte[] zip(byte[] b) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(bo)) {
            z.write(b);
        }
        return bo.toByteArray();
    }

    static final class Out extends ByteArrayOutputStream {
        Out u8(int v) { write(v); return this; }
        /**
         * Each write puts the low byte first, so every number comes out little-endian.
         */
        Out i16(int v) { return u8(v).u8(v >> 8); }
        Out i32(int v) { return i16(v).i16(v >> 16); }
        Out i64(long v) { return i32((int) v).i32((int) (v >> 32)); }
        Out str(String s) { writeBytes(s.getBytes(StandardCharsets.US_ASCII)); return u8(0); }
        Out attr(String name, String type, Out v) { str(name).str(type).i32(v.size()); writeBytes(v.toByteArray()); return this; }

        /** Size and the block packed with comp; packed blocks must come out smaller, or the reader takes them as raw. */
        Out data(int comp, byte[] raw, int w, int lines, int[] types) throws IOException {
            byte[] packed = switch (comp) {
                case RLE -> rle(predict(raw));
                case ZIPS, ZIP -> zip(predict(raw));
                // PXR24 output is deflated without the predictor.
                case PXR24 -> zip(pxr24(raw, w, lines, types));
                default -> raw;
            };
            // PIZ is left out because it is written raw, which this check would reject.
            if (comp != NO_COMPRESSION && comp != PIZ) assertTrue(packed.length < raw.length, "test block does not compress");
            i32(packed.length);
            writeBytes(packed);
            return this;
        }
    }
}
