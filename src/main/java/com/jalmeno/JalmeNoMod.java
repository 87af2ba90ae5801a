/*
 * Wires the mod into NeoForge. The constructor registers the sign, chat, block-break, login, rent,
 * chunk-load and region-reset handlers on the game event bus, then adds a server-started listener.
 * Once the server is up, that listener hands the server to the JSON export helper and dumps all
 * bank account names to the log. It then checks that each shop and rent entry's owner account name
 * resolves to a bank account, and finally runs one JSON export of the saved data. The account
 * check only writes to the log; it changes no data and stops nothing.
 */
package com.jalmeno;

import com.jalmeno.commands.ResetRegionCommand;
import com.jalmeno.currency.LightmansBankHelper;
import com.jalmeno.data.JalmeNoSavedData;
import com.jalmeno.events.BlockBreakHandler;
import com.jalmeno.events.ChatInputHandler;
import com.jalmeno.events.ChunkLoadHandler;
import com.jalmeno.events.PlayerLoginHandler;
import com.jalmeno.events.RentSignHandler;
import com.jalmeno.events.RentTickHandler;
import com.jalmeno.events.SignClickHandler;
import com.jalmeno.events.SignEventHandler;
import com.jalmeno.util.JsonExportHelper;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(JalmeNoMod.MOD_ID)
public class JalmeNoMod {
    public static final String MOD_ID = "jalmeno";
    /**
     * Logger keyed by the mod ID; the bank helper below also writes through it.
     */
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    public JalmeNoMod(IEventBus modEventBus) {
        LOGGER.info("JalmeNo Mod wird geladen...");
        NeoForge.EVENT_BUS.register(new SignEventHandler());
        NeoForge.EVENT_BUS.register(SignClickHandler.getInstance());
        NeoForge.EVENT_BUS.register(ChatInputHandler.getInstance());
        NeoForge.EVENT_BUS.register(new BlockBreakHandler());
        NeoForge.EVENT_BUS.register(new PlayerLoginHandler());
        NeoForge.EVENT_BUS.register(new ResetRegionCommand());
        NeoForge.EVENT_BUS.register(new RentTickHandler());
        NeoForge.EVENT_BUS.register(new RentSignHandler());
        NeoForge.EVENT_BUS.register(new ChunkLoadHandler());
        // Initialer JSON-Export nach dem Serverstart
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        LOGGER.info("JalmeNo Mod erfolgreich geladen!");
    }

    /**
     * Wird nach dem vollständigen Serverstart ausgelöst.
     * - Setzt den MinecraftServer für JsonExportHelper.
     * - Prüft, ob alle hinterlegten Bankkonto-Namen gefunden werden.
     * - Führt einen ersten JSON-Export durch.
     */
    private void onServerStarted(ServerStartedEvent event) {
        // MinecraftServer-Referenz setzen
        JsonExportHelper.setServer(event.getServer());

        // Alle Konto-Namen beim Start ins Log ausgeben (zur Diagnose)
        LightmansBankHelper.logAllAccountNames();

        // Alle hinterlegten Bankkonto-Namen prüfen
        ServerLevel overworld = event.getServer().overworld();
        // Both the shop list and the rent list come from the saved data attached to the overworld
        // level.
        JalmeNoSavedData data = JalmeNoSavedData.get(overworld);
        int warnCount = 0;
        for (var entry : data.getAllShops()) {
            // Entries with a null or blank owner account are skipped and do not count as missing.
            if (entry.ownerAccountName() != null && !entry.ownerAccountName().isBlank()) {
                // accountExists runs the full fuzzy name search, so a name that only partly
                // matches some account, for example as a substring, still passes and is not
                // reported.
                if (!LightmansBankHelper.accountExists(entry.ownerAccountName())) {
                    LOGGER.warn("[JalmeNo] Konto '{}' existiert nicht (Shop: {})",
                            entry.ownerAccountName(), entry.regionName());
                    warnCount++;
                }
            }
        }
        for (var rent : data.getAllRentEntries()) {
            if (rent.ownerAccountName() != null && !rent.ownerAccountName().isBlank()) {
                if (!LightmansBankHelper.accountExists(rent.ownerAccountName())) {
                    LOGGER.warn("[JalmeNo] Konto '{}' existiert nicht (Miete: {})",
                            rent.ownerAccountName(), rent.regionName());
                    warnCount++;
                }
            }
        }
        // warnCount sums misses from both loops, e.g. one missing shop account and two missing
        // rent accounts give a single summary line with 3.
        if (warnCount > 0) {
            LOGGER.warn("[JalmeNo] {} Konto(s) nicht gefunden – bitte prüfen!", warnCount);
        } else {
            LOGGER.info("[JalmeNo] Konto-Validierung abgeschlossen – alle Konten OK.");
        }

        // Runs after setServer at the top of this method, so the export helper already holds the
        // server reference.
        JsonExportHelper.export(data);
        LOGGER.info("[JalmeNo] Initialer JSON-Export abgeschlossen.");
    }
}
