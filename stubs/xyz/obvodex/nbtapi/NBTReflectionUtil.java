// Stand-in for the NBT API: binary NBT of a compound (a Map with String, number, List and Map values).
package xyz.obvodex.nbtapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NBTReflectionUtil {
    private static final List<Class<?>> NUMBERS = List.of(Byte.class, Short.class, Integer.class, Long.class,
            Float.class, Double.class);

    /**
     * Writes uncompressed NBT and returns null. The compound it takes is a plain Map, while the
     * real utility works on Minecraft's own compound object.
     */
    public static Object writeNBT(Object compound, DataOutputStream out) {
        try {
            out.writeByte(10);
            out.writeUTF("");
            write(compound, out);
            out.flush();
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Object readNBT(DataInputStream in) {
        try {
            if (in.readByte() != 10) throw new IOException("NBT data does not start with a compound");
            in.readUTF();
            return read(10, in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Only numbers, String, List and Map have tag types here. Arrays such as int[] throw, although
     * binary NBT defines byte, int and long array tags.
     */
    private static int typeOf(Object value) {
        int number = value == null ? -1 : NUMBERS.indexOf(value.getClass());
        if (number >= 0) return number + 1;
        if (value instanceof String) return 8;
        if (value instanceof List) return 9;
        if (value instanceof Map) return 10;
        throw new IllegalArgumentException("not an NBT value: " + value);
    }

    private static void write(Object value, DataOutputStream out) throws IOException {
        switch (typeOf(value)) {
            case 1 -> out.writeByte((Byte) value);
            case 2 -> out.writeShort((Short) value);
            case 3 -> out.writeInt((Integer) value);
            case 4 -> out.writeLong((Long) value);
            case 5 -> out.writeFloat((Float) value);
            case 6 -> out.writeDouble((Double) value);
            case 8 -> out.writeUTF((String) value);
            case 9 -> {
                List<?> list = (List<?>) value;
                int type = list.isEmpty() ? 0 : typeOf(list.get(0));
                out.writeByte(type);
                out.writeInt(list.size());
                for (Object element : list) {
                    if (typeOf(element) != type) throw new IllegalArgumentException("mixed NBT list: " + list);
                    write(element, out);
                }
            }
            default -> {
                for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet()) {
                    out.writeByte(typeOf(entry.getValue()));
                    out.writeUTF(entry.getKey().toString());
                    write(entry.getValue(), out);
                }
                out.writeByte(0);
            }
        }
    }

    private static Object read(int type, DataInputStream in) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 8: return in.readUTF();
            case 9:
                int elementType = in.readByte();
                List<Object> list = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--) list.add(read(elementType, in));
                return list;
            case 10:
                TreeMap<String, Object> compound = new TreeMap<>();
                for (int t = in.readByte(); t != 0; t = in.readByte()) compound.put(in.readUTF(), read(t, in));
                return compound;
            default: throw new IOException("unknown NBT tag type " + type);
        }
    }
}
