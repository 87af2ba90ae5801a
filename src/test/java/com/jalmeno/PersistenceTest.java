/*
 * Fills the saved data with sales, a rent, resale requests, a denied request, a max price and a
 * resale tax. It then restarts the server and checks that the commands, the login message and
 * Bob's balance show the same state.
 */
package com.jalmeno;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 24: alles kommt nach Stop und Start wieder. */
class PersistenceTest extends ServerTest {
    @Test
    void savedDataComesBackAfterStopAndStart() throws Exception {
        run("join Bob", "money Bob 100000");
        sign("p1", 0, "V", "Staat", "5G", "JA");
        sign("p2", 20, "V", "Staat", "5G", "JA");
        sign("p3", 40, "M", "Staat", "1G", "TAG", "1G", "JA");
        click("Bob", 0, "JA");
        click("Bob", 20, "JA");
        click("Bob", 40, "JA");
        click("Bob", 0, "6G");
        click("Bob", 20, "7G");
        String p2 = data().getAllResellRequests().stream().filter(r -> r.regionName().equals("p2")).findFirst().get().id();
        // Bob is offline when p2 is denied, so the refusal has to wait as a notification, and that
        // notification must survive the restart.
        run("leave Bob", "cmd Admin /jalmeno resell deny " + p2, "cmd Admin /jalmeno setmax p1 9G",
                "cmd Admin /jalmeno setresell 30");

        restart();
        run("join Admin op");
        assertShows(run("cmd Admin /jalmeno list"), "Region: p1 | Konto: Staat | Preis: 500C | [VERKAUFT an Bob]",
                "Region: p2 | Konto: Staat | Preis: 500C | [VERKAUFT an Bob]");
        assertShows(run("cmd Admin /jalmeno rent info p3"), "Mieter:     Bob", "Kaution:    1 Gold");
        // Only p1's request is still open; its 6 Gold plus 30% is 780 copper, shown as 7 Gold 8
        // Iron.
        assertShows(run("cmd Admin /jalmeno resell list"), "Gebiet:     p1", "Neuer Preis (+30%) 7 Gold 8 Iron");
        assertShows(run("cmd Admin /jalmeno history p2"), "Bob kaufte von Konto Staat fuer 5 Gold");
        assertShows(run("cmd Admin /jalmeno listmax"), "p1: 9 Gold (900C)");
        assertShows(run("join Bob"), "Du hast 1 offene Weiterverkauf-Anfrage(n):", "Deine Weiterverkauf-Anfrage für p2 wurde abgelehnt.");
        // The two 5 Gold purchases cost 1000. The rent's first 1 Gold and its 1 Gold deposit cost
        // 200.
        assertEquals(100000 - 1000 - 200, balance("Bob"));
    }
}
