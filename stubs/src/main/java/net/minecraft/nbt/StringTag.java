// Stand-in for Minecraft's StringTag.
package net.minecraft.nbt;

public record StringTag(String getAsString) implements Tag {
    /**
     * Null is kept here; Minecraft's valueOf throws on it.
     */
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public int getId() {
        return TAG_STRING;
    }
}
