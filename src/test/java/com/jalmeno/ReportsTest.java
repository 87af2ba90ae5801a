/*
 * Builds sales, a rent sign and a resale request, then checks that the report commands print them.
 * These are the shop list, info, history, stats, search, market, mystatus and the max-price
 * commands.
 */
package com.jalmeno;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** Jobs 17 und 18: Berichte und Maximalpreise. */
class ReportsTest extends ServerTest {
    @Test
    void reportsShowWhatTheSavedDataHolds() {
        run("account Bahn", "join Bob", "money Bob 100000", "join Carl");
        sign("m1", 0, "V", "Staat", "5G", "JA");
        sign("m2", 20, "V", "Bahn", "3G", "JA");
        sign("m3", 40, "V", "Staat", "1E", "JA");
        sign("m4", 60, "M", "Bahn", "1G", "TAG", "0", "JA");
        click("Bob", 0, "JA");
        click("Bob", 0, "7G");
        // The request id is read back from saved data because the reports print it.
        String id = data().getAllResellRequests().get(0).id();

        // The list counts three shops; the rent sign m4 is not among them.
        assertShows(run("cmd Admin /jalmeno list"), "Alle Shops (3):",
                "Region: m1 | Konto: Staat | Preis: 500C | [VERKAUFT an Bob] | Pos: 1,64,1",
                "Region: m2 | Konto: Bahn | Preis: 300C | [AKTIV] | Pos: 21,64,1");
        assertShows(run("cmd Admin /jalmeno info m1", "cmd Admin /jalmeno info nix"), "=== [JalmeNo] Info: m1 ===",
                "Schild: 1,64,1 | Konto: Staat | Preis: 5 Gold | Status: VERKAUFT an Bob", "Offene Anfragen: 1",
                "Anfrage #" + id + " von Bob | Betrag: 7 Gold", "Keine Daten fuer Region 'nix' gefunden.");
        assertShows(run("cmd Admin /jalmeno history m1"), "Kaufhistorie: m1 (1 Eintraege)",
                "Bob kaufte von Konto Staat fuer 5 Gold (Tick ");
        // Active counts the two unsold shops, and revenue is the one 500-copper purchase.
        assertShows(run("cmd Admin /jalmeno stats"), "Shops gesamt:    3", "Aktive Shops:    2", "Verkaufte Shops: 1",
                "Offene Anfragen: 1", "Käufe gesamt:    1", "Gesamtumsatz:    5 Gold (500C)", "Top-Käufer:      Bob (1x)",
                "Top-Konto:       Staat (1x)");
        // Searching for "bahn" finds the Bahn account's shop and rent sign, so account matching
        // ignores case.
        assertShows(run("cmd Admin /jalmeno search bahn", "cmd Admin /jalmeno search Niemand"), "Suche: bahn",
                "Shops (1):", "m2 | 3 Gold | AKTIV", "Miet-Schilder (1):", "m4 | 1 Gold/Tag | FREI",
                "Keine Einträge für Konto 'Niemand' gefunden.");
        // Only unsold shops are offered, numbered in order; m1 is sold, so m2 and m3 appear.
        assertShows(run("cmd Carl /jalmeno market"), "Marktplatz – Aktive Angebote (2)", "#1 m2 – 3 Gold (Konto: Bahn)",
                "#2 m3 – 1 Emerald (Konto: Staat)");
        // The console's run of mystatus is refused because the console is not a player.
        assertShows(run("cmd Bob /jalmeno mystatus", "cmd console /jalmeno mystatus"), "Mein Status – JalmeNo",
                "Gekaufte Gebiete: 1", "m1 (Konto: Staat | 5 Gold)", "Offene Weiterverkauf-Anfragen: 1",
                "m1 – ID: " + id + " | 7 Gold (ausstehend)", "[console] [JalmeNo] Nur für Spieler verfügbar.");
        // Bob owns no sale sign, so the section is left out rather than shown empty.
        assertFalse(run("cmd Bob /jalmeno mystatus").contains("Aktive Verkaufsangebote"));
        // A sign paying to an account named Carl counts as Carl's own offer.
        sign("m5", 80, "V", "Carl", "2G", "JA");
        assertShows(run("cmd Carl /jalmeno mystatus"), "Aktive Verkaufsangebote: 1", "m5 – 2 Gold (Konto: Carl)");
        assertShows(run("cmd Carl /jalmeno list"), "[Carl] Unknown or incomplete command");
    }

    @Test
    void maxPricesAreSetListedAndRemoved() {
        // A price may span several words, as in "1D 5G" = 10000 + 500.
        assertShows(run("cmd Admin /jalmeno setmax Wald 2E", "cmd Admin /jalmeno setmax Feld 1D 5G"),
                "Maximaler Preis für Wald gesetzt auf 2 Emerald (2000C)", "Maximaler Preis für Feld gesetzt auf 1 Diamond 5 Gold (10500C)");
        // Region names are listed in lowercase.
        assertShows(run("cmd Admin /jalmeno listmax"), "=== Maximale Preise (2) ===", "wald: 2 Emerald (2000C)",
                "feld: 1 Diamond 5 Gold (10500C)");
        // Removing wald twice makes the second call report that no max price is set.
        assertShows(run("cmd Admin /jalmeno removemax wald", "cmd Admin /jalmeno removemax wald", "cmd Admin /jalmeno listmax"),
                "Maximaler Preis für wald entfernt.", "Kein maximaler Preis für 'wald' gesetzt.", "=== Maximale Preise (1) ===");
        assertShows(run("cmd Admin /jalmeno setmax Wald viel"), "Ungültiger Preis! Erlaubte Formate: 500, 5G");
    }
}
