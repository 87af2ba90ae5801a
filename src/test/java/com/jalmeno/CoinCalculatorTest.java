/*
 * Pins down the coin breakdown, price parsing, two-line sign text and interval parsing. The coins
 * step by ten from Copper through Iron, Gold, Emerald and Diamond to Netherite.
 */
package com.jalmeno;

import com.jalmeno.data.JalmeNoSavedData.RentInterval;
import com.jalmeno.util.CoinCalculator;
import com.jalmeno.util.CoinCalculator.CoinBreakdown;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Muenzrechnung, Preisformate und Intervallnamen, auf denen Schilder, Dialog und Befehle beruhen. */
class CoinCalculatorTest {
    @Test
    void breakdownGoesFromTheLargestCoinDown() {
        // 123456 copper gives one coin count per digit from Netherite down. Zero counts are left
        // out of the readable text, as 1500 becoming "1 Emerald 5 Gold" shows. Negative input
        // yields all zeros.
        CoinBreakdown bd = CoinCalculator.calculate(123456);
        assertEquals(new CoinBreakdown(1, 2, 3, 4, 5, 6), bd);
        assertEquals("1 Netherite 2 Diamond 3 Emerald 4 Gold 5 Iron 6 Copper", bd.toReadableString());
        assertEquals(123456, bd.totalCopper());
        assertEquals("1 Emerald 5 Gold", CoinCalculator.calculate(1500).toReadableString());
        assertEquals(new CoinBreakdown(0, 0, 0, 0, 0, 0), CoinCalculator.calculate(-7));
    }

    @Test
    void pricesParseInBothFormatsAndBadInputGivesMinusOne() {
        assertEquals(140, CoinCalculator.parsePrice(" 140 "));
        assertEquals(123456, CoinCalculator.parsePrice("1N 2D 3E 4G 5I 6C"));
        // Coin letters may be lowercase and unspaced, so 1000 + 500 + 20 = 1520; a repeated coin
        // adds up, so "1G 1G" is 200.
        assertEquals(1520, CoinCalculator.parsePrice("1e5g2i"));
        assertEquals(200, CoinCalculator.parsePrice("1G 1G"));
        // Zero, negative amounts, unknown letters and a count too large for a long all give -1.
        for (String bad : new String[]{null, "", "abc", "0", "-5", "0G", "5X", "99999999999999999999G"}) {
            assertEquals(-1, CoinCalculator.parsePrice(bad), bad);
        }
    }

    @Test
    void signLinesSplitLongAmountsAtASpaceBeforeTheMiddle() {
        assertArrayEquals(new String[]{"1E 5G", ""}, CoinCalculator.calculate(1500).toSignLines());
        // The 19-character text "12N 3D 45E 6G 7I 8C" is cut at the space after "3D" (index 6),
        // the last one before the middle index 9.
        assertArrayEquals(new String[]{"12N 3D", "45E 6G 7I 8C"}, new CoinBreakdown(12, 3, 45, 6, 7, 8).toSignLines());
        assertArrayEquals(new String[]{"", ""}, CoinCalculator.calculate(0).toSignLines());
    }

    @Test
    void intervalsAreReadInGermanEnglishAndShort() {
        assertEquals(RentInterval.DAY, RentInterval.fromString("TAG"));
        assertEquals(RentInterval.DAY, RentInterval.fromString("d"));
        assertEquals(RentInterval.WEEK, RentInterval.fromString("Week"));
        assertEquals(RentInterval.MONTH, RentInterval.fromString("monat"));
        assertEquals(RentInterval.MONTH, RentInterval.fromString("M"));
        assertNull(RentInterval.fromString("jahr"));
        assertEquals(30 * RentInterval.DAY.millis, RentInterval.MONTH.millis);
    }
}
