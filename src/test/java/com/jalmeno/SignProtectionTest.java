/*
 * Tests what happens to JalmeNo signs after setup: who may break them, how they are redrawn from
 * saved data when a chunk loads, how a placed [Miete] sign inside a region becomes a rent entry,
 * how an operator removes one by clicking, and how a region is reset. The class starts one server
 * in @BeforeAll, so all its tests share it. Each test therefore uses its own x positions, keeping
 * its regions and signs apart from the others.
 */
package com.jalmeno;

import com.jalmeno.data.JalmeNoSavedData;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 12-16: Schutz, Auffrischen beim Chunk-Laden, Miet-Schild durch Platzieren, Entfernen, Region zuruecksetzen. */
class SignProtectionTest extends ServerTest {
    @Test
    void onlyOperatorsBreakUnsoldAndRentSignsAndTheirBreakRemovesTheEntries() {
        // Carl is an ordinary player with no money. Bob buys s3 and rents s2, paying 1G of rent
        // plus a 2G deposit.
        run("join Admin op", "join Bob", "money Bob 100000", "join Carl");
        sign("s1", 0, "V", "Staat", "5G", "JA");
        sign("s2", 20, "M", "Staat", "1G", "TAG", "2G", "JA");
        sign("s3", 40, "V", "Staat", "1G", "JA");
        click("Bob", 40, "JA");
        click("Bob", 20, "JA");

        // Carl is not an operator and tries the unsold s1 sign and the rented s2 sign. Both breaks
        // must be cancelled, and the shop, the rent entry and the block entity must stay.
        assertShows(run("break Carl 1 64 1", "break Carl 21 64 1"), "Du darfst dieses Kaufschild nicht abbauen!",
                "Konto: Staat. Nur ein OP darf es entfernen.", "Du darfst dieses Miet-Schild nicht abbauen!",
                "breaking the block was cancelled");
        assertTrue(data().hasShop(pos(0)) && data().hasRentEntry(pos(20)));
        assertNotNull(level().getBlockEntity(pos(0)));

        // This records Bob's balance before the operator breaks. Breaking the rented s2 sign must
        // cancel the lease and refund his deposit.
        long bob = balance("Bob");
        // s3 is already sold, so even Carl may break it, and its shop entry is removed along with
        // s1's.
        assertShows(run("break Admin 21 64 1", "break Admin 1 64 1", "break Carl 41 64 1"),
                "Aktiver Mietvertrag für s2 wurde gekündigt (Schild abgebaut).", "[Bob] [JalmeNo] Kaution zurückgezahlt: 2 Gold",
                "Miet-Schild für Region s2 wurde entfernt.", "Shop-Schild für Region s1 wurde entfernt",
                "Shop-Schild für Region s3 wurde entfernt");
        // Only the 2G deposit comes back: 200 copper, since 1G is stored as 100.
        assertEquals(bob + 200, balance("Bob"));
        assertFalse(data().hasShop(pos(0)) || data().hasShop(pos(40)) || data().hasRentEntry(pos(20)));
        // Das Mietende ist Wanduhrzeit wie der Beginn: keine negative Dauer.
        assertShows(run("cmd Admin /jalmeno renthistory s2"), "Dauer: 0 Min | Grund: CANCELLED");
        // endTick is compared against System.currentTimeMillis(), so it holds wall-clock
        // milliseconds, not ticks. The 60,000 ms bound allows one minute of slack.
        assertTrue(Math.abs(data().getRentHistoryByRegion("s2").get(0).endTick() - System.currentTimeMillis()) < 60_000);
    }

    @Test
    void signsAreRedrawnFromTheSavedDataWhenTheirChunkLoads() throws Exception {
        run("join Admin op");
        sign("c1", 100, "V", "Staat", "3G", "JA");
        sign("c2", 200, "M", "Staat", "2G", "WOCHE", "0", "JA");

        // restart() itself must draw no sign. The signs appear only on the next tick, when their
        // chunks load.
        assertFalse(restart().contains("[sign"));
        // The redrawn rent sign spells out the currency as 2 Gold/Woche, unlike the 2G/Woche
        // written during setup.
        assertShows(run("tick 1"), "[sign 101,64,1] [Verkauf] | c1 | 3G | >> Kaufen <<",
                "[sign 201,64,1] [Miete] | c2 | 2 Gold/Woche | >> Mieten <<");
        run("join Admin op");
    }

    @Test
    void placedRentSignsInsideRegionsBecomeRentEntriesForStaat() {
        // Admin owns p1 and p2. Bob, who places the signs, is not an operator.
        run("region p1 300 60 0 309 80 9 Admin", "region p2 320 60 0 329 80 9 Admin", "join Bob");
        // Four placements: German syntax with a 1G deposit, English [rent] without a deposit, 'pro
        // Tag' instead of '/Tag', and a position outside any region.
        String out = run("sign Bob 301 64 1 [Miete]|5G/Tag|1G", "sign Bob 321 64 1 [rent]|1E/Woche",
                "sign Bob 322 64 1 [Miete]|5G pro Tag", "sign Bob 500 64 500 [Miete]|5G/Tag", "tick 20");
        assertShows(out, "[sign 301,64,1] [Miete] | p1 | 5 Gold/Tag | >> Mieten <<",
                "[Bob] [JalmeNo] Miet-Schild erstellt! 5 Gold/Tag (Kaution: 1 Gold)",
                "[sign 321,64,1] [Miete] | p2 | 1 Emerald/Woche | >> Mieten <<",
                "Ungültiges Miet-Format!", "Kein Gebiet an dieser Position gefunden!");
        // 5G/Tag is stored as 500 copper per DAY with a 100-copper deposit. The entry belongs to
        // the account Staat, not to Bob, who placed the sign.
        assertEquals(new JalmeNoSavedData.RentEntry(new BlockPos(301, 64, 1), "Staat", null, null, "p1", 500,
                JalmeNoSavedData.RentInterval.DAY, 100, 0, 0, false, JalmeNoSavedData.RentType.MIETE, 0, 0),
                data().getRentEntry(new BlockPos(301, 64, 1)));
        // Both the bad format and the position outside any region leave no entry.
        assertNull(data().getRentEntry(new BlockPos(322, 64, 1)));
        assertNull(data().getRentEntry(new BlockPos(500, 64, 500)));
    }

    @Test
    void operatorRemovesSignsByClickingThem() {
        // The plain sign 'Hallo' at 450 is not a JalmeNo sign and must be refused.
        run("join Admin op", "join Dora", "money Dora 10000", "sign Admin 450 64 1 Hallo");
        sign("x1", 400, "V", "Staat", "1G", "JA");
        sign("x2", 420, "M", "Staat", "1G", "TAG", "3G", "JA");
        click("Dora", 420, "JA");

        // Each click follows its own /jalmeno entfernen. A cleared sign shows four empty lines.
        String out = run("cmd Admin /jalmeno entfernen", "click Admin 401 64 1", "cmd Admin /jalmeno entfernen",
                "click Admin 421 64 1", "cmd Admin /jalmeno entfernen", "click Admin 450 64 1");
        assertShows(out, "Klicke jetzt das Schild an, das du entfernen möchtest.", "[sign 401,64,1]  |  |  | ",
                "Kaufschild für x1 entfernt und Schild geleert.", "Miet-Schild für x2 entfernt und Schild geleert.",
                "[sign 421,64,1]  |  |  | ", "Dieses Schild ist kein JalmeNo-Schild!");
        // Dora paid 1G of rent and a 3G deposit (10000 - 100 - 300 = 9600). Removing her rented
        // sign refunds the 300 deposit, giving 9900.
        assertEquals(10000 - 400 + 300, balance("Dora"));
        assertFalse(data().hasShop(pos(400)));
        assertNull(data().getRentEntry(pos(420)));
    }

    @Test
    void resetRemovesTheRegionsShopsSignsAndRequests() {
        run("join Admin op", "join Emil", "money Emil 100000");
        sign("rs", 600, "V", "Staat", "1G", "JA");
        click("Emil", 600, "JA");
        // Emil already bought the first rs shop, so this second sale sign inside rs is stored as
        // another shop. That is why reset counts 2.
        setUpSign("Admin", 602, 64, 2, "V", "Staat", "2G", "JA");
        // Emil now files a resale request for rs at 3G. reset must remove it as well.
        click("Emil", 600, "3G");
        // andere is a neighbouring region whose shop reset must leave untouched.
        sign("andere", 620, "V", "Staat", "1G", "JA");

        assertShows(run("cmd Admin /jalmeno reset rs"), "Region 'rs' zurueckgesetzt! 2 Shop(s) entfernt.",
                "[sign 601,64,1]  |  |  | ", "[sign 602,64,2]  |  |  | ");
        assertTrue(data().findAllShopsByRegion("rs").isEmpty());
        assertTrue(data().getAllResellRequests().stream().noneMatch(r -> r.regionName().equals("rs")));
        assertTrue(data().hasShop(pos(620)));
        // A second reset finds nothing left in rs.
        assertShows(run("cmd Admin /jalmeno reset rs"), "Keine Shops fuer Region 'rs' gefunden.");
    }
}
