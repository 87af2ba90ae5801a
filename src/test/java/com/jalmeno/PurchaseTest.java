/*
 * Drives purchases through sign clicks and chat answers. It then checks balances, the saved shop
 * state, the sale history and the JSON export, including refusals that must leave everything
 * unchanged.
 */
package com.jalmeno;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 5: eine Region kaufen, Schild anklicken und mit JA/NEIN antworten. */
class PurchaseTest extends ServerTest {
    @Test
    void twoBuyersBuyTwoRegions() throws Exception {
        run("account Bahn", "join Bob", "money Bob 1000", "join Carl", "money Carl 100000");
        sign("markt", 0, "V", "Staat", "5G", "JA");
        sign("bahnhof", 20, "V", "Bahn", "3E", "JA");
        // Only Staat's gain is checked, not its starting balance.
        long staat = balance("Staat");

        String out = click("Bob", 0, "JA");
        assertShows(out, "Möchtest du markt für 5 Gold kaufen?", "Zahlung geht an Konto: Staat",
                "[sign 1,64,1] [ VERKAUFT ]", "Kauf erfolgreich! Du hast markt für 5 Gold gekauft!");
        assertShows(click("Carl", 20, "ja"), "Kauf erfolgreich! Du hast bahnhof für 3 Emerald gekauft!");

        assertEquals(500, balance("Bob"));
        assertEquals(staat + 500, balance("Staat"));
        // 3 Emerald is 3000 copper, so Carl keeps 97000 and the new account Bahn holds exactly
        // 3000.
        assertEquals(97000, balance("Carl"));
        assertEquals(3000, balance("Bahn"));
        assertTrue(data().getShop(pos(0)).sold());
        assertEquals("Carl", data().getShop(pos(20)).buyerName());
        assertEquals(1, data().getHistoryByRegion("markt").size());
        String export = Files.readString(dir.resolve("jalmeno_export.json"));
        assertTrue(export.contains("\"buyerName\": \"Bob\"") && export.contains("\"buyerName\": \"Carl\""), export);
    }

    @Test
    void poorBuyerNoAndExpiredConfirmationAreRefused() {
        run("join Dave", "money Dave 100", "join Eve", "money Eve 5000");
        sign("wiese", 40, "V", "Staat", "5G", "JA");

        // Dave cannot pay 500 with 100. His JA then shows as plain chat, so no confirmation was
        // left waiting.
        assertShows(click("Dave", 40, "JA"), "Nicht genug Geld! Benötigt: 5 Gold", "<Dave> JA");
        assertShows(click("Eve", 40, "NEIN"), "Kauf abgebrochen.");
        // The prompt is opened and 601 ticks pass, so the late JA only reports that the
        // confirmation lapsed.
        assertShows(click("Eve", 40) + run("tick 601", "chat Eve JA"), "Kaufbestätigung abgelaufen.");

        assertFalse(data().getShop(pos(40)).sold());
        assertEquals(100, balance("Dave"));
        assertEquals(5000, balance("Eve"));
        // Once Eve has bought the region, a later click by Dave is refused as already sold.
        assertShows(click("Eve", 40, "JA") + click("Dave", 40), "Kauf erfolgreich!", "Dieses Gebiet wurde bereits verkauft!");
    }
}
