/*
 * Exercises renting through sign clicks and the rent commands, checking chat output, balances,
 * saved rent entries and rent history. Operator commands must answer ordinary players with an
 * unknown-command error.
 */
package com.jalmeno;

import com.jalmeno.data.JalmeNoSavedData.RentEntry;

import org.junit.jupiter.api.Test;

import static com.jalmeno.data.JalmeNoSavedData.RentInterval.DAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 6 und 19-22: mieten, Miet-Berichte, kuendigen, verlaengern, selbst austreten. */
class RentTest extends ServerTest {
    @Test
    void renterPaysFirstIntervalAndDeposit() {
        run("join Bob", "money Bob 10000", "join Carl", "money Carl 10000");
        // r1 costs 2 Gold a day with a 1 Gold deposit, so 3 Gold is due now; r2 has no deposit.
        sign("r1", 0, "M", "Staat", "2G", "TAG", "1G", "JA");
        sign("r2", 20, "M", "Staat", "3G", "WOCHE", "0", "JA");
        sign("v1", 160, "V", "Staat", "5G", "JA");
        long staat = balance("Staat");

        String out = click("Bob", 0, "JA");
        assertShows(out, "Möchtest du r1 mieten?", "Jetzt fällig: 3 Gold", "[sign 1,64,1] [Miete] | r1 | VERMIETET | Bob",
                "Miete erfolgreich! Du mietest jetzt r1!", "Kaution hinterlegt: 1 Gold");
        // Carl first clicks the sale sign v1 without answering. His later balance of 9700 shows
        // that the JA paid only r2's 3 Gold, not v1's 5 Gold.
        click("Carl", 160);
        assertShows(click("Carl", 20, "JA"), "Du mietest jetzt r2!");

        assertEquals(9700, balance("Bob"));
        assertEquals(9700, balance("Carl"));
        // Staat gains only the rents, 2 + 3 Gold; Bob's deposit is not paid to it.
        assertEquals(staat + 500, balance("Staat"));
        RentEntry r1 = data().getRentEntry(pos(0));
        assertEquals("Bob", r1.renterName());
        assertTrue(Math.abs(r1.nextPaymentTime() - System.currentTimeMillis() - DAY.millis) < 60_000);
        assertShows(click("Bob", 0), "Dein Mietvertrag:", "Gebiet: r1 | Miete: 2 Gold/Tag", "Kaution hinterlegt: 1 Gold",
                "Zum Kündigen: /jalmeno rent leave r1");
        assertShows(click("Carl", 0), "Dieses Gebiet ist bereits vermietet!");
    }

    @Test
    void rentListInfoAndHistory() {
        run("join Dora", "money Dora 10000");
        sign("b1", 40, "M", "Staat", "1G", "TAG", "0", "JA");
        // The arguments after the account for a rent-to-own sign are rent, interval, total price
        // and deposit, here 9 Gold and 5 Gold.
        sign("b2", 60, "MK", "Staat", "2G", "WOCHE", "9G", "5G", "JA");
        click("Dora", 60, "JA");

        assertShows(run("cmd Admin /jalmeno rent list"), "b1 | 1 Gold/Tag | Konto: Staat | FREI",
                "b2 | 2 Gold/Woche | Konto: Staat | VERMIETET an Dora");
        assertShows(run("cmd Admin /jalmeno rent info b2"), "Miet-Info: b2", "Miete:      2 Gold/Woche",
                "Kaution:    5 Gold", "Status:     VERMIETET", "Mieter:     Dora");
        assertShows(run("cmd Admin /jalmeno renthistory b2"), "Keine Miethistorie für Region 'b2'.");
        run("cmd Dora /jalmeno rent leave b2");
        assertShows(run("cmd Admin /jalmeno renthistory b2"), "Miethistorie: b2 (1)",
                "Dora mietete 2 Gold/Woche | Dauer: 0 Min | Grund: SELF_LEAVE");
        // Dora, a plain player, gets no rent list command.
        assertShows(run("cmd Dora /jalmeno rent list"), "Unknown or incomplete command");
    }

    @Test
    void operatorCancelsRentAndRefundsDeposit() {
        run("join Emil", "money Emil 10000");
        sign("c1", 80, "M", "Staat", "2G", "TAG", "3G", "JA");
        click("Emil", 80, "JA");

        assertShows(run("cmd Emil /jalmeno rent cancel c1"), "Unknown or incomplete command");
        // Cancelling returns the whole 3 Gold deposit and frees the sign: Emil paid 500 and got
        // 300 back, leaving 9800.
        assertShows(run("cmd Admin /jalmeno rent cancel c1"), "Mietvertrag für c1 gekündigt. Mieter: Emil",
                "[Emil] [JalmeNo] Kaution zurückgezahlt: 3 Gold", "[Emil] [JalmeNo] Dein Mietvertrag für c1 wurde gekündigt.",
                "[sign 81,64,1] [Miete] | c1 | 2G/Tag | >> Mieten <<");
        assertEquals(9800, balance("Emil"));
        assertNull(data().getRentEntry(pos(80)).renterUUID());
        assertEquals("CANCELLED", data().getRentHistoryByRegion("c1").get(0).endReason());
        assertShows(run("cmd Admin /jalmeno rent cancel c1"), "Region 'c1' ist nicht vermietet.");
    }

    @Test
    void renterExtendsAndRentToOwnCompletes() {
        run("join Finn", "money Finn 10000", "join Gus");
        sign("e1", 100, "M", "Staat", "1G", "TAG", "1G", "JA");
        // e2 costs 2 Gold a day toward a 5 Gold total, with a 1 Gold deposit; the first 2 Gold
        // leave 3 to go.
        sign("e2", 120, "MK", "Staat", "2G", "TAG", "5G", "1G", "JA");
        click("Finn", 100, "JA");
        assertShows(click("Finn", 120, "JA"), "[sign 121,64,1] [Mietkauf] | e2 | Finn | Noch: 3G");
        long due = data().getRentEntry(pos(100)).nextPaymentTime();

        assertShows(run("cmd Finn /jalmeno rent extend e1"), "Miete verlängert! Region: e1 | Bezahlt: 1 Gold");
        // Extending adds one interval to the existing due time, not to the current time.
        assertEquals(due + DAY.millis, data().getRentEntry(pos(100)).nextPaymentTime());
        assertShows(run("cmd Gus /jalmeno rent extend e1"), "Du bist nicht der Mieter von 'e1'.");
        // Leaving after the extension returns the whole 1 Gold deposit, counted as +100 in the
        // balance sum below.
        assertShows(run("cmd Finn /jalmeno rent leave e1"), "Kaution anteilig zurück: 1 Gold (");
        assertShows(run("cmd Finn /jalmeno rent extend e2"), "[sign 121,64,1] [Mietkauf] | e2 | Finn | Noch: 1G");
        // The second extension charges only the 1 Gold still owed, returns the deposit and
        // completes the purchase.
        assertShows(run("cmd Finn /jalmeno rent extend e2"), "Kaution zurückgezahlt: 1 Gold",
                "Mietkauf abgeschlossen! e2 gehört dir jetzt!", "[sign 121,64,1] [ VERKAUFT ] | Finn");

        assertNull(data().getRentEntry(pos(120)));
        // Finn paid 200 and 300 up front and 100 to extend, got 100 back on leaving, paid 200 and
        // 100 toward e2, and got a 100 deposit back.
        assertEquals(10000 - 200 - 300 - 100 + 100 - 200 - 100 + 100, balance("Finn"));
        assertEquals("MIETKAUF_COMPLETE", data().getRentHistoryByRegion("e2").get(0).endReason());
        assertEquals(500, data().getHistoryByRegion("e2").get(0).priceCopper());
    }

    @Test
    void renterLeavesWithDepositRefundedProRata() {
        run("join Hans", "money Hans 10000");
        sign("l1", 140, "M", "Staat", "1G", "TAG", "1E", "JA");
        click("Hans", 140, "JA");
        RentEntry rent = data().getRentEntry(pos(140));
        // The next payment is set half a day plus a minute ahead, so about half the deposit's
        // period remains.
        data().updateRentEntry(rent.withNextPayment(System.currentTimeMillis() + DAY.millis / 2 + 60_000));
        long staat = balance("Staat");

        assertShows(run("cmd Hans /jalmeno rent leave l1"), "Du hast deinen Mietvertrag für l1 gekündigt.",
                "Kaution anteilig zurück: 5 Gold", "[sign 141,64,1] [Miete] | l1 | 1G/Tag | >> Mieten <<");
        // A 1000 deposit times just over one half gives the exact 500 the balance expects, so the
        // share is rounded down. The other 500 goes to Staat.
        assertEquals(8900 + 500, balance("Hans"));
        assertEquals(staat + 500, balance("Staat"));
        assertEquals("SELF_LEAVE", data().getRentHistoryByRegion("l1").get(0).endReason());
        assertNull(data().getRentEntry(pos(140)).renterUUID());
    }
}
