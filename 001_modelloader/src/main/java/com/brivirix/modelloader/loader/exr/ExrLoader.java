/*
 * Decodes a single-part, non-deep OpenEXR byte array into an RGB float image. load checks the
 * magic and version flags, then readHeader parses the attributes and assignTargets maps channel
 * names to R/G/B slots or a luminance fallback. Next, readScanlines or readTiles walks the chunk
 * offset table that follows the header. Each chunk is decompressed through ExrCompression, and
 * scatter writes it into HdrImage.rgb. One shared Cursor carries the read position, so the header
 * must be fully consumed before the offset table is read.
 */
package com.brivirix.modelloader.loader.exr;

import com.brivirix.modelloader.api.image.HdrImage;
import com.brivirix.modelloader.api.image.ImageImporter;
import com.brivirix.modelloader.api.image.ImageLoadException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * 原生 OpenEXR 读取器 (无任何第三方格式库)。支持:
 * <ul>
 *   <li>压缩: 由 {@link ExrCompression} 决定, 不支持的抛友好配置错误</li>
 *   <li>像素: 16-bit half、32-bit float 转 float; 32-bit uint 强转 float</li>
 *   <li>通道: R/G/B、Y(亮度) 及 dot-namespaced 形式 (e.g. {@code colour.R}), 命名
 *       大小写不敏感; 其它通道 (含 A) 忽略; sub-sampled 通道暂不支持</li>
 *   <li>结构: scanline + tiled; tiled 只读 base level; 按 dataWindow 读取</li>
 *   <li>限制: 仅 <b>single-part</b> 文件; <b>deep EXR</b> 未实现读取</li>
 * </ul>
 */
public final class ExrLoader implements ImageImporter {

    /**
     * load compares the first four bytes of the file, read little-endian, against this value.
     */
    private static final int MAGIC = 20000630;

    public static final int UINT = 0;
    /**
     * Upper bound on width and height, checked in load before HdrImage.allocate is called.
     */
    private static final int MAX_DIM = 32768;

    @Override
    public String[] extensions() {
        return new String[] {"exr"};
    }

    @Override
    public HdrImage load(ResourceLocation source, byte[] bytes) {
        Cursor c = new Cursor(bytes);
        if (c.i32() != MAGIC) {
            throw new ImageLoadException("不是有效的 EXR 文件: " + source);
        }
        // The version word's flag bits select tiled layout, deep data and multi-part files; only
        // the tiled flag is accepted.
        int version  = c.i32();
        boolean tiled     = (version & 0x200)  != 0;
        boolean deep      = (version & 0x800)  != 0;
        boolean multiPart = (version & 0x1000) != 0;
        if (deep)      throw new ImageLoadException("暂不支持 deep EXR: " + source);
        if (multiPart) throw new ImageLoadException("暂不支持 multi-part EXR: " + source);

        // readHeader leaves the cursor just past the header's terminating empty name, which is
        // where the chunk offset table starts. The read methods below rely on that position.
        Header h = readHeader(c, source);
        if (tiled && h.tileWidth <= 0) {
            throw new ImageLoadException("EXR 标记为 tiled 但缺少 tiles 属性: " + source);
        }
        // dataWindow bounds are inclusive, so xMin=0 and xMax=99 give a width of 100.
        int width  = h.xMax - h.xMin + 1;
        int height = h.yMax - h.yMin + 1;
        if (width <= 0 || height <= 0 || width > MAX_DIM || height > MAX_DIM) {
            throw new ImageLoadException("EXR 尺寸不合法: " + width + "x" + height + " (" + source + ")");
        }
        // The compression is rejected before any pixel memory is allocated.
        if (!ExrCompression.supported(h.compression)) {
            throw new ImageLoadException("EXR 压缩方式 " + ExrCompression.name(h.compression)
                    + " 暂不支持 (" + source + ")。请用 ZIP 或 PXR24 重新导出。");
        }

        HdrImage img = HdrImage.allocate(width, height);
        if (tiled) readTiles(c, h, img, source);
        else       readScanlines(c, h, img, source);
        return img;
    }

    // ---- 通道 + 头 ----
    private static final class Channel {
        String name;
        /**
         * The type code selects the sample width (2 bytes for HALF, 4 otherwise) and the decoding
         * used in readSample.
         */
        int type;        // 0 UINT, 1 HALF, 2 FLOAT
        /**
         * This stays -1 for every channel that assignTargets does not map, and scatter then skips
         * its bytes.
         */
        int target = -1; // 0=R 1=G 2=B (其它通道忽略)
    }

    private static final class Header {
        List<Channel> channels = new ArrayList<>();
        int compression = ExrCompression.NO_COMPRESSION;
        int xMin, yMin, xMax, yMax;   // dataWindow
        /** 没有 {@code tiles} 属性时是 -1; tiled 标记但缺属性时抛错。 */
        int tileWidth = -1;
        int tileHeight = -1;
        /**
         * With no tiles attribute this stays one-level, so tileChunkCount uses a plain tile grid.
         */
        int levelMode = LEVEL_ONE_LEVEL;
        int roundingMode = 0;
        /**
         * When true, scatter copies the single luminance channel into all three components.
         */
        boolean luminanceOnly;

        /**
         * Per-channel type codes in header order, passed to ExrCompression.decompress.
         */
        int[] types() {
            int[] t = new int[channels.size()];
            for (int i = 0; i < t.length; i++) t[i] = channels.get(i).type;
            return t;
        }

        // 一条扫描线 (所有通道) 的字节数
        int rowBytes(int w) {
            int n = 0;
            for (Channel ch : channels) n += w * bytesPerSample(ch.type);
            return n;
        }
    }

    /**
     * Both UINT and FLOAT samples take 4 bytes.
     */
    private static int bytesPerSample(int type) { return type == HALF ? 2 : 4; }

    /** 读到空属性名终止, 把所需属性取走 (其它忽略)。 */
    private Header readHeader(Cursor c, ResourceLocation source) {
        Header h = new Header();
        boolean hasChannels = false, hasDataWindow = false;
        while (true) {
            String name = c.str0();
            if (name.isEmpty()) break;
            c.str0(); // type
            int size = c.i32();
            // The end of each attribute comes from its declared size, so unknown attributes can be
            // skipped without parsing them.
            int end  = c.pos + size;
            switch (name) {
                case "channels" -> {
                    hasChannels = true;
                    while (true) {
                        String cn = c.str0();
                        if (cn.isEmpty()) break;
                        Channel ch = new Channel();
                        ch.name = cn;
                        ch.type = c.i32();
                        c.skip(1);          // pLinear
                        c.skip(3);          // reserved
                        int xs = c.i32(), ys = c.i32();
                        // Only x/y sampling of 1 is accepted, because rowBytes and scatter assume
                        // one sample per pixel per channel.
                        if (xs != 1 || ys != 1) {
                            throw new ImageLoadException("EXR 通道 " + cn + " 使用了下采样，暂不支持: " + source);
                        }
                        h.channels.add(ch);
                    }
                }
                // Compression is stored as a single byte.
                case "compression" -> h.compression = c.u8();
                case "dataWindow"   -> {
                    hasDataWindow = true;
                    h.xMin = c.i32(); h.yMin = c.i32(); h.xMax = c.i32(); h.yMax = c.i32();
                }
                case "tiles"      -> {
                    h.tileWidth = c.i32();
                    h.tileHeight = c.i32();
                    // The low 4 bits of the mode byte hold the level mode and the next 4 bits hold
                    // the rounding mode.
                    int mode = c.u8();
                    h.levelMode    = mode & 0xF;
                    h.roundingMode = (mode >>> 4) & 0xF;
                }
                default -> { /* 跳过 */ }
            }
            // Jumping to the declared end keeps the parser aligned even if a case read fewer bytes
            // than the attribute holds.
            c.pos = end;
        }
        if (!hasChannels || !hasDataWindow) {
            throw new ImageLoadException("EXR 缺少必需的头属性 (channels / dataWindow): " + source);
        }
        // Targets are assigned only after all channels are known, because the luminance fallback
        // depends on whether any R/G/B channel exists.
        assignTargets(h, source);
        return h;
    }

    /**
     * 把已解析的通道映射到目标分量。支持:
     *   {@code R}/{@code G}/{@code B}/{@code Y} 单字母,
     *   {@code red}/{@code green}/{@code blue}/{@code luminance} 长形式,
     *   任何带 dot 前缀的命名空间形式 {@code colour.R}/{@code layer.green} 等。
     * 大小写不敏感。A 等非 RGB 通道被静默忽略。
     */
    private void assignTargets(Header h, ResourceLocation source) {
        int mapped = 0;
        Channel lum = null;
        for (Channel ch : h.channels) {
            String base = ch.name;
            // Only the text after the last dot counts, so "layer.colour.R" becomes "r".
            int dot = base.lastIndexOf('.');
            if (dot >= 0) base = base.substring(dot + 1);
            base = base.toLowerCase(Locale.ROOT);
            switch (base) {
                case "r", "red"       -> { ch.target = 0; mapped++; }
                case "g", "green"     -> { ch.target = 1; mapped++; }
                case "b", "blue"      -> { ch.target = 2; mapped++; }
                // If several Y channels exist, the last one wins; it is used only when no R/G/B
                // channel was mapped.
                case "y", "luminance" -> { lum = ch; }
                default -> { /* 未识别的通道忽略 (含 A、z、id 等) */ }
            }
        }
        // If any R/G/B channel mapped, a Y channel keeps target -1 and is ignored.
        if (mapped == 0) {
            if (lum == null) {
                throw new ImageLoadException("EXR 里没有找到 R/G/B 或 Y 通道: " + source);
            }
            // 纯亮度: 复制到每个分量
            lum.target = 0;
            h.luminanceOnly = true;
        }
    }

    // ---- 像素 ----

    private void readScanlines(Cursor c, Header h, HdrImage img, ResourceLocation source) {
        int height = img.height;
        // For example, with 16 lines per block and height 100, chunkCount = (100+15)/16 = 7.
        int linesPerBlock = ExrCompression.scanLinesPerBlock(h.compression);
        int chunkCount = (height + linesPerBlock - 1) / linesPerBlock;

        long[] offsets = new long[chunkCount];
        for (int i = 0; i < chunkCount; i++) offsets[i] = c.i64();

        for (long off : offsets) {
            // Zero or out-of-range offsets are skipped, leaving those rows as HdrImage.allocate
            // produced them.
            if (off <= 0 || off >= c.data.length) continue;
            c.pos = (int) off;
            int y = c.i32();
            int dataSize = c.i32();
            if (dataSize < 0 || c.pos + dataSize > c.data.length) {
                throw new ImageLoadException("EXR 扫描线块长度损坏: " + source);
            }
            // The chunk's y is in file coordinates, so it is made relative to the dataWindow top.
            // The last block is shortened, e.g. y0=96 with height 100 gives blockH=4.
            int y0 = y - h.yMin;
            int blockH = Math.min(linesPerBlock, height - y0);
            // Blocks above the window or past its bottom are skipped by their data size.
            if (y0 < 0 || blockH <= 0) { c.pos += dataSize; continue; }

            byte[] raw = c.take(dataSize);
            // The uncompressed size is the sum over channels for the full width, times the block
            // height.
            int expected = h.rowBytes(img.width) * blockH;
            byte[] block = ExrCompression.decompress(h.compression, raw, expected,
                    img.width, blockH, h.types());
            scatter(block, h, img, 0, y0, img.width, blockH);
        }
    }

    /**
     * Reads the tiled offset table and places each base-level tile, clipped to the image edge,
     * into the image.
     */
    private void readTiles(Cursor c, Header h, HdrImage img, ResourceLocation source) {
        int w = img.width, hgt = img.height;
        int tw = h.tileWidth, th = h.tileHeight;
        if (tw <= 0 || th <= 0) {
            throw new ImageLoadException("EXR tile 尺寸非法: " + source);
        }

        // chunk 表大小按 levelMode 计算, 以免误读偏移表。
        int chunkCount = tileChunkCount(w, hgt, tw, th, h.levelMode, h.roundingMode);
        // Each offset is 8 bytes, so the table must fit in the bytes remaining after the header
        // before the array is allocated.
        if (chunkCount < 0 || chunkCount > (c.data.length - c.pos) / 8) {
            throw new ImageLoadException("EXR tile 偏移表超出文件长度: " + source);
        }
        long[] offsets = new long[chunkCount];
        for (int i = 0; i < chunkCount; i++) offsets[i] = c.i64();

        for (long off : offsets) {
            // Offsets that are zero or past the end of the data are ignored.
            if (off <= 0 || off >= c.data.length) continue;
            c.pos = (int) off;
            int tileX   = c.i32();
            int tileY   = c.i32();
            int levelX  = c.i32();
            int levelY  = c.i32();
            int dataSize = c.i32();
            if (dataSize < 0 || c.pos + dataSize > c.data.length) {
                throw new ImageLoadException("EXR tile 块长度损坏: " + source);
            }
            if (levelX != 0 || levelY != 0) {
                // 非 base level (MIPMAP/RIPMAP) 不读, 跳过其数据
                c.pos += dataSize;
                continue;
            }
            // The products are computed in long so that a large tile index cannot wrap before the
            // bounds check below.
            long x0l = (long) tileX * tw;
            long y0l = (long) tileY * th;
            if (tileX < 0 || tileY < 0 || x0l >= w || y0l >= hgt) { c.pos += dataSize; continue; }
            int x0 = (int) x0l;
            int y0 = (int) y0l;
            // Edge tiles are clipped: w=100, tw=32, tileX=3 gives x0=96 and bw=4.
            int bw = Math.min(tw, w - x0);
            int bh = Math.min(th, hgt - y0);

            byte[] raw = c.take(dataSize);
            int expected = h.rowBytes(bw) * bh;
            byte[] block = ExrCompression.decompress(h.compression, raw, expected, bw, bh,
                    h.types());
            scatter(block, h, img, x0, y0, bw, bh);
        }
    }

    // ---- tile 级别 / chunk 计数 ----
    // ONE_LEVEL=0, MIPMAP=1, RIPMAP=2; ROUND_DOWN=0, ROUND_UP=1.
    private static final int LEVEL_ONE_LEVEL = 0;

    /**
     * Counts halving steps down to size 1, plus one. Size 5 rounding down goes 5→2→1, giving 3;
     * rounding up goes 5→3→2→1, giving 4.
     */
    private static int levelCount(int size, int roundingMode) {
        int n = 1;
        for (int s = size; s > 1; ) {
            s = roundingMode == 0 ? (s >>> 1) : ((s + 1) >>> 1);
            n++;
        }
        return n;
    }

    /**
     * Size of level `level`, at least 1. For size 5 at level 2, rounding down gives 1 and rounding
     * up gives (5+3)>>2 = 2.
     */
    private static int levelSize(int size, int level, int roundingMode) {
        if (roundingMode == 0) {
            return Math.max(1, size >> level);
        }
        return Math.max(1, ((size + (1 << level) - 1) >> level));
    }

    private static int tileChunkCount(int w, int h, int tw, int th, int levelMode, int roundingMode) {
        if (levelMode == LEVEL_ONE_LEVEL) {
            // For example, 100x60 with 32x32 tiles gives 4*2 = 8 chunks. The count is clamped to
            // int range.
            return (int) Math.min((long) ceilDiv(w, tw) * ceilDiv(h, th), Integer.MAX_VALUE);
        }
        // MIPMAP levels shrink both axes together, and the level count follows the larger side.
        if (levelMode == 1) { // MIPMAP — 级数按大边计算
            int levels = levelCount(Math.max(w, h), roundingMode);
            long total = 0;
            for (int l = 0; l < levels; l++) {
                total += (long) ceilDiv(levelSize(w, l, roundingMode), tw)
                       * ceilDiv(levelSize(h, l, roundingMode), th);
            }
            return (int) Math.min(total, Integer.MAX_VALUE);
        }
        // RIPMAP — 每个 (lx,ly) 组合独立计数
        int lx = levelCount(w, roundingMode), ly = levelCount(h, roundingMode);
        long total = 0;
        for (int j = 0; j < ly; j++) {
            for (int i = 0; i < lx; i++) {
                total += (long) ceilDiv(levelSize(w, i, roundingMode), tw)
                       * ceilDiv(levelSize(h, j, roundingMode), th);
            }
        }
        return (int) Math.min(total, Integer.MAX_VALUE);
    }

    /**
     * The sum is done in long so that a near-maximum a plus b cannot overflow.
     */
    private static int ceilDiv(int a, int b) { return (int) (((long) a + b - 1) / b); }

    /** 把一块按行、行内按通道排列的数据散写到 (x0,y0) 起始的目标矩形。 */
    private void scatter(byte[] block, Header h, HdrImage img, int x0, int y0, int bw, int bh) {
        float[] dst = img.rgb;
        int w = img.width;
        // Within a row, each channel's bw samples follow one another, so the channel offsets come
        // from the row start.
        int rowBytes = h.rowBytes(bw);
        for (int r = 0; r < bh; r++) {
            int off = r * rowBytes;
            int y = y0 + r;
            // The image stores 3 floats per pixel in row-major order.
            int rowBase = ((y * w) + x0) * 3;
            for (Channel ch : h.channels) {
                int bs = bytesPerSample(ch.type);
                if (ch.target >= 0) {
                    for (int x = 0; x < bw; x++) {
                        float v = readSample(block, off + x * bs, ch.type);
                        int i = rowBase + x * 3;
                        if (h.luminanceOnly) {
                            dst[i] = v; dst[i + 1] = v; dst[i + 2] = v;
                        } else {
                            // Channels mapped to the same target are written in header order, so
                            // the last one wins.
                            dst[i + ch.target] = v;
                        }
                    }
                }
                // The offset advances for ignored channels too, keeping the following channels
                // aligned.
                off += bw * bs;
            }
        }
    }

    private static float readSample(byte[] b, int p, int type) {
        return switch (type) {
            case HALF  -> HalfFloat.toFloat((b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8));
            case FLOAT -> Float.intBitsToFloat(le32(b, p));
            // The mask through long reads the bits as unsigned, so 0xFFFFFFFF becomes
            // 4294967295.0f rather than -1.
            default    -> (float) (le32(b, p) & 0xFFFFFFFFL); // UINT -> 强转
        };
    }

    public static final int HALF  = 1;
    public static final int FLOAT = 2;

    /**
     * Little-endian 32-bit read, matching EXR's byte order; Cursor.i32 uses it as well.
     */
    private static int le32(byte[] b, int p) {
        return (b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8) | ((b[p + 2] & 0xFF) << 16) | ((b[p + 3] & 0xFF) << 24);
    }

    // ---- 字节游标 ----
    private static final class Cursor {
        final byte[] data;
        int pos;

        Cursor(byte[] data) { this.data = data; }

        int u8() { return data[pos++] & 0xFF; }
        int i32() { int v = le32(data, pos); pos += 4; return v; }
        long i64() {
            long v = 0;
            for (int i = 0; i < 8; i++) v |= (long) (data[pos + i] & 0xFF) << (8 * i);
            pos += 8; return v;
        }
        void skip(int n) { pos += n; }
        byte[] take(int n) {
            byte[] out = new byte[n];
            System.arraycopy(data, pos, out, 0, n);
            pos += n;
            return out;
        }
        /**
         * Reads bytes up to a NUL or the end of the data and always steps one past the terminator.
         * An empty result marks the end of an attribute or channel list.
         */
        String str0() {
            int start = pos;
            while (pos < data.length && data[pos] != 0) pos++;
            String s = new String(data, start, pos - start, StandardCharsets.UTF_8);
            pos++; // 跳过终止 \0
            return s;
        }
    }
}
