// Stand-in for the game class net.minecraft.class_2507 (NBT io): reads gzip-compressed NBT files (and writes them, for tests).
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() {}

    public static class_2487 method_10629(InputStream stream, class_2505 tracker) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
        byte type = in.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (class_2487) read(in, type, tracker, 0);
    }

    private static class_2520 read(DataInput in, byte type, class_2505 tracker, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            // Only raw payload bytes are charged here (1, 2, 4 or 8 per number, 2 plus length for
            // strings, 3 plus length per key). The game's reader charges larger per-tag sizes that
            // include object overhead, so a file under the limit here can still exceed the same
            // limit in the game.
            case 1: tracker.stubAccount(1); return new class_2520.StubTag(type, in.readByte());
            case 2: tracker.stubAccount(2); return new class_2520.StubTag(type, in.readShort());
            case 3: tracker.stubAccount(4); return new class_2497(in.readInt());
            case 4: tracker.stubAccount(8); return new class_2520.StubTag(type, in.readLong());
            case 5: tracker.stubAccount(4); return new class_2520.StubTag(type, in.readFloat());
            case 6: tracker.stubAccount(8); return new class_2520.StubTag(type, in.readDouble());
            case 7: {
                byte[] a = new byte[length(in, tracker, 1)];
                in.readFully(a);
                return new class_2520.StubTag(type, a);
            }
            case 8: {
                String s = in.readUTF();
                tracker.stubAccount(2 + s.length());
                return new class_2520.StubTag(type, s);
            }
            case 9: {
                byte elementType = in.readByte();
                int n = length(in, tracker, 1);
                class_2499 list = new class_2499();
                for (int i = 0; i < n; i++) list.add(read(in, elementType, tracker, depth + 1));
                return list;
            }
            case 10: {
                class_2487 compound = new class_2487();
                for (byte t = in.readByte(); t != 0; t = in.readByte()) {
                    String key = in.readUTF();
                    tracker.stubAccount(3 + key.length());
                    compound.method_10566(key, read(in, t, tracker, depth + 1));
                }
                return compound;
            }
            case 11: {
                int[] a = new int[length(in, tracker, 4)];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new class_2520.StubTag(type, a);
            }
            case 12: {
                long[] a = new long[length(in, tracker, 8)];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new class_2520.StubTag(type, a);
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }

    // Reads an element count and charges its size before anything is allocated.
    private static int length(DataInput in, class_2505 tracker, int elementBytes) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative length in NBT: " + n);
        tracker.stubAccount(4 + (long) n * elementBytes);
        return n;
    }

    // Writes root as a gzip-compressed NBT file with an empty root name.
    public static void stubWriteCompressed(class_2487 root, OutputStream stream) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(stream);
        DataOutputStream out = new DataOutputStream(gzip);
        out.writeByte(10);
        out.writeUTF("");
        write(out, root);
        out.flush();
        gzip.finish();
    }

    private static void write(DataOutputStream out, class_2520 tag) throws IOException {
        Object v = tag instanceof class_2520.StubTag t ? t.stubValue() : null;
        switch (tag.stubType()) {
            case 1 -> out.writeByte((Byte) v);
            case 2 -> out.writeShort((Short) v);
            case 3 -> out.writeInt(((class_2497) tag).method_10701());
            case 4 -> out.writeLong((Long) v);
            case 5 -> out.writeFloat((Float) v);
            case 6 -> out.writeDouble((Double) v);
            case 7 -> { out.writeInt(((byte[]) v).length); out.write((byte[]) v); }
            case 8 -> out.writeUTF((String) v);
            case 9 -> {
                class_2499 list = (class_2499) tag;
                out.writeByte(list.isEmpty() ? 0 : list.get(0).stubType());
                out.writeInt(list.size());
                for (class_2520 e : list) write(out, e);
            }
            case 10 -> {
                for (Map.Entry<String, class_2520> e : ((class_2487) tag).stubEntries().entrySet()) {
                    out.writeByte(e.getValue().stubType());
                    out.writeUTF(e.getKey());
                    write(out, e.getValue());
                }
                out.writeByte(0);
            }
            case 11 -> { out.writeInt(((int[]) v).length); for (int i : (int[]) v) out.writeInt(i); }
            case 12 -> { out.writeInt(((long[]) v).length); for (long l : (long[]) v) out.writeLong(l); }
            default -> throw new IOException("Invalid tag id: " + tag.stubType());
        }
    }
}
