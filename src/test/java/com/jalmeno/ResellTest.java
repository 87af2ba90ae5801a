/*
 * Covers resale from both sides: a buyer clicks their sold sign and answers with a price, while
 * operators list, approve or deny the requests. The outcome reaches the buyer in chat or at the
 * next login. Approval pays the requested price to the seller and reopens the shop at that price
 * plus the resale tax.
 */
package com.jalmeno;

import com.jalmeno.data.JalmeNoSavedData;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 8, 9, 11 und 23: Weiterverkauf anbieten, genehmigen/ablehnen/auflisten, Login-Nachrichten, Steuer. */
class ResellTest extends ServerTest {
    /**
     * Places a 5 Gold sale sign paying Staat and has the player buy it.
     */
    static void bought(String player, String region, int x) {
        sign(region, x, "V", "Staat", "5G", "JA");
        click(player, x, "JA");
    }

    /**
     * Looks up a request by region and gives null when none is open.
     */
    static JalmeNoSavedData.ResellRequest request(String region) {
        return data().getAllResellRequests().stream().filter(r -> r.regionName().equals(region)).findFirst().orElse(null);
    }

    @Test
    void buyersOfferTheirRegionsForResale() {
        run("join Bob", "money Bob 100000");
        bought("Bob", "h1", 0);
        bought("Bob", "h2", 20);
        run("cmd Admin /jalmeno setmax h2 1E");

        // Answering "8G" files the request, marks the sign as pending and notifies the operator.
        assertShows(click("Bob", 0, "8G"), "Bitte gib den neuen Preis", "[sign 1,64,1] [ AUSSTEHEND ] | Warte auf OP",
                "[Bob] [JalmeNo] Deine Anfrage wurde eingereicht!", "[Admin] [JalmeNo] Neue Weiterverkauf-Anfrage von Bob",
                "[Admin]   Region: h1 | Betrag: 8 Gold");
        // "2E" is over the 1 Emerald cap and is refused, but the prompt stays open, so "9G" is
        // still accepted.
        assertShows(click("Bob", 20, "2E", "9G"), "Preis zu hoch! Maximum für h2: 1 Emerald", "Region: h2 | Betrag: 9 Gold");
        assertEquals(800, request("h1").requestedPrice());
        assertEquals("Bob", request("h2").sellerName());
    }

    @Test
    void operatorsListApproveAndDenyRequests() {
        run("join Carl", "money Carl 100000", "cmd Admin /jalmeno setresell 10");
        bought("Carl", "g1", 40);
        bought("Carl", "g2", 60);
        click("Carl", 40, "10G");
        click("Carl", 60, "7G");

        // The payout is the 10 Gold asked, 1000 copper, and the new price adds the 10% tax: 1100,
        // shown as 1 Emerald 1 Gold.
        assertShows(run("cmd Admin /jalmeno resell list"), "Gebiet:     g1", "Verkäufer:  Carl", "Auszahlung: 1 Emerald",
                "Neuer Preis (+10%) 1 Emerald 1 Gold");
        long carl = balance("Carl");
        String id = request("g1").id();
        assertShows(run("cmd Admin /jalmeno resell approve " + id), "[sign 41,64,1] [Verkauf] | g1 | 1E 1G | >> Kaufen <<",
                "[Carl] [JalmeNo] Deine Weiterverkauf-Anfrage wurde genehmigt!",
                "Anfrage " + id + " genehmigt! Carl erhält 1 Emerald. Neuer Shop-Preis: 1 Emerald 1 Gold (Konto: Staat)");
        assertEquals(carl + 1000, balance("Carl"));
        // Approval resets the shop to unsold with no buyer, at the taxed price, paying Staat.
        assertEquals(new JalmeNoSavedData.ShopEntry(pos(40), "Staat", "g1", 1100, false, null, null), data().getShop(pos(40)));

        assertShows(run("cmd Admin /jalmeno resell deny " + request("g2").id()), "[sign 61,64,1] [ VERKAUFT ]",
                "[Carl] [JalmeNo] Deine Weiterverkauf-Anfrage für g2 wurde abgelehnt.", "Schild zurück auf VERKAUFT gesetzt.");
        assertTrue(data().getShop(pos(60)).sold());
        assertNull(request("g1"));
        assertNull(request("g2"));
        // Deny takes the request id, not the region name.
        assertShows(run("cmd Admin /jalmeno resell deny g2"), "Keine Anfrage mit ID 'g2' gefunden.");
    }

    @Test
    void loginShowsOpenRequestsOfflineNotificationsAndCountForOperators() {
        run("join Emma", "money Emma 100000");
        bought("Emma", "n1", 100);
        bought("Emma", "n2", 120);
        bought("Emma", "n3", 140);
        click("Emma", 100, "6G");
        click("Emma", 120, "7G");
        click("Emma", 140, "8G");
        // Emma is offline while n1 is approved and n2 denied, so both results are kept for her
        // next login.
        run("leave Emma", "cmd Admin /jalmeno resell approve " + request("n1").id(),
                "cmd Admin /jalmeno resell deny " + request("n2").id());

        assertShows(run("join Emma"), "Du hast 1 offene Weiterverkauf-Anfrage(n):", "Region: n3 | Betrag: 8 Gold",
                "Warte auf OP-Genehmigung.", "Offline-Benachrichtigungen:", "Deine Weiterverkauf-Anfrage wurde genehmigt!",
                "Region: n1 | Ausgezahlt: 6 Gold", "Deine Weiterverkauf-Anfrage für n2 wurde abgelehnt.");
        // A second login shows no offline notifications, because the first login cleared them.
        assertFalse(run("leave Emma", "join Emma").contains("Offline-Benachrichtigungen"));
        int open = data().getAllResellRequests().size();
        // The operator's count is read from saved data rather than fixed in the test.
        assertShows(run("join Admin op"), open + " offene Weiterverkauf-Anfrage(n) warten auf Genehmigung!",
                "/jalmeno resell list zum Anzeigen");
    }

    @Test
    void resellTaxIsStoredExportedAndUsed() throws Exception {
        run("join Dana", "money Dana 100000");
        bought("Dana", "t1", 80);
        click("Dana", 80, "2E");

        assertShows(run("cmd Admin /jalmeno setresell 25"), "Weiterverkauf-Steuer gesetzt auf 25%");
        assertEquals(25, data().getResellTaxPercent());
        assertTrue(Files.readString(dir.resolve("jalmeno_export.json")).contains("\"resellTaxPercent\": 25"));
        // 2 Emerald plus 25% is 2500 copper, shown as 2 Emerald 5 Gold; approval then uses the
        // same price.
        assertShows(run("cmd Admin /jalmeno resell list"), "Neuer Preis (+25%) 2 Emerald 5 Gold");
        run("cmd Admin /jalmeno resell approve " + request("t1").id());
        assertEquals(2500, data().getShop(pos(80)).priceCopper());
        // 101 is refused by the command's integer argument, which stops at 100.
        assertShows(run("cmd Admin /jalmeno setresell 101"), "Integer must not be more than 100, found 101");
    }
}
