// Stand-in for Minecraft's CompoundTag: named tags; missing keys read as 0, "" or empty.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, new NumericTag(value, TAG_LONG));
    }

    public void putInt(String key, int value) {
        tags.put(key, new NumericTag(value, TAG_INT));
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, new NumericTag(value ? 1 : 0, TAG_BYTE));
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        // Only the exact id matches; Minecraft's contains also accepts 99 for any numeric tag.
        return tag != null && tag.getId() == type;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public long getLong(String key) {
        return tags.get(key) instanceof NumericTag n ? n.value() : 0L;
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        return getLong(key) != 0;
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under the key if its elements have the given type (or it is empty), else an empty list. */
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.size() == 0 || list.getElementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    @Override
    public int getId() {
        return TAG_COMPOUND;
    }
}
