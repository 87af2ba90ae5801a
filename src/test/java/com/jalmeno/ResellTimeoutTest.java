/*
 * Tests resale-request expiry: Finn buys alt and neu and files resale requests 6000 ticks apart.
 * At the first 6000-tick mark only the online operator is reminded. After the timeout each request
 * expires in turn, and alt's notice waits until Finn rejoins.
 */
package com.jalmeno;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 10: Anfragen laufen nach 1.728.000 Ticks ab; OPs werden alle 6000 Ticks erinnert. */
class ResellTimeoutTest extends ServerTest {
    @Test
    void oldRequestsExpireAndOperatorsAreReminded() {
        run("join Finn", "money Finn 100000");
        sign("alt", 0, "V", "Staat", "5G", "JA");
        sign("neu", 20, "V", "Staat", "5G", "JA");
        click("Finn", 0, "JA");
        click("Finn", 20, "JA");
        click("Finn", 0, "6G");

        String out = run("tick 6000");
        assertShows(out, "[Admin] ⚠ [JalmeNo] Es warten 1 Weiterverkauf-Anfrage(n) auf Genehmigung! [Liste anzeigen]");
        assertFalse(out.contains("[Finn] ⚠"));
        click("Finn", 20, "7G");
        run("leave Finn", "leave Admin");

        // Alt's request has now aged 6000 + 1,722,000 + 1199 = 1,729,199 ticks, past 1,728,000.
        // Neu's request, filed after the first step, has aged only 1,723,199, so alt alone
        // expires.
        assertShows(run("tick " + (1_728_000 - 6000 + 1199)), "[sign 1,64,1] [ VERKAUFT ]", "ResellRequest #");
        assertEquals(1, data().getAllResellRequests().size());
        assertShows(run("join Finn"), "Offline-Benachrichtigungen:", "Deine Weiterverkauf-Anfrage für alt ist abgelaufen (24h Timeout).");
        // This step brings neu's request to 1,729,199 ticks as well, and Finn is online to see it
        // live.
        assertShows(run("tick 6000"), "[Finn] [JalmeNo] Deine Weiterverkauf-Anfrage für neu ist abgelaufen (24h Timeout).");
        assertTrue(data().getAllResellRequests().isEmpty());
    }
}
