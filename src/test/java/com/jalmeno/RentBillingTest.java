/*
 * Each case sets a rent's next payment, runs 1200 ticks and checks the chat output, the balances
 * and the saved rent entry.
 */
package com.jalmeno;

import com.jalmeno.data.JalmeNoSavedData.RentEntry;

import org.junit.jupiter.api.Test;

import static com.jalmeno.data.JalmeNoSavedData.RentInterval.WEEK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 7: Mietabrechnung alle 1200 Ticks, mit Warnung, Abbuchung, Rauswurf und Abschluss des Mietkaufs. */
class RentBillingTest extends ServerTest {
    /** Verlegt die naechste Zahlung in die Vergangenheit (erlaubt fuer Job 7). */
    static void dueNow(int x) {
        // One second in the past is enough to make the entry due on the next billing run.
        RentEntry rent = data().getRentEntry(pos(x));
        data().updateRentEntry(rent.withNextPayment(System.currentTimeMillis() - 1000));
    }

    @Test
    void dueRentsAreChargedAndRescheduled() {
        run("join Bob", "money Bob 10000");
        // The sign arguments after the account are rent, interval and deposit; both deposits are 0
        // here.
        sign("a1", 0, "M", "Staat", "1G", "TAG", "0", "JA");
        sign("a2", 20, "M", "Staat", "2G", "WOCHE", "0", "JA");
        click("Bob", 0, "JA");
        click("Bob", 20, "JA");
        dueNow(0);
        dueNow(20);
        long staat = balance("Staat");

        assertShows(run("tick 1200"), "Miete für a1 bezahlt: 1 Gold → Konto Staat", "Miete für a2 bezahlt: 2 Gold → Konto Staat");
        // Renting cost 100 + 200 up front and billing another 300, so 10000 - 600 = 9400.
        assertEquals(9400, balance("Bob"));
        assertEquals(staat + 300, balance("Staat"));
        // After the charge, the next payment lies one week from now, within a minute.
        assertTrue(Math.abs(data().getRentEntry(pos(20)).nextPaymentTime() - System.currentTimeMillis() - WEEK.millis) < 60_000);
        // A second run charges nothing, because neither rent is due again.
        run("tick 1200");
        assertEquals(9400, balance("Bob"));
    }

    @Test
    void warningIsSentOnceBeforeTheDueDay() {
        run("join Cleo", "money Cleo 10000");
        sign("w1", 40, "MK", "Staat", "1G", "WOCHE", "5G", "0", "JA");
        click("Cleo", 40, "JA");
        // A payment due ninety minutes ahead triggers the warning, which prints it as 1 whole
        // hour.
        data().updateRentEntry(data().getRentEntry(pos(40)).withNextPayment(System.currentTimeMillis() + 90 * 60_000));

        assertShows(run("tick 1200"), "Deine Miete für w1 ist in 1 Stunden fällig!", "Betrag: 1 Gold | Intervall: Woche",
                "Mietkauf-Fortschritt: 1 Gold / 5 Gold");
        assertTrue(data().getRentEntry(pos(40)).warned());
        assertFalse(run("tick 1200").contains("w1 ist in"));
        // Only the first week's 1 Gold was paid; the warning itself charges nothing.
        assertEquals(9900, balance("Cleo"));
    }

    @Test
    void failedChargeEvictsAndTheDepositGoesToTheOwner() {
        run("join Dirk", "money Dirk 300");
        sign("f1", 60, "M", "Staat", "2G", "WOCHE", "1G", "JA");
        // Dirk's 300 covers exactly the first 2 Gold and the 1 Gold deposit, so the due charge
        // fails at a balance of zero.
        click("Dirk", 60, "JA");
        dueNow(60);
        long staat = balance("Staat");

        assertShows(run("tick 1200"), "Deine Kaution für f1 wurde einbehalten (Zahlungsausfall)! → Konto Staat",
                "Deine Miete für f1 wurde gekündigt (Zahlungsausfall)!", "[sign 61,64,1] [Miete] | f1 | 2G/Woche | >> Mieten <<");
        // The kept deposit goes to Staat, the renter is cleared and the sign offers the region
        // again.
        assertEquals(staat + 100, balance("Staat"));
        assertEquals(0, balance("Dirk"));
        assertNull(data().getRentEntry(pos(60)).renterUUID());
        assertEquals("PAYMENT_FAILED", data().getRentHistoryByRegion("f1").get(0).endReason());
    }

    @Test
    void rentToOwnCountsPaymentsAndCompletesThePurchase() {
        run("join Ella", "money Ella 10000");
        // The rent is 2 Gold weekly toward a 5 Gold total, with a 3 Gold deposit; the first
        // payment already leaves 3 Gold to go.
        sign("k1", 80, "MK", "Staat", "2G", "WOCHE", "5G", "3G", "JA");
        assertShows(click("Ella", 80, "JA"), "[sign 81,64,1] [Mietkauf] | k1 | Ella | Noch: 3G");
        dueNow(80);

        assertShows(run("tick 1200"), "Mietkauf-Zahlung für k1: 2 Gold", "Fortschritt: 4 Gold / 5 Gold (Noch: 1 Gold)",
                "[sign 81,64,1] [Mietkauf] | k1 | Ella | Noch: 1G");
        assertEquals(400, data().getRentEntry(pos(80)).paidSoFar());
        dueNow(80);
        // The last charge is cut to the 1 Gold still owed. The deposit comes back, the rent entry
        // is removed and a 500-copper sale is recorded.
        assertShows(run("tick 1200"), "Mietkauf-Zahlung für k1: 1 Gold", "Kaution zurückgezahlt: 3 Gold", "Mietkauf abgeschlossen! k1 gehört dir jetzt!",
                "[sign 81,64,1] [ VERKAUFT ] | Ella");
        assertNull(data().getRentEntry(pos(80)));
        assertEquals(9500 - 200 - 100 + 300, balance("Ella"));
        assertEquals(500, data().getHistoryByRegion("k1").get(0).priceCopper());
    }
}
