package support;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Tiny ONNX models written at run time (protobuf encoded by hand, opset 13), so tests can give
 * the recognition engine a detector and a classifier without shipping model files.
 */
public final class TinyOnnx {
    private TinyOnnx() {
    }

    /** A detector on images [1,3,size,size] whose output "boxes" [1,n,5] is always the given rows. */
    public static byte[] constantDetector(int size, float[] rows) {
        int n = rows.length / 5;
        byte[] nodes = cat(
                field(1, node("ReduceMean", new String[] {"images"}, "m", attrInt("keepdims", 0))),
                field(1, node("Mul", new String[] {"m", "zero"}, "z")),
                field(1, node("Add", new String[] {"C", "z"}, "boxes")));
        return model(nodes, cat(field(5, tensor("C", new long[] {1, n, 5}, rows)), field(5, tensor("zero", new long[0], new float[] {0f}))),
                valueInfo("images", 1, 3, size, size), valueInfo("boxes", 1, n, 5), "det");
    }

    /** A classifier on images [1,3,128,128] whose 3 scores are 10 times the mean of each colour plane. */
    public static byte[] channelMeanClassifier() {
        byte[] nodes = cat(
                field(1, node("ReduceMean", new String[] {"images"}, "m", attrInts("axes", 2, 3), attrInt("keepdims", 0))),
                field(1, node("Mul", new String[] {"m", "ten"}, "scores")));
        return model(nodes, field(5, tensor("ten", new long[0], new float[] {10f})),
                valueInfo("images", 1, 3, 128, 128), valueInfo("scores", 1, 3), "cls");
    }

    static byte[] model(byte[] nodes, byte[] initializers, byte[] input, byte[] output, String name) {
        byte[] graph = cat(nodes, field(2, name), initializers, field(11, input), field(12, output));
        return cat(varintField(1, 8), field(8, cat(field(1, ""), varintField(2, 13))), field(7, graph));
    }

    static byte[] node(String op, String[] inputs, String output, byte[]... attributes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String input : inputs) out.writeBytes(field(1, input));
        out.writeBytes(field(2, output));
        out.writeBytes(field(3, op + "_" + output));
        out.writeBytes(field(4, op));
        for (byte[] attribute : attributes) out.writeBytes(field(5, attribute));
        return out.toByteArray();
    }

    static byte[] attrInt(String name, long value) {
        return cat(field(1, name), varintField(3, value), varintField(20, 2));
    }

    static byte[] attrInts(String name, long... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(field(1, name));
        for (long value : values) out.writeBytes(varintField(8, value));
        out.writeBytes(varintField(20, 7));
        return out.toByteArray();
    }

    static byte[] tensor(String name, long[] dims, float[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long dim : dims) out.writeBytes(varintField(1, dim));
        out.writeBytes(varintField(2, 1));
        out.writeBytes(field(8, name));
        ByteBuffer raw = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) raw.putFloat(value);
        out.writeBytes(field(9, raw.array()));
        return out.toByteArray();
    }

    static byte[] valueInfo(String name, long... dims) {
        ByteArrayOutputStream shape = new ByteArrayOutputStream();
        for (long dim : dims) shape.writeBytes(field(1, varintField(1, dim)));
        byte[] tensorType = cat(varintField(1, 1), field(2, shape.toByteArray()));
        return cat(field(1, name), field(2, field(1, tensorType)));
    }

    static byte[] field(int number, String value) {
        return field(number, value.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] field(int number, byte[] value) {
        return cat(varint((number << 3) | 2), varint(value.length), value);
    }

    static byte[] varintField(int number, long value) {
        return cat(varint(number << 3), varint(value));
    }

    static byte[] varint(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
        return out.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
