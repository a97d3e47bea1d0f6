/*
 * Decodes glTF accessor data from raw binary buffers into flat float or int arrays, one accessor
 * at a time. Each read method resolves the accessor to its buffer view and backing byte array,
 * validates the byte range with viewBase, then walks the elements using the view's byteStride or,
 * when absent, the packed element size. Results are laid out element after element, components
 * adjacent, so component c of element i sits at i * comps + c. All multi-byte values are read
 * little-endian.
 */
package com.brivirix.modelloader.loader.gltf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads typed data out of a glTF {@link GltfJson.Accessor} as floats or ints,
 * honoring componentType, normalization and bufferView byteStride.
 */
public final class GltfAccessorDecoder {

    /**
     * The componentType codes an accessor may carry; componentSize maps each to its width in
     * bytes.
     */
    public static final int BYTE = 5120;
    public static final int UNSIGNED_BYTE = 5121;
    public static final int SHORT = 5122;
    public static final int UNSIGNED_SHORT = 5123;
    public static final int UNSIGNED_INT = 5125;
    public static final int FLOAT = 5126;

    private final GltfJson gltf;
    /**
     * Raw buffer contents indexed by BufferView.buffer, stored as given and only read.
     */
    private final byte[][] buffers;

    public GltfAccessorDecoder(GltfJson gltf, byte[][] buffers) {
        this.gltf = gltf;
        this.buffers = buffers;
    }

    /**
     * Returns the component count of the accessor's type, for example 3 for VEC3 or 4 for VEC4.
     */
    public int colorComponentCount(int accessorIndex) {
        return componentCount(gltf.accessors.get(accessorIndex).type);
    }

    /**
     * Matrix types count every cell, so MAT3 yields 9 components per element.
     */
    public static int componentCount(String type) {
        switch (type) {
            case "SCALAR": return 1;
            case "VEC2": return 2;
            case "VEC3": return 3;
            case "VEC4": return 4;
            case "MAT2": return 4;
            case "MAT3": return 9;
            case "MAT4": return 16;
            default: throw new IllegalArgumentException("Unknown accessor type " + type);
        }
    }

    public static int componentSize(int componentType) {
        switch (componentType) {
            case BYTE:
            case UNSIGNED_BYTE: return 1;
            case SHORT:
            case UNSIGNED_SHORT: return 2;
            case UNSIGNED_INT:
            case FLOAT: return 4;
            default: throw new IllegalArgumentException("Unknown componentType " + componentType);
        }
    }

    /**
     * Each component is converted by readComponentAsFloat, so normalized integer data comes back
     * in the range 0..1 or -1..1.
     */
    public float[] readFloats(int accessorIndex) {
        GltfJson.Accessor acc = gltf.accessors.get(accessorIndex);
        int comps = componentCount(acc.type);
        float[] out = new float[elementTotal(acc.count, comps)];
        // An accessor with no buffer view yields an array of the right length filled with zeros.
        if (acc.bufferView == null) return out;

        GltfJson.BufferView view = gltf.bufferViews.get(acc.bufferView);
        byte[] data = buffers[view.buffer];
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        int compSize = componentSize(acc.componentType);
        // A stride of 0 or absent means tightly packed elements: a FLOAT VEC3 then steps 3 * 4 =
        // 12 bytes.
        int elementStride = (view.byteStride != null && view.byteStride > 0)
                ? view.byteStride : comps * compSize;
        // Example: view byteOffset 8 and accessor byteOffset 4 give base 12; component 1 of
        // element 2 then reads at 12 + 2 * 12 + 1 * 4 = 40.
        int baseOffset = viewBase(data, view, acc, elementStride, comps * compSize);

        for (int i = 0; i < acc.count; i++) {
            int elemBase = baseOffset + i * elementStride;
            for (int c = 0; c < comps; c++) {
                int p = elemBase + c * compSize;
                out[i * comps + c] = readComponentAsFloat(buf, p, acc.componentType, acc.normalized);
            }
        }
        return out;
    }

    /**
     * Reads the accessor as one int per element, ignoring its type, as used for index lists.
     */
    public int[] readIndices(int accessorIndex) {
        GltfJson.Accessor acc = gltf.accessors.get(accessorIndex);
        int[] out = new int[elementTotal(acc.count, 1)];
        if (acc.bufferView == null) return out;

        GltfJson.BufferView view = gltf.bufferViews.get(acc.bufferView);
        byte[] data = buffers[view.buffer];
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        int compSize = componentSize(acc.componentType);
        int elementStride = (view.byteStride != null && view.byteStride > 0)
                ? view.byteStride : compSize;
        int baseOffset = viewBase(data, view, acc, elementStride, compSize);

        for (int i = 0; i < acc.count; i++) {
            int p = baseOffset + i * elementStride;
            switch (acc.componentType) {
                case BYTE:
                // Masking makes byte and short values unsigned, so a stored 0xFF byte becomes 255
                // rather than -1.
                case UNSIGNED_BYTE: out[i] = buf.get(p) & 0xFF; break;
                case SHORT:
                case UNSIGNED_SHORT: out[i] = buf.getShort(p) & 0xFFFF; break;
                case UNSIGNED_INT: out[i] = buf.getInt(p); break;
                default: throw new IllegalArgumentException("Bad index componentType " + acc.componentType);
            }
        }
        return out;
    }

    /**
     * Like readFloats but yields ints, with no normalization applied.
     */
    public int[] readInts(int accessorIndex) {
        GltfJson.Accessor acc = gltf.accessors.get(accessorIndex);
        int comps = componentCount(acc.type);
        int[] out = new int[elementTotal(acc.count, comps)];
        if (acc.bufferView == null) return out;

        GltfJson.BufferView view = gltf.bufferViews.get(acc.bufferView);
        byte[] data = buffers[view.buffer];
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        int compSize = componentSize(acc.componentType);
        int elementStride = (view.byteStride != null && view.byteStride > 0)
                ? view.byteStride : comps * compSize;
        int baseOffset = viewBase(data, view, acc, elementStride, comps * compSize);

        for (int i = 0; i < acc.count; i++) {
            int elemBase = baseOffset + i * elementStride;
            for (int c = 0; c < comps; c++) {
                int p = elemBase + c * compSize;
                int outIndex = i * comps + c;
                switch (acc.componentType) {
                    case BYTE:
                    case UNSIGNED_BYTE: out[outIndex] = buf.get(p) & 0xFF; break;
                    case SHORT:
                    case UNSIGNED_SHORT: out[outIndex] = buf.getShort(p) & 0xFFFF; break;
                    case UNSIGNED_INT: out[outIndex] = buf.getInt(p); break;
                    // Any other componentType, including FLOAT, is read as a float and truncated
                    // toward zero, so 2.7 becomes 2.
                    default: out[outIndex] = (int) buf.getFloat(p); break;
                }
            }
        }
        return out;
    }

    private static float readComponentAsFloat(ByteBuffer buf, int p, int componentType, boolean normalized) {
        switch (componentType) {
            case FLOAT: return buf.getFloat(p);
            case UNSIGNED_BYTE: {
                int v = buf.get(p) & 0xFF;
                return normalized ? v / 255.0f : v;
            }
            case BYTE: {
                int v = buf.get(p);
                // The clamp is needed because -128 / 127 is about -1.008; dividing by 127 alone
                // would leave the range.
                return normalized ? Math.max(v / 127.0f, -1.0f) : v;
            }
            case UNSIGNED_SHORT: {
                int v = buf.getShort(p) & 0xFFFF;
                return normalized ? v / 65535.0f : v;
            }
            case SHORT: {
                int v = buf.getShort(p);
                return normalized ? Math.max(v / 32767.0f, -1.0f) : v;
            }
            case UNSIGNED_INT: {
                // Reading into a long keeps large values positive: 0xFFFFFFFF becomes 4294967295
                // instead of -1.
                long v = buf.getInt(p) & 0xFFFFFFFFL;
                return v;
            }
            default: throw new IllegalArgumentException("Unknown componentType " + componentType);
        }
    }

    private static int orZero(Integer i) { return i == null ? 0 : i; }

    /**
     * Multiplying in long catches overflow: a count of 200,000,000 with MAT4 gives 3.2 billion,
     * above Integer.MAX_VALUE, and is rejected.
     */
    private static int elementTotal(int count, int comps) {
        long total = (long) count * comps;
        if (count < 0 || total > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Accessor count out of range " + count);
        }
        return (int) total;
    }

    /**
     * Sums the view and accessor offsets, treating missing ones as 0, and checks that the last
     * element fits in the buffer before any read.
     */
    private static int viewBase(byte[] data, GltfJson.BufferView view, GltfJson.Accessor acc,
                                int elementStride, int elementSize) {
        long base = (long) orZero(view.byteOffset) + orZero(acc.byteOffset);
        if (base < 0 || elementStride <= 0) {
            throw new IllegalArgumentException("Invalid accessor offset " + base);
        }
        if (acc.count > 0) {
            // The last element starts (count - 1) strides in and needs only elementSize bytes, not
            // a full stride; with base 12, count 10, stride 16 and size 12, the end is 12 + 144 +
            // 12 = 168.
            long end = base + (long) (acc.count - 1) * elementStride + elementSize;
            if (end > data.length) {
                throw new IllegalArgumentException("Accessor exceeds buffer length " + data.length);
            }
        }
        return (int) base;
    }
}
