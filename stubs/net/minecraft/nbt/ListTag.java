// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.ListTag: a list of tags that all share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public byte getElementType() {
        return list.isEmpty() ? TAG_END : list.get(0).getId();
    }

    private void check(Tag tag) {
        if (tag.getId() == TAG_END || (!list.isEmpty() && tag.getId() != getElementType())) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + getElementType());
        }
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        // With one element nothing is checked, so any tag replaces it; Minecraft still demands the
        // list's type.
        if (list.size() > 1) check(tag);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        check(tag);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag t ? t : new CompoundTag();
    }

    public double getDouble(int index) {
        // Converts any numeric element; Minecraft gives 0 unless it is a DoubleTag, and getFloat
        // reads only a FloatTag.
        return index >= 0 && index < size() && get(index) instanceof NumericTag t ? t.getAsDouble() : 0;
    }

    public float getFloat(int index) {
        return index >= 0 && index < size() && get(index) instanceof NumericTag t ? t.getAsFloat() : 0;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.list.add(tag.copy());
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(list.size());
        for (Tag tag : list) tag.write(out);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i > 0 ? "," : "").append(list.get(i));
        return sb.append(']').toString();
    }
}
