/*
 * Decodes single EXR scanline blocks into uncompressed bytes. name gives labels for error
 * messages, supported and scanLinesPerBlock let a caller accept a file and size its blocks, and
 * decompress turns one block into expectedBytes bytes. RLE and ZIP/ZIPS blocks are expanded first
 * and then go through the shared delta-and-interleave step in postProcess. PXR24 blocks are
 * inflated and then rebuilt per channel from byte planes. No state is kept between calls.
 */
package com.brivirix.modelloader.loader.exr;

import com.brivirix.modelloader.api.image.ImageLoadException;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * EXR compression codec dispatch. NONE, RLE, ZIPS, ZIP and PXR24 blocks are
 * decoded; every other method throws an {@link ImageLoadException}.
 */
public final class ExrCompression {

    private ExrCompression() {}

    /**
     * Values follow the OpenEXR compression attribute numbering; name, supported,
     * scanLinesPerBlock and decompress all switch on these codes.
     */
    public static final int NO_COMPRESSION       = 0;
    public static final int RLE                  = 1;
    public static final int ZIPS                 = 2;
    public static final int ZIP                  = 3;
    public static final int PIZ                  = 4;
    public static final int PXR24                = 5;
    public static final int B44                  = 6;
    public static final int B44A                 = 7;
    public static final int DWAA                 = 8;
    public static final int DWAB                 = 9;

    public static String name(int c) {
        return switch (c) {
            case NO_COMPRESSION -> "NONE";
            case RLE   -> "RLE";
            case ZIPS  -> "ZIPS";
            case ZIP   -> "ZIP";
            case PIZ   -> "PIZ";
            case PXR24 -> "PXR24";
            case B44   -> "B44";
            case B44A  -> "B44A";
            case DWAA  -> "DWAA";
            case DWAB  -> "DWAB";
            default    -> "UNKNOWN(" + c + ")";
        };
    }

    /**
     * Lists exactly the codes that decompress handles without throwing, so the two must change
     * together.
     */
    public static boolean supported(int c) {
        return c == NO_COMPRESSION || c == RLE || c == ZIPS || c == ZIP || c == PXR24;
    }

    /** Number of scanlines packed into one block. */
    public static int scanLinesPerBlock(int c) {
        // Unknown codes fall back to one line per block, the same as the unpacked methods.
        return switch (c) {
            case NO_COMPRESSION, RLE, ZIPS -> 1;
            case ZIP, PXR24                -> 16;
            case PIZ, B44, B44A, DWAA      -> 32;
            case DWAB                      -> 256;
            default                        -> 1;
        };
    }

    /**
     * Decompresses one scanline block. {@code in.length} is the byte length
     * of the packed block; {@code expectedBytes} is the un-compressed byte
     * length. When {@code in.length >= expectedBytes}, the block is stored
     * raw and decompression is skipped.
     */
    public static byte[] decompress(int compression, byte[] in, int expectedBytes,
                                    int width, int scanLinesInBlock, int[] channelTypes) {
        // A packed block at least as long as its unpacked size is taken as stored raw. For
        // example, a 100-byte block with expectedBytes 100 is returned unchanged whatever the
        // method, and any extra bytes are kept.
        if (in.length >= expectedBytes) return in;
        return switch (compression) {
            case NO_COMPRESSION -> in;
            // RLE and zlib output use the same byte layout, so both finish in postProcess with the
            // same length.
            case RLE   -> postProcess(rleDecode(in, expectedBytes), expectedBytes);
            case ZIPS, ZIP -> postProcess(inflate(in, expectedBytes), expectedBytes);
            case PXR24 -> pxr24(in, width, scanLinesInBlock, channelTypes, expectedBytes);
            default -> throw new ImageLoadException(
                "EXR 使用了尚未支持的压缩方式: " + name(compression)
                + "。请用 Blender / OpenEXR 工具以 ZIP 或 PXR24 重新导出。");
        };
    }

    /** Undoes the byte delta predictor and the two-half byte interleaving used by ZIP / RLE. */
    private static byte[] postProcess(byte[] buf, int len) {
        // Rebuilds bytes in place: each byte is the previous result plus the stored byte minus
        // 128, wrapped to 8 bits. Stored 130, 131 gives 130, then 130+131-128 = 133. buf must hold
        // at least len bytes.
        for (int i = 1; i < len; i++) {
            int d = (buf[i - 1] & 0xff) + (buf[i] & 0xff) - 128;
            buf[i] = (byte) d;
        }
        byte[] out = new byte[len];
        int t1 = 0;
        // The first half of buf holds the even output bytes and the second half the odd ones. For
        // len 5, t2 starts at 3 and out becomes buf[0], buf[3], buf[1], buf[4], buf[2].
        int t2 = (len + 1) / 2;
        int s = 0;
        while (s < len) {
            out[s++] = buf[t1++];
            if (s >= len) break;
            out[s++] = buf[t2++];
        }
        return out;
    }

    private static byte[] inflate(byte[] in, int expectedBytes) {
        Inflater inf = new Inflater();
        try {
            inf.setInput(in);
            byte[] out = new byte[expectedBytes];
            int total = 0;
            // The loop stops when the stream ends, when the output is full, or when the inflater
            // makes no progress because input is exhausted or a dictionary is needed.
            while (total < expectedBytes && !inf.finished()) {
                int n = inf.inflate(out, total, expectedBytes - total);
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                total += n;
            }
            // A short stream throws rather than returning a partly zero-filled buffer.
            if (total != expectedBytes) {
                throw new ImageLoadException(
                    "EXR zlib 块长度异常: " + total + " / " + expectedBytes);
            }
            return out;
        } catch (DataFormatException e) {
            throw new ImageLoadException("EXR zlib 解压失败", e);
        } finally {
            // Frees the inflater's native memory on every path, including the throw paths.
            inf.end();
        }
    }

    /**
     * EXR RLE byte decompressor. After decoding this output goes through the
     * predictor in {@link #postProcess}.
     */
    private static byte[] rleDecode(byte[] in, int expectedBytes) {
        byte[] out = new byte[expectedBytes];
        int ip = 0, op = 0;
        while (ip < in.length && op < expectedBytes) {
            // The count is a signed byte. A negative value -n copies the next n bytes literally;
            // zero or more repeats the next byte count+1 times. So 0x02 0x41 gives three 0x41, and
            // 0xFD is followed by three literal bytes.
            int count = in[ip++];
            if (count < 0) {
                int n = -count;
                // Truncated input stops decoding, and the rest of out stays zero.
                if (ip + n > in.length || op + n > expectedBytes) break;
                System.arraycopy(in, ip, out, op, n);
                ip += n;
                op += n;
            } else {
                if (ip >= in.length) break;
                byte v = in[ip++];
                // Clamps the run so it never writes past expectedBytes.
                int n = Math.min(count + 1, expectedBytes - op);
                Arrays.fill(out, op, op + n, v);
                op += n;
            }
        }
        return out;
    }

    // ---- PXR24 -----------------------------------------------------------

    private static int packedBytes(int exrType) {
        // Stored bytes per sample: 4 for UINT, 2 for HALF, 3 for any other type.
        return switch (exrType) {
            case ExrLoader.UINT -> 4;
            case ExrLoader.HALF -> 2;
            default -> 3;
        };
    }

    private static byte[] pxr24(byte[] in, int width, int lines,
                                int[] channelTypes, int expectedBytes) {
        // Per scanline, each channel is stored as separate byte planes of width bytes each.
        int rowPacked = 0;
        // The sum is the packed bytes per scanline. Width 4 with one HALF and one other channel
        // gives 4*2 + 4*3 = 20 bytes, so 16 lines give 320 bytes to inflate.
        for (int t : channelTypes) rowPacked += width * packedBytes(t);
        int packedSize = rowPacked * lines;

        byte[] packed = inflate(in, packedSize);
        byte[] out = new byte[expectedBytes];
        int sp = 0, op = 0;
        for (int y = 0; y < lines; y++) {
            for (int c = 0; c < channelTypes.length; c++) {
                int t = channelTypes[c];
                if (t == ExrLoader.UINT) {
                    // The four planes hold the most significant byte first. acc sums the deltas
                    // along the row, starts again at zero for each channel of each line, and is
                    // written out little-endian.
                    int s1 = sp, s2 = sp + width, s3 = sp + 2 * width, s4 = sp + 3 * width;
                    sp += 4 * width;
                    int acc = 0;
                    for (int i = 0; i < width; i++) {
                        acc += ((packed[s1 + i] & 0xFF) << 24)
                             | ((packed[s2 + i] & 0xFF) << 16)
                             | ((packed[s3 + i] & 0xFF) <<  8)
                             | ( packed[s4 + i] & 0xFF);
                        out[op++] = (byte)  acc;
                        out[op++] = (byte) (acc >>>  8);
                        out[op++] = (byte) (acc >>> 16);
                        out[op++] = (byte) (acc >>> 24);
                    }
                } else if (t == ExrLoader.HALF) {
                    // A HALF sample has two planes, high byte first; its delta sum is written as
                    // two little-endian bytes.
                    int s1 = sp, s2 = sp + width;
                    sp += 2 * width;
                    int acc = 0;
                    for (int i = 0; i < width; i++) {
                        acc += ((packed[s1 + i] & 0xFF) << 8) | (packed[s2 + i] & 0xFF);
                        out[op++] = (byte)  acc;
                        out[op++] = (byte) (acc >>>  8);
                    }
                } else {
                    // Only the top 24 bits of each sample are stored, so the lowest output byte is
                    // always zero.
                    int s1 = sp, s2 = sp + width, s3 = sp + 2 * width;
                    sp += 3 * width;
                    int acc = 0;
                    for (int i = 0; i < width; i++) {
                        acc += ((packed[s1 + i] & 0xFF) << 24)
                             | ((packed[s2 + i] & 0xFF) << 16)
                             | ((packed[s3 + i] & 0xFF) <<  8);
                        out[op++] = (byte)  acc;
                        out[op++] = (byte) (acc >>>  8);
                        out[op++] = (byte) (acc >>> 16);
                        out[op++] = (byte) (acc >>> 24);
                    }
                }
            }
        }
        return out;
    }
}
