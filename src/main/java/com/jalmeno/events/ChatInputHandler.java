/*
 * Runs a per-player chat dialog that turns a clicked sign into a sale, rent or rent-to-buy shop,
 * or into a pending resell request. startTypeSelection or startResellInput stores a PendingInput
 * under the player's UUID. onChat then cancels each chat line from that player, checks it for the
 * current state and moves to the next state, until confirmation calls createSaleShop,
 * createRentEntry or createResellShop. Those methods write the sign text and register the entry in
 * JalmeNoSavedData. Two more maps hold the admin click-to-set-up and click-to-remove modes; for
 * those, onChat only reacts to the cancel word. All dialog state lives in memory in one lazily
 * created instance.
 */
package com.jalmeno.events;

import com.jalmeno.JalmeNoMod;
import com.jalmeno.currency.LightmansBankHelper;
import com.jalmeno.data.JalmeNoSavedData;
import com.jalmeno.util.CoinCalculator;
import com.jalmeno.util.RegionGuardHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Verwaltet den mehrstufigen Chat-Dialog beim Erstellen eines Shop-Schildes.
 * Nutzt NUR ServerChatEvent.
 *
 * Flow:
 * 1. Spieler klickt auf Schild → State-Machine startet (WAITING_TYPE)
 * 2. [Erkannt: Gebietsname auto-fill ODER Spieler tippt Regionsname]
 *    → WAITING_REGION_NAME (nur wenn Region nicht auto-erkannt)
 * 3. Spieler tippt Lightman's Currency Kontonamen
 *    → WAITING_ACCOUNT_NAME
 * 4. Spieler tippt Preis (V) oder Mietpreis (M)
 * 5. Intervall/Kaution → CONFIRM
 * 6. Confirm & Erstellen
 */
public class ChatInputHandler {

    /**
     * Shared instance; all three state maps live on it, so every caller must go through
     * getInstance to see the same pending dialogs.
     */
    private static ChatInputHandler INSTANCE;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ChatInputHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ChatInputHandler();
        }
        return INSTANCE;
    }

    /**
     * Dialog steps. V runs TYPE, optional REGION_NAME, ACCOUNT_NAME, PRICE, CONFIRM. M runs up to
     * ACCOUNT_NAME, then RENT_PRICE, INTERVAL, DEPOSIT, CONFIRM. MK runs up to INTERVAL, then
     * PURCHASE_PRICE, MK_DEPOSIT, CONFIRM. A resell dialog starts and ends in RESELL_PRICE.
     */
    private enum InputState {
        WAITING_TYPE,           // Spieler wählt V (Verkauf) oder M (Miete) oder MK (Mietkauf)
        WAITING_REGION_NAME,    // Gebietsname manuell eingeben (wenn nicht auto-erkannt)
        WAITING_ACCOUNT_NAME,   // Kontonamen eingeben
        WAITING_PRICE,          // Preis (V) eingeben
        WAITING_RENT_PRICE,     // Mietpreis eingeben
        WAITING_INTERVAL,       // TAG/WOCHE/MONAT
        WAITING_DEPOSIT,        // Kaution
        WAITING_PURCHASE_PRICE, // Gesamtkaufpreis (nur für MK)
        WAITING_MK_DEPOSIT,     // Kaution für Mietkauf
        WAITING_RESELL_PRICE,   // Weiterverkauf: Neuer Preis
        WAITING_CONFIRM         // Bestätigung
    }

    /**
     * Trägt den Status eines pending Dialogs.
     */
    private static class PendingInput {
        /**
         * Sign position and level are fixed when the dialog starts; the creation methods look the
         * block entity up again at this position.
         */
        final BlockPos signPos;
        final ServerLevel level;
        InputState state;
        /**
         * Whether this is non-null decides if WAITING_TYPE skips the manual region-name step.
         */
        RegionGuardHelper.RegionInfo regionInfo; // Automatisch erkannt (kann null sein)
        /**
         * Used as the key for the max-price lookup and the duplicate-shop checks, and shown on the
         * sign.
         */
        String regionName;            // Finaler Regionsname (auto oder manuell eingegeben)
        String ownerAccountName;      // Kontonamen
        /**
         * Only set to V, M or MK, because WAITING_TYPE rejects anything else; askPriceForType,
         * showConfirmSummary and the confirm step branch on it.
         */
        String shopType;              // "V" für Verkauf, "M" für Miete, "MK" für Mietkauf
        /**
         * Filled only on the sale path.
         */
        long priceCopper;             // Preis in Copper
        /**
         * Filled for both M and MK; it is also the lower bound the MK purchase price must exceed.
         */
        long rentPrice;               // Mietpreis
        JalmeNoSavedData.RentInterval interval;
        /**
         * Zero means no deposit, because parseDeposit maps the no-deposit answers to 0.
         */
        long depositCopper;           // Kaution
        long totalPurchasePrice;      // Gesamt-Kaufpreis (nur für MK)
        /**
         * Set only by startResellInput; createResellShop copies it into the resell request.
         */
        JalmeNoSavedData.ShopEntry existingShop; // Für Weiterverkauf

        PendingInput(BlockPos signPos, ServerLevel level) {
            this.signPos = signPos;
            this.level = level;
        }
    }

    /**
     * One dialog per player; a new start call overwrites any unfinished dialog for the same UUID.
     */
    private final Map<UUID, PendingInput> pendingInputs = new HashMap<>();
    /**
     * Maps the admin to the level given when the mode started; onChat checks this map first, so
     * while it holds an entry, chat is never read as dialog input.
     */
    private final Map<UUID, ServerLevel> pendingSignClick = new HashMap<>(); // Admin-Modus: "Klicke Schild an"
    /**
     * Checked in onChat right after the click map and before the dialog map.
     */
    private final Map<UUID, ServerLevel> pendingSignRemove = new HashMap<>(); // Admin-Modus: "Klicke Schild zum Entfernen"

    // ================================================================
    // Flow starten
    // ================================================================

    /**
     * Startet den Eingabe-Flow für ein Schild.
     * Übernimmt ein ggf. erkanntes Gebiet und fragt dann nach dem Typ (Verkauf/Miete/Mietkauf).
     */
    public void startTypeSelection(ServerPlayer player, BlockPos signPos, ServerLevel level, RegionGuardHelper.RegionInfo regionInfo) {
        // Putting this into pendingInputs replaces any unfinished dialog the player had, whatever
        // its state.
        PendingInput input = new PendingInput(signPos, level);
        input.regionInfo = regionInfo;
        input.state = InputState.WAITING_TYPE;

        // Region bereits auto-erkannt? → Namen schon vorausfüllen
        if (regionInfo != null) {
            // Prefilling the name here lets the WAITING_TYPE step go straight to the account name
            // and show this name as confirmed.
            input.regionName = regionInfo.name();
        }

        pendingInputs.put(player.getUUID(), input);

        // Spieler informieren – immer das interaktive Menü (V/M/MK) zeigen
        player.sendSystemMessage(Component.literal("§6[JalmeNo] §fSchild erkannt!"));

        // Gebiet anzeigen (auto oder manuell)
        if (regionInfo != null) {
            player.sendSystemMessage(Component.literal("§7  Gebiet: §b" + regionInfo.name()));
        } else {
            player.sendSystemMessage(Component.literal("§7  Kein Gebiet automatisch erkannt – du wirst nach dem Namen gefragt."));
        }

        player.sendSystemMessage(Component.literal("§eWähle den Typ: §aV §7(Verkauf) §7| §aM §7(Miete) §7| §aMK §7(Mietkauf)"));
        player.sendSystemMessage(Component.literal("§7(Tippe §cABBRECHEN §7um abzubrechen)"));
    }

    /**
     * Startet den Preis-Eingabe-Flow für einen Weiterverkauf.
     */
    public void startResellInput(ServerPlayer player, BlockPos signPos, ServerLevel level, JalmeNoSavedData.ShopEntry existingShop) {
        // Skips type, region and account steps entirely; the first chat line is already the new
        // price.
        PendingInput input = new PendingInput(signPos, level);
        input.state = InputState.WAITING_RESELL_PRICE;
        // Copied from the existing shop so the max-price check in WAITING_RESELL_PRICE uses that
        // region's limit.
        input.regionName = existingShop.regionName();
        input.existingShop = existingShop;
        pendingInputs.put(player.getUUID(), input);

        player.sendSystemMessage(Component.literal("§e[JalmeNo] §fGebiet: §b" + existingShop.regionName()));
        player.sendSystemMessage(Component.literal("§e[JalmeNo] §fBitte gib den §bneuen Preis §f(z.B. 5G, 2E, 500) ein:"));
        player.sendSystemMessage(Component.literal("§7(Tippe §cABBRECHEN §7um abzubrechen)"));
    }

    // ================================================================
    // Admin Sign Click Mode
    // ================================================================

    /**
     * Startet den "Schild anklicken"-Modus für einen Admin.
     * Der nächste Klick auf ein Schild startet den Eingabe-Flow.
     */
    public void startSignClickMode(ServerPlayer player, ServerLevel level) {
        // A second call only overwrites the stored level for this admin. A dialog already in
        // pendingInputs is left in place but gets no chat input until this mode ends.
        pendingSignClick.put(player.getUUID(), level);
        player.sendSystemMessage(Component.literal("§6[JalmeNo] §eKlicke jetzt das Schild an, das du einrichten möchtest."));
        player.sendSystemMessage(Component.literal("§7(Tippe §cABBRECHEN §7um abzubrechen)"));
    }

    /**
     * Prüft ob ein Spieler im Sign-Click-Modus ist.
     */
    public boolean isWaitingForSignClick(UUID playerUUID) {
        // True from startSignClickMode until cancelSignClick or the cancel word in chat.
        return pendingSignClick.containsKey(playerUUID);
    }

    /**
     * Gibt das Level zurück, auf dem der Spieler ein Schild anklicken soll.
     */
    public ServerLevel getSignClickLevel(UUID playerUUID) {
        // Returns null when the player is not in click mode, as HashMap.get does for absent keys.
        return pendingSignClick.get(playerUUID);
    }

    /**
     * Bricht den Sign-Click-Modus ab.
     */
    public void cancelSignClick(UUID playerUUID) {
        // Removing an absent key does nothing, so this may be called whether or not the mode is
        // active.
        pendingSignClick.remove(playerUUID);
    }

    // ================================================================
    // Admin Sign Remove Mode
    // ================================================================

    /**
     * Startet den "Schild anklicken zum Entfernen"-Modus für einen Admin.
     * Der nächste Klick auf ein registriertes Shop-Schild entfernt es.
     */
    public void startSignRemoveMode(ServerPlayer player, ServerLevel level) {
        // Same pattern as click mode, but in its own map, so an admin can hold both modes at once;
        // onChat then handles only the click-mode cancel.
        pendingSignRemove.put(player.getUUID(), level);
        player.sendSystemMessage(Component.literal("§6[JalmeNo] §eKlicke jetzt das Schild an, das du entfernen möchtest."));
        player.sendSystemMessage(Component.literal("§7(Tippe §cABBRECHEN §7um abzubrechen)"));
    }

    /**
     * Prüft ob ein Spieler im Sign-Remove-Modus ist.
     */
    public boolean isWaitingForSignRemove(UUID playerUUID) {
        // True from startSignRemoveMode until cancelSignRemove or the cancel word in chat.
        return pendingSignRemove.containsKey(playerUUID);
    }

    /**
     * Gibt das Level zurück, auf dem der Spieler ein Schild zum Entfernen anklicken soll.
     */
    public ServerLevel getSignRemoveLevel(UUID playerUUID) {
        // Returns null when the player is not in remove mode.
        return pendingSignRemove.get(playerUUID);
    }

    /**
     * Bricht den Sign-Remove-Modus ab.
     */
    public void cancelSignRemove(UUID playerUUID) {
        // Safe to call when the mode is not active, since removing an absent key does nothing.
        pendingSignRemove.remove(playerUUID);
    }

    // ================================================================
    // Chat-Handling
    // ================================================================

    public boolean isWaitingForInput(UUID playerUUID) {
        // True while a creation or resell dialog is unfinished, including the confirmation step.
        return pendingInputs.containsKey(playerUUID);
    }

    /**
     * Highest priority, so a dialog answer is marked cancelled before listeners of lower priority
     * handle the chat line.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onChat(ServerChatEvent event) {
        // The checks below run in a fixed order: click mode, then remove mode, then the dialog.
        // Only the first matching map is looked at for a given line.
        ServerPlayer player = event.getPlayer();

        // ---- Admin Sign-Click-Mode ----
        if (pendingSignClick.containsKey(player.getUUID())) {
            UUID uuid = player.getUUID();
            // Trimmed and compared case-insensitively, so " abbrechen " and "CANCEL" both end the
            // mode.
            String msg = event.getRawText().trim();
            // Only the cancel word is cancelled from chat; any other line is left as normal chat.
            if (msg.equalsIgnoreCase("ABBRECHEN") || msg.equalsIgnoreCase("cancel")) {
                event.setCanceled(true);
                pendingSignClick.remove(uuid);
                player.sendSystemMessage(Component.literal("§c[JalmeNo] Schild-Erstellung abgebrochen."));
            }
            // Sonst: Chat normal durchlassen (Admin kann chatten)
            return;
        }

        // ---- Admin Sign-Remove-Mode ----
        if (pendingSignRemove.containsKey(player.getUUID())) {
            // Same handling as click mode, with its own cancel message.
            UUID uuid = player.getUUID();
            String msg = event.getRawText().trim();
            // Here too only the cancel word is cancelled; other lines stay in public chat.
            if (msg.equalsIgnoreCase("ABBRECHEN") || msg.equalsIgnoreCase("cancel")) {
                event.setCanceled(true);
                pendingSignRemove.remove(uuid);
                player.sendSystemMessage(Component.literal("§c[JalmeNo] Schild-Entfernen abgebrochen."));
            }
            return;
        }

        // ---- State-Machine für Schild-Erstellung ----
        if (!pendingInputs.containsKey(player.getUUID())) return;

        // From here on every line of a player with an open dialog is cancelled, including invalid
        // answers and the cancel word, so none of them reach public chat.
        UUID playerUUID = player.getUUID();

        // Event absagen, damit Nachricht NICHT im globalen Chat erscheint
        event.setCanceled(true);

        // The raw text is used and trimmed, so leading or trailing spaces never cause an answer to
        // be rejected.
        PendingInput input = pendingInputs.get(playerUUID);
        String message = event.getRawText().trim();

        // Abbruch-Kommando prüfen
        if (message.equalsIgnoreCase("ABBRECHEN") || message.equalsIgnoreCase("cancel")) {
            pendingInputs.remove(playerUUID);
            player.sendSystemMessage(Component.literal("§c[JalmeNo] Schild-Erstellung abgebrochen."));
            return;
        }

        // Each case either reports the error and returns with the state unchanged, so the player
        // can simply retry, or stores the value and sets the next state.
        switch (input.state) {
            case WAITING_TYPE -> {
                // Upper-casing makes "mk" or "v" valid; e.g. "mk" becomes "MK" and is stored in
                // that form.
                String typ = message.toUpperCase();
                if (!typ.equals("V") && !typ.equals("M") && !typ.equals("MK")) {
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Ungültiger Typ! Bitte §aV§c, §aM§c oder §aMK§c eingeben:"));
                    return;
                }
                input.shopType = typ;

                // The order of these answers does not matter for region lookup, since the region
                // name is only needed later; the type just picks the next step.
                if (input.regionInfo == null) {
                    // Region nicht auto-erkannt → Gebietsname manuell eingeben
                    input.state = InputState.WAITING_REGION_NAME;
                    player.sendSystemMessage(Component.literal("§e[JalmeNo] §fBitte gib den §bGebietsnamen §fein:"));
                } else {
                    // Region bereits bestätigt → direkt zum Kontonamen
                    input.state = InputState.WAITING_ACCOUNT_NAME;
                    player.sendSystemMessage(Component.literal("§a[JalmeNo] Gebiet: §e" + input.regionName + " §a✓"));
                    player.sendSystemMessage(Component.literal("§e[JalmeNo] §fBitte gib den §bKontonamen §f(Lightman's Currency) ein:"));
                    player.sendSystemMessage(Component.literal("§7  Beispiel: §eStaat§7, §eBahn§7, §eStadt"));
                }
            }

            case WAITING_REGION_NAME -> {
                // Spieler tippt Gebietsnamen (RegionGuard nicht auto-erkannt)
                if (message.isEmpty()) {
                    // An empty trimmed message keeps the dialog waiting for a region name.
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Ungültiger Name. Bitte gib den Gebietsnamen ein:"));
                    return;
                }
                // Prüfen ob Gebiet in RegionGuard existiert
                if (!RegionGuardHelper.regionExists(input.level, message)) {
                    // The name is checked against the level the sign is in, not the level the
                    // player is in now.
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Gebiet §e'" + message + "§c' existiert nicht in RegionGuard!"));
                    player.sendSystemMessage(Component.literal("§7Bitte gib einen gültigen Gebietsnamen ein:"));
                    return;
                }
                // Stored exactly as typed after trimming, without any case change.
                input.regionName = message;
                input.state = InputState.WAITING_ACCOUNT_NAME;
                player.sendSystemMessage(Component.literal("§a[JalmeNo] Gebietsname: §e" + message + " §a✓"));
                player.sendSystemMessage(Component.literal("§e[JalmeNo] §fBitte gib den §bKontonamen §f(Lightman's Currency) ein:"));
                player.sendSystemMessage(Component.literal("§7  Beispiel: §eStaat§7, §eBahn§7, §eStadt"));
            }

            case WAITING_ACCOUNT_NAME -> {
                if (message.isEmpty()) {
                    // Empty names are rejected before the account lookup.
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Ungültiger Kontoname. Bitte gib einen gültigen Kontonamen ein:"));
                    return;
                }
                // Kontoname prüfen
                if (!LightmansBankHelper.accountExists(message)) {
                    // The dialog stays in WAITING_ACCOUNT_NAME until an existing account name is
                    // typed or the dialog is cancelled.
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Konto §e'" + message + "§c' existiert nicht in Lightman's Currency!"));
                    player.sendSystemMessage(Component.literal("§7Bitte gib einen gültigen Kontonamen ein:"));
                    return;
                }
                // The state is not set here; askPriceForType sets it based on the chosen type.
                input.ownerAccountName = message;
                player.sendSystemMessage(Component.literal("§a[JalmeNo] Konto: §e" + message + " §a✓"));
                // Preis-Frage stellen
                askPriceForType(player, input);
            }

            case WAITING_PRICE -> {
                // Any result of zero or below counts as invalid, so "0" is rejected as a sale
                // price even though it is a valid deposit answer.
                long price = CoinCalculator.parsePrice(message);
                if (price <= 0) {
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Ungültiger Preis! Erlaubte Formate: §e500, 5G, 2E, 1D, 3N, 1D 5G 3I"));
                    return;
                }
                // Prüfe Maximalpreis-Grenze
                JalmeNoSavedData shopData = JalmeNoSavedData.get(input.level);
                // A limit of zero or less means no limit; e.g. with a limit of 1000, 1500 is
                // rejected and 1000 is accepted.
                long maxPrice = shopData.getMaxPrice(input.regionName);
                if (maxPrice > 0 && price > maxPrice) {
                    CoinCalculator.CoinBreakdown maxBd = CoinCalculator.calculate(maxPrice);
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Preis zu hoch! Maximum für §e" + input.regionName + "§c: §e" + maxBd.toReadableString() + "§c. Bitte niedrigeren Preis eingeben:"));
                    return;
                }
                // The price is only stored once both checks pass, so the confirmation summary
                // always shows a price that passed them.
                input.priceCopper = price;
                input.state = InputState.WAITING_CONFIRM;
                showConfirmSummary(player, input);
            }

            case WAITING_RENT_PRICE -> {
                // Same parse rule as the sale price; the rent price is not checked against the
                // region limit.
                long price = CoinCalculator.parsePrice(message);
                if (price <= 0) {
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Ungültiger Preis! Erlaubte Formate: §e500, 5G, 2E, 1D"));
                    return;
                }
                // Hinweis: Keine Maximalpreis-Prüfung für Mietpreise

                input.rentPrice = price;
                // Both M and MK come through here, so the interval step has to branch on the shop
                // type.
                input.state = InputState.WAITING_INTERVAL;
                player.sendSystemMessage(Component.literal("§a[JalmeNo] Mietpreis: §e" + CoinCalculator.calculate(price).toReadableString() + " §a✓"));
                player.sendSystemMessage(Component.literal("§e[JalmeNo] §fZahlungsintervall wählen: §aTAG §7/ §aWOCHE §7/ §aMONAT"));
            }

            case WAITING_INTERVAL -> {
                // A null result from fromString means the text matched no interval, and the player
                // is asked again.
                JalmeNoSavedData.RentInterval interval = JalmeNoSavedData.RentInterval.fromString(message);
                if (interval == null) {
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Ungültiges Intervall! Bitte §aTAG§c, §aWOCHE§c oder §aMONAT§c eingeben:"));
                    return;
                }
                input.interval = interval;
                player.sendSystemMessage(Component.literal("§a[JalmeNo] Intervall: §e" + interval.displayName + " §a✓"));

                // MK asks for the total purchase price before the deposit. M goes straight to the
                // deposit, so totalPurchasePrice stays 0 for M.
                if ("MK".equals(input.shopType)) {
                    // MK: Nach Intervall → Gesamtkaufpreis
                    input.state = InputState.WAITING_PURCHASE_PRICE;
                    player.sendSystemMessage(Component.literal("§e[JalmeNo] §fGesamtkaufpreis eingeben (Summe aller Mietzahlungen bis Kauf):"));
                } else {
                    // M: Nach Intervall → Kaution
                    input.state = InputState.WAITING_DEPOSIT;
                    player.sendSystemMessage(Component.literal("§e[JalmeNo] §fKaution eingeben (§70 §ffür keine Kaution§f):"));
                }
            }

            case WAITING_DEPOSIT -> {
                // parseDeposit returns -1 for invalid input, so 0 (no deposit) passes this check.
                long deposit = parseDeposit(message);
                if (deposit < 0) {
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Ungültige Kaution! Gib §e0 §cfür keine Kaution ein, oder einen Betrag wie §e5G§c:"));
                    return;
                }
                input.depositCopper = deposit;
                input.state = InputState.WAITING_CONFIRM;
                showConfirmSummary(player, input);
            }

            case WAITING_PURCHASE_PRICE -> {
                // Both checks below must pass before the value is stored.
                long price = CoinCalculator.parsePrice(message);
                if (price <= 0) {
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Ungültiger Preis! Erlaubte Formate: §e500, 5G, 2E, 1D"));
                    return;
                }
                // The price must be strictly greater than the rent price; e.g. with a rent of 500,
                // 500 is rejected and 501 is accepted.
                if (price <= input.rentPrice) {
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Gesamtkaufpreis muss größer als der Mietpreis sein!"));
                    return;
                }
                input.totalPurchasePrice = price;
                // MK uses its own deposit state so the step after the purchase price cannot be
                // mixed up with the M deposit step.
                input.state = InputState.WAITING_MK_DEPOSIT;
                player.sendSystemMessage(Component.literal("§a[JalmeNo] Gesamtkaufpreis: §e" + CoinCalculator.calculate(price).toReadableString() + " §a✓"));
                player.sendSystemMessage(Component.literal("§e[JalmeNo] §fKaution eingeben (§70 §ffür keine Kaution§f):"));
            }

            case WAITING_MK_DEPOSIT -> {
                // Same deposit rules as for M; only the state it comes from differs.
                long deposit = parseDeposit(message);
                if (deposit < 0) {
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Ungültige Kaution! Gib §e0 §cfür keine Kaution ein, oder einen Betrag wie §e5G§c:"));
                    return;
                }
                input.depositCopper = deposit;
                input.state = InputState.WAITING_CONFIRM;
                showConfirmSummary(player, input);
            }

            case WAITING_RESELL_PRICE -> {
                // Same price rules and region limit as a new sale, applied to the region of the
                // existing shop.
                long newPrice = CoinCalculator.parsePrice(message);
                if (newPrice <= 0) {
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Ungültiger Preis! Erlaubte Formate: §e500, 5G, 2E, 1D, 3N, 1D 5G 3I"));
                    return;
                }
                // Prüfe Maximalpreis-Grenze
                JalmeNoSavedData shopData = JalmeNoSavedData.get(input.level);
                long maxPrice = shopData.getMaxPrice(input.regionName);
                if (maxPrice > 0 && newPrice > maxPrice) {
                    CoinCalculator.CoinBreakdown maxBd = CoinCalculator.calculate(maxPrice);
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Preis zu hoch! Maximum für §e" + input.regionName + "§c: §e" + maxBd.toReadableString() + "§c. Bitte niedrigeren Preis eingeben:"));
                    return;
                }
                // The dialog ends before the request is built, so even if the sign no longer
                // exists the player is not left in the dialog.
                pendingInputs.remove(playerUUID);
                createResellShop(player, input, newPrice);
            }

            case WAITING_CONFIRM -> {
                // Accepts JA or yes in any case; the type stored in WAITING_TYPE picks the
                // creation method.
                if (message.equalsIgnoreCase("JA") || message.equalsIgnoreCase("yes")) {
                    // Removed before creation. A failure in the creation method, such as a missing
                    // sign or a duplicate, ends the dialog, and the player must start over.
                    pendingInputs.remove(playerUUID);

                    if ("V".equals(input.shopType)) {
                        createSaleShop(player, input);
                    } else if ("M".equals(input.shopType)) {
                        createRentEntry(player, input, JalmeNoSavedData.RentType.MIETE);
                    } else if ("MK".equals(input.shopType)) {
                        // Rent and rent-to-buy share one creation method; the RentType argument
                        // decides the extra purchase price and the sign label.
                        createRentEntry(player, input, JalmeNoSavedData.RentType.MIETKAUF);
                    }
                } else if (message.equalsIgnoreCase("NEIN") || message.equalsIgnoreCase("no")) {
                    // An explicit no discards the dialog the same way the cancel word does.
                    pendingInputs.remove(playerUUID);
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Schild-Erstellung abgebrochen."));
                } else {
                    // Any other answer keeps WAITING_CONFIRM, so the summary stays valid and the
                    // player can answer again.
                    player.sendSystemMessage(Component.literal("§c[JalmeNo] Bitte §aJA §coder §cNEIN §ceingeben:"));
                }
            }
        }
    }

    /**
     * Sets the state after the account step. M and MK both go to WAITING_RENT_PRICE and only split
     * at the interval step; V goes to WAITING_PRICE.
     */
    private void askPriceForType(ServerPlayer player, PendingInput input) {
        // No default branch is needed, because shopType is always V, M or MK by the time this
        // runs.
        switch (input.shopType) {
            case "V" -> {
                input.state = InputState.WAITING_PRICE;
                player.sendSystemMessage(Component.literal("§e[JalmeNo] §fKaufpreis eingeben (z.B. §a5G§f, §a2E§f, §a500§f):"));
            }
            case "M" -> {
                input.state = InputState.WAITING_RENT_PRICE;
                player.sendSystemMessage(Component.literal("§e[JalmeNo] §fMietpreis pro Intervall eingeben (z.B. §a5G§f, §a2E§f):"));
            }
            case "MK" -> {
                input.state = InputState.WAITING_RENT_PRICE;
                player.sendSystemMessage(Component.literal("§e[JalmeNo] §f[Mietkauf] Mietpreis pro Intervall eingeben (z.B. §a5G§f, §a2E§f):"));
            }
        }
    }

    /**
     * Parst eine Kaution-Eingabe. "0", "keine" oder "nein" = keine Kaution.
     * @return Kaution in Copper, oder -1 bei ungültiger Eingabe
     */
    private long parseDeposit(String message) {
        // Only the exact text "0", or "keine" or "nein" in any case, gives no deposit; all other
        // text goes through parsePrice.
        if (message.equals("0") || message.equalsIgnoreCase("keine") || message.equalsIgnoreCase("nein")) {
            return 0;
        }
        // A result of zero or below becomes -1, so a valid deposit is either exactly 0 from the
        // words above or a positive amount.
        long val = CoinCalculator.parsePrice(message);
        return val > 0 ? val : -1;
    }

    /**
     * Shows only the fields of the chosen type. For M and MK it reads interval.displayName, which
     * is set whenever this runs, because the interval step comes before the deposit step.
     */
    private void showConfirmSummary(ServerPlayer player, PendingInput input) {
        player.sendSystemMessage(Component.literal("§6§l[RegionShop] §r§6\u2500\u2500 Vorschau \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
        player.sendSystemMessage(Component.literal("§7  Gebiet:  §b" + input.regionName));
        player.sendSystemMessage(Component.literal("§7  Konto:   §e" + input.ownerAccountName));

        if ("V".equals(input.shopType)) {
            CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(input.priceCopper);
            player.sendSystemMessage(Component.literal("§7  Typ:     §aVerkauf"));
            player.sendSystemMessage(Component.literal("§7  Preis:   §a" + bd.toReadableString()));
        } else if ("M".equals(input.shopType)) {
            CoinCalculator.CoinBreakdown priceBd = CoinCalculator.calculate(input.rentPrice);
            player.sendSystemMessage(Component.literal("§7  Typ:     §aMiete"));
            player.sendSystemMessage(Component.literal("§7  Miete:   §a" + priceBd.toReadableString() + "§7/" + input.interval.displayName));
            // A zero deposit is shown as "keine" instead of a zero coin amount.
            if (input.depositCopper > 0) {
                CoinCalculator.CoinBreakdown depBd = CoinCalculator.calculate(input.depositCopper);
                player.sendSystemMessage(Component.literal("§7  Kaution: §a" + depBd.toReadableString()));
            } else {
                player.sendSystemMessage(Component.literal("§7  Kaution: §8keine"));
            }
        } else if ("MK".equals(input.shopType)) {
            CoinCalculator.CoinBreakdown priceBd = CoinCalculator.calculate(input.rentPrice);
            CoinCalculator.CoinBreakdown totalBd = CoinCalculator.calculate(input.totalPurchasePrice);
            player.sendSystemMessage(Component.literal("§7  Typ:     §aMietkauf"));
            player.sendSystemMessage(Component.literal("§7  Miete:   §a" + priceBd.toReadableString() + "§7/" + input.interval.displayName));
            player.sendSystemMessage(Component.literal("§7  Kaufpr.: §a" + totalBd.toReadableString()));
            // Same deposit display as for M, after the rent-to-buy purchase price line.
            if (input.depositCopper > 0) {
                CoinCalculator.CoinBreakdown depBd = CoinCalculator.calculate(input.depositCopper);
                player.sendSystemMessage(Component.literal("§7  Kaution: §a" + depBd.toReadableString()));
            } else {
                player.sendSystemMessage(Component.literal("§7  Kaution: §8keine"));
            }
        }

        player.sendSystemMessage(Component.literal("§6\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
        player.sendSystemMessage(Component.literal("§aBestätigen? Tippe §2JA §aoder §cNEIN§a:"));
    }

    // ================================================================
    // Schild-Erstellung (Server-seitig)
    // ================================================================

    private void createSaleShop(ServerPlayer player, PendingInput input) {
        // Runs after the dialog was removed, so every early return here ends the flow with only a
        // chat message.
        ServerLevel level = input.level;
        BlockPos pos = input.signPos;

        // The block entity is looked up again because the sign may have been broken or replaced
        // while the player was typing; the pattern binds it as sign for the updates below.
        if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) {
            player.sendSystemMessage(Component.literal("§c[JalmeNo] Das Schild existiert nicht mehr!"));
            return;
        }

        // Prüfe Maximalpreis-Grenze
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);
        // The limit is read again from the saved data at creation time, so a limit changed after
        // the price was entered still applies.
        long maxPrice = shopData.getMaxPrice(input.regionName);
        if (maxPrice > 0 && input.priceCopper > maxPrice) {
            CoinCalculator.CoinBreakdown maxBd = CoinCalculator.calculate(maxPrice);
            player.sendSystemMessage(Component.literal("§c[JalmeNo] Preis zu hoch! Maximum: §e" + maxBd.toReadableString()));
            return;
        }

        // Prüfe: Gibt es bereits einen aktiven Shop für dieses Gebiet?
        JalmeNoSavedData.ShopEntry existingActive = shopData.findActiveShopByRegion(input.regionName);
        // If the region already has an active shop, the sign is rewritten to a sold label, all
        // other rows are cleared, and no new entry is registered.
        if (existingActive != null) {
            // Region hat bereits einen aktiven Shop → Schild direkt als verkauft markieren
            sign.updateText(text -> text
                .setMessage(0, Component.literal("[ VERKAUFT ]").withStyle(ChatFormatting.RED, ChatFormatting.BOLD))
                .setMessage(1, Component.literal(""))
                .setMessage(2, Component.literal(""))
                .setMessage(3, Component.literal("")),
                true);
            // setChanged marks the block entity for saving, and sendBlockUpdated with flag 3
            // updates neighbours and sends the new text to clients.
            sign.setChanged();
            level.sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), 3);

            player.sendSystemMessage(Component.literal("§c[JalmeNo] Für Gebiet §e" + input.regionName + "§c existiert bereits ein aktiver Shop von Konto §e" + existingActive.ownerAccountName() + "§c!"));
            player.sendSystemMessage(Component.literal("§c[JalmeNo] Das Schild wurde als §4[ VERKAUFT ]§c markiert."));
            return;
        }

        // Basis-Schild setzen
        CoinCalculator.CoinBreakdown breakdown = CoinCalculator.calculate(input.priceCopper);
        // Only the first coin line is used, because sign rows 0, 1 and 3 already hold the label,
        // the region and the buy hint.
        String[] coinLines = breakdown.toSignLines();

        // Cut to 15 characters for the sign only, e.g. a 20-character name shows its first 15. The
        // full name is still stored in the shop entry.
        String regionDisplay = truncate(input.regionName, 15);

        sign.updateText(text -> text
            .setMessage(0, Component.literal("[Verkauf]").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
            .setMessage(1, Component.literal(regionDisplay).withStyle(ChatFormatting.AQUA))
            .setMessage(2, Component.literal(coinLines[0]).withStyle(ChatFormatting.YELLOW))
            .setMessage(3, Component.literal(">> Kaufen <<").withStyle(ChatFormatting.GREEN)),
            true);
        // Same save-and-sync step as above, so clients see the new sign text right away.
        sign.setChanged();
        level.sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), 3);

        // In SavedData registrieren
        shopData.addShop(new JalmeNoSavedData.ShopEntry(
            pos,
            input.ownerAccountName,
            input.regionName,
            input.priceCopper,
            false,
            null,
            null
        ));

        // Confirms with the full readable price, while the sign only holds the first coin line.
        player.sendSystemMessage(Component.literal("§a[JalmeNo] ✓ Kaufschild erstellt!"));
        player.sendSystemMessage(Component.literal("§a  Gebiet: §e" + input.regionName + " §a| Preis: §e" + breakdown.toReadableString() + " §a| Konto: §e" + input.ownerAccountName));

        // The log records the raw copper amount rather than the coin breakdown.
        JalmeNoMod.LOGGER.info("[JalmeNo] Kaufschild erstellt bei " + pos + " für " + input.priceCopper + "C, Region: " + input.regionName + ", Konto: " + input.ownerAccountName);
    }

    /**
     * Erstellt ein Miet- oder Mietkauf-Schild (RentEntry).
     */
    private void createRentEntry(ServerPlayer player, PendingInput input, JalmeNoSavedData.RentType rentType) {
        // Shared by MIETE and MIETKAUF; only the purchase price, the header label and the messages
        // differ by type.
        ServerLevel level = input.level;
        BlockPos pos = input.signPos;

        if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) {
            // Same re-check as in createSaleShop, because the sign may have gone away during the
            // dialog.
            player.sendSystemMessage(Component.literal("§c[JalmeNo] Das Schild existiert nicht mehr!"));
            return;
        }

        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        // Prüfe: Gibt es bereits ein Mietschild für dieses Gebiet?
        JalmeNoSavedData.RentEntry existingRent = shopData.findRentByRegion(input.regionName);
        // A region with an existing rent entry gets no second one; unlike the sale path, the sign
        // is left unchanged in this case.
        if (existingRent != null) {
            player.sendSystemMessage(Component.literal("§c[JalmeNo] Für Gebiet §e" + input.regionName + "§c existiert bereits ein Miet-Schild!"));
            return;
        }

        // A plain rental always stores 0 as purchase price, so a value left from an earlier MK
        // answer could never leak in.
        long totalPurchasePrice = (rentType == JalmeNoSavedData.RentType.MIETKAUF) ? input.totalPurchasePrice : 0;

        // In SavedData registrieren
        JalmeNoSavedData.RentEntry rentEntry = new JalmeNoSavedData.RentEntry(
            pos,
            input.ownerAccountName,
            null,
            null,
            input.regionName,
            input.rentPrice,
            input.interval,
            input.depositCopper,
            0,
            0,
            false,
            rentType,
            totalPurchasePrice,
            0
        );
        // The entry is registered before the sign text is written, the reverse of the order used
        // in createSaleShop.
        shopData.addRentEntry(rentEntry);

        // Schild beschriften
        CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(input.rentPrice);
        String regionDisplay = truncate(input.regionName, 15);
        // Joins the first coin line with the short interval name, e.g. the first price line, a
        // slash, then the interval's short name.
        String priceStr = bd.toSignLines()[0] + "/" + input.interval.shortName;
        // The header is the only sign row that differs between the two rent types.
        String headerLabel = rentType == JalmeNoSavedData.RentType.MIETKAUF ? "[Mietkauf]" : "[Miete]";

        sign.updateText(text -> text
            .setMessage(0, Component.literal(headerLabel).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
            .setMessage(1, Component.literal(regionDisplay).withStyle(ChatFormatting.AQUA))
            .setMessage(2, Component.literal(priceStr).withStyle(ChatFormatting.YELLOW))
            .setMessage(3, Component.literal(">> Mieten <<").withStyle(ChatFormatting.GREEN)),
            true);
        // Save-and-sync as in the other creation methods.
        sign.setChanged();
        level.sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), 3);

        // Joins the type prefix with "schild", giving Mietkaufschild or Mietschild.
        player.sendSystemMessage(Component.literal("§a[JalmeNo] ✓ " + (rentType == JalmeNoSavedData.RentType.MIETKAUF ? "Mietkauf" : "Miet") + "schild erstellt!"));
        player.sendSystemMessage(Component.literal("§a  Gebiet: §e" + input.regionName + " §a| Miete: §e" + bd.toReadableString() + "§a/" + input.interval.displayName + " §a| Konto: §e" + input.ownerAccountName));
        // The deposit line is only sent when a deposit was set, matching the summary's no-deposit
        // case.
        if (input.depositCopper > 0) {
            CoinCalculator.CoinBreakdown depBd = CoinCalculator.calculate(input.depositCopper);
            player.sendSystemMessage(Component.literal("§a  Kaution: §e" + depBd.toReadableString()));
        }
        // Only rent-to-buy reports a purchase price; for plain rent it is 0.
        if (rentType == JalmeNoSavedData.RentType.MIETKAUF) {
            CoinCalculator.CoinBreakdown totalBd = CoinCalculator.calculate(totalPurchasePrice);
            player.sendSystemMessage(Component.literal("§a  Gesamtkaufpreis: §e" + totalBd.toReadableString()));
        }

        // The log uses the enum names of the rent type and interval and adds the purchase price
        // only for MIETKAUF.
        JalmeNoMod.LOGGER.info("[JalmeNo] " + rentType.name() + "-Schild erstellt bei " + pos + " für " + input.rentPrice + "C/" + input.interval.name() + ", Region: " + input.regionName + ", Konto: " + input.ownerAccountName + (rentType == JalmeNoSavedData.RentType.MIETKAUF ? (", Gesamtkaufpreis: " + totalPurchasePrice + "C") : ""));
    }

    // ================================================================
    // Weiterverkauf - Request & OP-Benachrichtigung
    // ================================================================

    private void createResellShop(ServerPlayer player, PendingInput input, long newPrice) {
        // Does not change the shop itself. It files a request with the old shop entry attached and
        // marks the sign pending until an operator decides.
        ServerLevel level = input.level;
        BlockPos pos = input.signPos;
        JalmeNoSavedData.ShopEntry oldShop = input.existingShop;

        // Re-checks the sign like the other creation methods; the dialog was already removed by
        // the caller.
        if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) {
            player.sendSystemMessage(Component.literal("§c[JalmeNo] Das Schild existiert nicht mehr!"));
            return;
        }

        // The first 8 characters of a random UUID serve as the short request ID shown in the
        // approve and deny commands.
        String requestId = UUID.randomUUID().toString().substring(0, 8);
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        JalmeNoSavedData.ResellRequest request = new JalmeNoSavedData.ResellRequest(
            requestId,
            pos,
            player.getUUID(),
            player.getName().getString(),
            oldShop.regionName(),
            newPrice,
            oldShop,
            level.getGameTime()
        );
        // The request stores the requester, the new price, the old shop and the current game time.
        shopData.addResellRequest(request);

        // Schild als "ausstehend" markieren
        sign.updateText(text -> text
            .setMessage(0, Component.literal("[ AUSSTEHEND ]").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD))
            .setMessage(1, Component.literal("Warte auf OP").withStyle(ChatFormatting.GRAY))
            .setMessage(2, Component.literal(""))
            .setMessage(3, Component.literal("")),
            true);
        // Save-and-sync so clients see the pending label right away.
        sign.setChanged();
        level.sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), 3);

        // The same breakdown is shown to the requester and to every notified operator.
        CoinCalculator.CoinBreakdown breakdown = CoinCalculator.calculate(newPrice);
        player.sendSystemMessage(Component.literal("§e[JalmeNo] Deine Anfrage wurde eingereicht! (ID: §b" + requestId + "§e)"));
        player.sendSystemMessage(Component.literal("§e[JalmeNo] Gewünschter Betrag: §a" + breakdown.toReadableString()));
        player.sendSystemMessage(Component.literal("§7Ein OP muss die Anfrage genehmigen. Du wirst benachrichtigt."));

        // Alle Online-OPs benachrichtigen
        for (ServerPlayer op : level.getServer().getPlayerList().getPlayers()) {
            // Only players online now with permission level 2 or higher are told; others get no
            // message from this method.
            if (op.hasPermissions(2)) {
                op.sendSystemMessage(Component.literal("§6[JalmeNo] §fNeue Weiterverkauf-Anfrage von §e" + player.getName().getString()));
                op.sendSystemMessage(Component.literal("§6  Region: §b" + oldShop.regionName() + " §6| Betrag: §a" + breakdown.toReadableString() + " §6| ID: §e" + requestId));
                // The ready-made approve and deny commands carry the short request ID.
                op.sendSystemMessage(Component.literal("§7  /jalmeno resell approve " + requestId + " §7oder §c/jalmeno resell deny " + requestId));
            }
        }

        // Logs the raw copper amount and the request ID so the log can be matched with the
        // commands.
        JalmeNoMod.LOGGER.info("[JalmeNo] Weiterverkauf-Anfrage #" + requestId + " von " + player.getName().getString() + " für Region " + oldShop.regionName() + " über " + newPrice + " Copper");
    }

    /**
     * Kürzt einen String auf maxLength Zeichen.
     */
    private String truncate(String s, int maxLength) {
        // A null name gives an empty string, and a name of at most maxLength characters is
        // returned unchanged.
        if (s == null) return "";
        return s.length() <= maxLength ? s : s.substring(0, maxLength);
    }
}
