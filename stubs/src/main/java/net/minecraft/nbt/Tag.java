// Stand-in for Minecraft's NBT Tag: a typed value in a CompoundTag or ListTag.
package net.minecraft.nbt;

import java.io.Serializable;

public interface Tag extends Serializable {
    int TAG_BYTE = 1;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;

    int getId();
}

/** A numeric value (byte, int or long) with the id it was written under. */
record NumericTag(long value, int getId) implements Tag {
}
