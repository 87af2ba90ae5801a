// Stand-in for Minecraft's ChatFormatting: the colours and formats with their section-sign codes.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY('8'), GRAY('7'), WHITE('f'), RED('c'), GOLD('6'), YELLOW('e'), GREEN('a'), AQUA('b'),
    BOLD('l'), RESET('r');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    /** Removes section-sign formatting codes, as a plain-text console shows them. */
    public static String stripFormatting(String text) {
        return text == null ? null : text.replaceAll("\u00a7.", "");
    }
}
