package com.jalmeno.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Währungslogik für JalmeNo (5 Münzarten, Kupfer als Basis, alles int/long).
 *
 * Hierarchie (absteigend):
 *   Netherite > Diamond > Emerald > Gold > Iron > Copper
 *
 * Wechselkurse (Kupfer-Basis):
 *   1 Iron      = 10 Kupfer
 *   1 Gold      = 100 Kupfer
 *   1 Emerald   = 1.000 Kupfer
 *   1 Diamond   = 10.000 Kupfer
 *   1 Netherite = 100.000 Kupfer
 */
public class CoinCalculator {

    /**
     * All amounts are whole copper; each tier is worth ten times the one below it.
     */
    public static final long COPPER_PER_IRON      = 10L;
    public static final long COPPER_PER_GOLD      = 100L;
    public static final long COPPER_PER_EMERALD   = 1_000L;
    public static final long COPPER_PER_DIAMOND   = 10_000L;
    public static final long COPPER_PER_NETHERITE = 100_000L;

    // -------------------------------------------------------------------------
    // Ergebnis-Record
    // -------------------------------------------------------------------------

    public record CoinBreakdown(
            long netherite,
            long diamond,
            long emerald,
            long gold,
            long iron,
            long copper) {

        /**
         * Schild-Zeilen für das Wand-/Standschild.
         * Format: "1N 2D 3E 4G 5I 6C"
         * Münzarten mit 0 werden weggelassen; über 15 Zeichen wird
         * am Leerzeichen vor der Mitte auf zwei Zeilen aufgeteilt.
         */
        public String[] toSignLines() {
            // Order is highest coin first; a trailing space is left after each unit and removed by
            // trim below.
            StringBuilder sb = new StringBuilder();
            if (netherite > 0) sb.append(netherite).append("N ");
            if (diamond > 0)    sb.append(diamond).append("D ");
            if (emerald > 0)    sb.append(emerald).append("E ");
            if (gold > 0)       sb.append(gold).append("G ");
            if (iron > 0)       sb.append(iron).append("I ");
            if (copper > 0)     sb.append(copper).append("C");

            // All-zero input yields an empty first line.
            String full = sb.toString().trim();
            // Fifteen characters is the width budget for one sign line.
            if (full.length() <= 15) {
                return new String[]{full, ""};
            } else {
                // Split at the last space at or before the middle, e.g. "12N 3D 45E 6G 7I 8C" (19
                // chars) has middle 9 and splits at the space at index 6, giving "12N 3D" and "45E
                // 6G 7I 8C". Without a space before the middle the string is cut at the middle
                // itself.
                int mid = full.length() / 2;
                int splitAt = full.lastIndexOf(' ', mid);
                if (splitAt < 0) splitAt = mid;
                return new String[]{
                        full.substring(0, splitAt).trim(),
                        full.substring(splitAt).trim()
                };
            }
        }

        /** Lesbarer String mit ausgeschriebenen Münznamen. */
        public String toReadableString() {
            StringBuilder sb = new StringBuilder();
            if (netherite > 0) sb.append(netherite).append(" Netherite ");
            if (diamond > 0)    sb.append(diamond).append(" Diamond ");
            if (emerald > 0)    sb.append(emerald).append(" Emerald ");
            if (gold > 0)       sb.append(gold).append(" Gold ");
            if (iron > 0)       sb.append(iron).append(" Iron ");
            if (copper > 0)     sb.append(copper).append(" Copper");
            return sb.toString().trim();
        }

        /**
         * Inverse of calculate for non-negative parts; large coin counts can overflow long.
         */
        public long totalCopper() {
            return netherite * COPPER_PER_NETHERITE
                 + diamond   * COPPER_PER_DIAMOND
                 + emerald   * COPPER_PER_EMERALD
                 + gold      * COPPER_PER_GOLD
                 + iron      * COPPER_PER_IRON
                 + copper;
        }
    }

    // -------------------------------------------------------------------------
    // Haupt-Methoden
    // -------------------------------------------------------------------------

    public static CoinBreakdown calculate(long totalCopper) {
        // Zero and negative totals both map to the empty breakdown.
        if (totalCopper <= 0) {
            return new CoinBreakdown(0, 0, 0, 0, 0, 0);
        }
        // Greedy breakdown from largest coin down, e.g. 123456 copper gives 1N 2D 3E 4G 5I 6C.
        long rem = totalCopper;
        long n = rem / COPPER_PER_NETHERITE; rem %= COPPER_PER_NETHERITE;
        long d = rem / COPPER_PER_DIAMOND;   rem %= COPPER_PER_DIAMOND;
        long e = rem / COPPER_PER_EMERALD;   rem %= COPPER_PER_EMERALD;
        long g = rem / COPPER_PER_GOLD;      rem %= COPPER_PER_GOLD;
        long i = rem / COPPER_PER_IRON;      rem %= COPPER_PER_IRON;
        long c = rem;
        return new CoinBreakdown(n, d, e, g, i, c);
    }

    /**
     * Parst Preis-String vom Schild.
     *
     * Format 1 (einfache Kupfer-Zahl): "140"
     * Format 2 (gemischt): "1N 2D 3E 4G 5I 6C"
     *
     * Groß- und Kleinbuchstaben werden akzeptiert.
     * Rückgabe: Kupfer (long) oder -1 bei Fehler.
     */
    public static long parsePrice(String text) {
        if (text == null) return -1;
        text = text.trim();
        if (text.isEmpty()) return -1;

        // Versuche Zahl-only (reine Kupfer-Angabe)
        try {
            // A bare integer is read as copper; zero or negative is rejected with -1.
            long plain = Long.parseLong(text);
            return plain > 0 ? plain : -1;
        } catch (NumberFormatException ignored) {}

        // Gemischtes Format
        long total = 0L;
        boolean anyFound = false;

        // Pro Token parsen: <Zahl><N|D|E|G|I|C>, Groß-/Kleinschreibung egal
        Pattern p = Pattern.compile(
                "(\\d+)\\s*([NnDdEeGgIiCc])", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        while (m.find()) {
            // A digit run too long for a long is an error like any other, so -1 is returned.
            long val;
            try {
                val = Long.parseLong(m.group(1));
            } catch (NumberFormatException e) {
                return -1;
            }
            String unit = m.group(2).toUpperCase();
            anyFound = true;
            // Repeated units add up, so "1G 1G" is 200 copper. An amount too large for a long is -1.
            try {
                total = Math.addExact(total, switch (unit) {
                    case "N" -> Math.multiplyExact(val, COPPER_PER_NETHERITE);
                    case "D" -> Math.multiplyExact(val, COPPER_PER_DIAMOND);
                    case "E" -> Math.multiplyExact(val, COPPER_PER_EMERALD);
                    case "G" -> Math.multiplyExact(val, COPPER_PER_GOLD);
                    case "I" -> Math.multiplyExact(val, COPPER_PER_IRON);
                    case "C" -> val;
                    default  -> 0L;
                });
            } catch (ArithmeticException e) {
                return -1;
            }
        }
        // Returns -1 when no token matched or the sum is not positive.
        return (anyFound && total > 0) ? total : -1;
    }
}
