/*
 * Tests the chat dialog started by /jalmeno schild. The first answer is the type: V for sale, M
 * for rent, MK for rent-to-own. Then come the region (only if it is not detected), the account and
 * the price. Rent signs add an interval and a deposit, MK adds a total price before the deposit,
 * and JA confirms. The tests check the sign text, the stored entry in copper, and the rejection of
 * bad answers.
 */
package com.jalmeno;

import com.jalmeno.data.JalmeNoSavedData;
import com.jalmeno.data.JalmeNoSavedData.RentEntry;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Jobs 2-4: Schilder einrichten mit /jalmeno schild und dem Chat-Dialog; dazu die Ablehnungen des Dialogs. */
class SignSetupTest extends ServerTest {
    @Test
    void saleSignsWithDetectedAndTypedRegion() {
        run("account Bahn");
        // Admin owns nord, so the region is detected and the dialog never asks for it.
        String out = sign("nord", 0, "V", "Staat", "5G", "JA");
        assertShows(out, "Gebiet: nord", "[sign 1,64,1] [Verkauf] | nord | 5G | >> Kaufen <<", "Kaufschild erstellt!");

        // Region ohne Besitzer wird nicht erkannt und muss getippt werden; Konto "bah" findet "Bahn" unscharf.
        run("region sued 0 60 100 9 80 109");
        // sued has no owner, so its name is typed before the account.
        out = setUpSign("Admin", 1, 64, 101, "V", "sued", "bah", "2E 5G", "JA");
        assertShows(out, "Kein Gebiet automatisch erkannt", "Gebietsname: sued", "Konto: bah",
                "[sign 1,64,101] [Verkauf] | sued | 2E 5G | >> Kaufen <<");

        assertEquals(new JalmeNoSavedData.ShopEntry(pos(0), "Staat", "nord", 500, false, null, null), data().getShop(pos(0)));
        // 2E 5G adds up to 2 × 1000 + 500 = 2500 copper.
        assertEquals(2500, data().findActiveShopByRegion("sued").priceCopper());
    }

    @Test
    void rentSignsWithIntervalAndDeposit() {
        String out = sign("ost", 20, "M", "Staat", "2G", "WOCHE", "1G", "JA");
        assertShows(out, "Miete:   2 Gold/Woche", "Kaution: 1 Gold", "[sign 21,64,1] [Miete] | ost | 2G/Woche | >> Mieten <<");
        // Lower-case m, tag and ja are accepted. 'keine' means no deposit and is stored as 0.
        out = sign("west", 40, "m", "Staat", "3E", "tag", "keine", "ja");
        assertShows(out, "Kaution: keine", "[sign 41,64,1] [Miete] | west | 3E/Tag | >> Mieten <<", "Mietschild erstellt!");

        // 2G/Woche is stored as 200 copper per WEEK, with a 1G deposit of 100 copper.
        assertEquals(new RentEntry(pos(20), "Staat", null, null, "ost", 200, JalmeNoSavedData.RentInterval.WEEK, 100,
                0, 0, false, JalmeNoSavedData.RentType.MIETE, 0, 0), data().getRentEntry(pos(20)));
        assertEquals(0, data().getRentEntry(pos(40)).depositCopper());
    }

    @Test
    void rentToOwnSignsWithTotalPrice() {
        // The answers are 1G per month, a 10G total (1000 copper, shown as 1 Emerald) and a 5I
        // deposit, which is stored as 50 copper.
        String out = sign("haus", 60, "MK", "Staat", "1G", "MONAT", "10G", "5I", "JA");
        assertShows(out, "Kaufpr.: 1 Emerald", "[sign 61,64,1] [Mietkauf] | haus | 1G/Monat | >> Mieten <<",
                "Mietkaufschild erstellt!", "Gesamtkaufpreis: 1 Emerald");
        // hof's total of 4G (400 copper) is above its 2G rent, so it is accepted. Its deposit is
        // 0.
        sign("hof", 80, "MK", "Staat", "2G", "TAG", "4G", "0", "JA");

        RentEntry haus = data().getRentEntry(pos(60));
        assertEquals(JalmeNoSavedData.RentType.MIETKAUF, haus.rentType());
        assertEquals(1000, haus.totalPurchasePrice());
        assertEquals(50, haus.depositCopper());
        assertEquals(400, data().getRentEntry(pos(80)).totalPurchasePrice());
    }

    @Test
    void dialogRejectsBadAnswersAndAsksAgain() {
        // setmax caps prices in frei at 10G.
        run("region frei 0 60 200 9 80 209", "cmd Admin /jalmeno setmax frei 10G");
        // Each bad answer is followed by a good one: X then MK, gibtsnicht then frei, Niemand then
        // Staat, 0 then 5G, jahr then TAG. A 5G total does not exceed the 5G rent, so 50G follows.
        // abc is a bad deposit, and ABBRECHEN cancels.
        String out = setUpSign("Admin", 1, 64, 201, "X", "MK", "gibtsnicht", "frei", "Niemand", "Staat",
                "0", "5G", "jahr", "TAG", "5G", "50G", "abc", "ABBRECHEN");
        assertShows(out, "Ungültiger Typ!", "'gibtsnicht' existiert nicht in RegionGuard!",
                "'Niemand' existiert nicht in Lightman's Currency!", "Ungültiger Preis!", "Ungültiges Intervall!",
                "Gesamtkaufpreis muss größer als der Mietpreis sein!", "Ungültige Kaution!", "Schild-Erstellung abgebrochen.");
        assertNull(data().getRentEntry(new BlockPos(1, 64, 201)));
        // After cancelling, the dialog no longer takes the chat, so the line shows as normal chat.
        assertShows(run("chat Admin hallo"), "<Admin> hallo");

        // 11G is above the 10G maximum, which is shown as 1 Emerald, and 9G is accepted.
        // 'vielleicht' makes the dialog ask for JA or NEIN again, and NEIN cancels.
        out = setUpSign("Admin", 2, 64, 201, "V", "frei", "Staat", "11G", "9G", "vielleicht", "NEIN");
        assertShows(out, "Preis zu hoch! Maximum für frei: 1 Emerald", "Preis:   9 Gold", "Bitte JA oder NEIN eingeben:",
                "Schild-Erstellung abgebrochen.");
        assertNull(data().findActiveShopByRegion("frei"));

        // Ein zweites Verkaufsschild fuer eine Region mit aktivem Shop wird als verkauft markiert.
        sign("doppel", 100, "V", "Staat", "1G", "JA");
        // This sign is also in doppel, whose first shop is still active, so it reads VERKAUFT and
        // no shop is stored for it.
        out = setUpSign("Admin", 102, 64, 2, "V", "Staat", "2G", "JA");
        assertShows(out, "existiert bereits ein aktiver Shop von Konto Staat", "[sign 102,64,2] [ VERKAUFT ]");
        assertFalse(data().hasShop(new BlockPos(102, 64, 2)));
    }
}
