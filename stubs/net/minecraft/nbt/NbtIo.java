// Stand-in for Minecraft's NbtIo (the game cannot be had here): gzipped binary NBT for the tag types present here.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes gzipped NBT with an unnamed compound root, handling only int, long, float,
 * double, list and compound tags.
 */
public final class NbtIo {
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte FLOAT = 5;
    private static final byte DOUBLE = 6;
    private static final byte LIST = 9;
    private static final byte COMPOUND = 10;

    /**
     * The accounter is ignored, so no read size limit is applied, whereas the game charges each
     * read against it.
     */
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            if (in.readByte() != COMPOUND) {
                throw new IOException("Root tag must be a compound: " + path);
            }
            in.readUTF();
            return (CompoundTag) read(in, COMPOUND);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            out.writeByte(COMPOUND);
            out.writeUTF("");
            write(out, tag);
        }
    }

    private static byte id(Tag tag) {
        if (tag instanceof CompoundTag) {
            return COMPOUND;
        }
        if (tag instanceof ListTag) {
            return LIST;
        }
        if (tag instanceof DoubleTag) {
            return DOUBLE;
        }
        if (tag instanceof LongTag) {
            return LONG;
        }
        return tag instanceof FloatTag ? FLOAT : INT;
    }

    private static void write(DataOutput out, Tag tag) throws IOException {
        if (tag instanceof CompoundTag compound) {
            for (Map.Entry<String, Tag> entry : compound.tags.entrySet()) {
                out.writeByte(id(entry.getValue()));
                out.writeUTF(entry.getKey());
                write(out, entry.getValue());
            }
            out.writeByte(0);
        } else if (tag instanceof ListTag list) {
            out.writeByte(list.isEmpty() ? 0 : id(list.get(0)));
            out.writeInt(list.size());
            for (Tag element : list) {
                write(out, element);
            }
        } else if (tag instanceof DoubleTag d) {
            out.writeDouble(d.value());
        } else if (tag instanceof LongTag l) {
            out.writeLong(l.value());
        } else if (tag instanceof FloatTag f) {
            out.writeFloat(f.value());
        } else {
            out.writeInt(((IntTag) tag).value());
        }
    }

    private static Tag read(DataInput in, byte id) throws IOException {
        switch (id) {
            case COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte type = in.readByte(); type != 0; type = in.readByte()) {
                    String key = in.readUTF();
                    compound.put(key, read(in, type));
                }
                return compound;
            }
            case LIST -> {
                byte type = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(read(in, type));
                }
                return list;
            }
            case DOUBLE -> {
                return DoubleTag.valueOf(in.readDouble());
            }
            case LONG -> {
                return LongTag.valueOf(in.readLong());
            }
            case FLOAT -> {
                return FloatTag.valueOf(in.readFloat());
            }
            case INT -> {
                return IntTag.valueOf(in.readInt());
            }
            // Any other type id, such as the byte or string tags of the NBT format, ends the read
            // with an IOException here, whereas the game reads every NBT tag type.
            default -> throw new IOException("Unsupported tag type " + id);
        }
    }
}
