// Stand-in for Minecraft's NbtIo: writes and reads a CompoundTag in a plain binary form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {}

    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException { write(tag, out); }
    public static CompoundTag m_128928_(DataInput in) throws IOException { return (CompoundTag) read(in); }

    /**
     * Unlike the game's NBT, no root name is written and every number takes eight bytes as a long
     * or double, whatever its tag type, so these bytes do not match real NBT data.
     */
    private static void write(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.m_7060_());
        if (tag instanceof CompoundTag compound) {
            out.writeInt(compound.m_128431_().size());
            for (String key : compound.m_128431_()) {
                out.writeUTF(key);
                write(compound.m_128423_(key), out);
            }
        } else if (tag instanceof ListTag list) {
            out.writeInt(list.size());
            for (Tag element : list) write(element, out);
        } else if (tag instanceof NumericTag number) {
            if (number.number() instanceof Double || number.number() instanceof Float) out.writeDouble(number.number().doubleValue());
            else out.writeLong(number.number().longValue());
        } else {
            out.writeUTF(tag.m_7916_());
        }
    }

    private static Tag read(DataInput in) throws IOException {
        byte id = in.readByte();
        switch (id) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (int n = in.readInt(); n > 0; n--) compound.m_128365_(in.readUTF(), read(in));
                return compound;
            }
            case Tag.TAG_LIST -> {
                ListTag list = new ListTag();
                for (int n = in.readInt(); n > 0; n--) list.add(read(in));
                return list;
            }
            case Tag.TAG_STRING -> { return StringTag.m_129297_(in.readUTF()); }
            case 5, 6 -> { return new NumericTag(in.readDouble(), id); }
            case 1 -> { return new NumericTag((byte) in.readLong(), id); }
            case 3 -> { return new NumericTag((int) in.readLong(), id); }
            default -> { return new NumericTag(in.readLong(), id); }
        }
    }
}
