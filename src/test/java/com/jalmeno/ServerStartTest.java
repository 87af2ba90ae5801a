/*
 * Tests a restart with stored shops and a rent entry that name one existing account and two
 * unknown ones. The start output must list all three bank accounts, warn once per unknown name
 * together with its region, and count two missing. Every region must also appear in
 * jalmeno_export.json.
 */
package com.jalmeno;

import com.jalmeno.data.JalmeNoSavedData;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1: Serverstart. */
class ServerStartTest extends ServerTest {
    @Test
    void startLogsAccountsWarnsForMissingOnesAndExports() throws Exception {
        run("account Bahn");
        // Neither Gibtsnicht nor Fehlt was created as an account, so both entries must be reported
        // after the restart.
        data().addShop(new JalmeNoSavedData.ShopEntry(new BlockPos(1, 64, 1), "Gibtsnicht", "alt", 500, false, null, null));
        data().addRentEntry(new JalmeNoSavedData.RentEntry(new BlockPos(2, 64, 2), "Fehlt", null, null, "miete",
                100, JalmeNoSavedData.RentInterval.DAY, 0, 0, 0, false, JalmeNoSavedData.RentType.MIETE, 0, 0));
        data().addShop(new JalmeNoSavedData.ShopEntry(new BlockPos(3, 64, 3), "Bahn", "gut", 700, false, null, null));

        String out = restart();

        assertShows(out, "Alle Bankkonten (3)", "[Bahn]", "[Admin's Bank Account]",
                "Konto 'Gibtsnicht' existiert nicht (Shop: alt)", "Konto 'Fehlt' existiert nicht (Miete: miete)",
                "2 Konto(s) nicht gefunden");
        // Bahn was created as an account, so its shop gut must not be reported.
        assertFalse(out.contains("Konto 'Bahn' existiert nicht"));
        String export = Files.readString(dir.resolve("jalmeno_export.json"));
        assertTrue(export.contains("\"regionName\": \"alt\"") && export.contains("\"regionName\": \"gut\"")
                && export.contains("\"regionName\": \"miete\""), export);
    }
}
