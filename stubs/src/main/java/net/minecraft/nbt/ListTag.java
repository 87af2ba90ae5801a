// Stand-in for Minecraft's ListTag: an ordered list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public boolean add(Tag tag) {
        return list.add(tag);
    }

    public int size() {
        return list.size();
    }

    public int getElementType() {
        return list.isEmpty() ? 0 : list.get(0).getId();
    }

    public CompoundTag getCompound(int i) {
        // Out-of-range indexes throw here; Minecraft returns an empty compound.
        return list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(int i) {
        return list.get(i) instanceof StringTag s ? s.getAsString() : "";
    }

    @Override
    public int getId() {
        return TAG_LIST;
    }
}
