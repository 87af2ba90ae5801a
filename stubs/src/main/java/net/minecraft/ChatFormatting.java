// Stand-in for Minecraft's ChatFormatting: the colours and formats the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, WHITE, RED, GOLD, YELLOW, GREEN, AQUA, BOLD, RESET;

    /** Removes section-sign formatting codes, as a plain-text console shows them. */
    public static String stripFormatting(String text) {
        // Strips the section sign with any following character, while Minecraft strips only valid
        // format codes.
        return text == null ? null : text.replaceAll("\u00a7.", "");
    }
}
