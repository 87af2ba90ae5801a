/*
 * Runs rent billing for signed rental regions once about every 1200 game ticks, using wall-clock
 * milliseconds for all due dates. Each pass sorts rented entries into due payments and
 * upcoming-payment warnings. It then sends the warnings, charges the renter's bank account for
 * each due entry, and evicts every renter whose transfer failed. Successful rent-to-own (Mietkauf)
 * payments add to the amount paid so far and may finish the purchase. All changes are written back
 * through JalmeNoSavedData, and the sign at each entry's position is redrawn to match.
 */
package com.jalmeno.events;

import com.jalmeno.JalmeNoMod;
import com.jalmeno.currency.LightmansBankHelper;
import com.jalmeno.data.JalmeNoSavedData;
import com.jalmeno.util.CoinCalculator;
import com.jalmeno.util.JsonExportHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Intervall-Tick-Handler:
 * Prüft alle 1200 Ticks (= 60 Sekunden) und verarbeitet fällige Zahlungen,
 * verschickt Warnungen vor Fälligkeit und beendet Mietverträge bei Zahlungsausfall.
 */
public class RentTickHandler {

    /**
     * Measured in game ticks and used only to throttle how often entries are scanned; due dates
     * themselves are wall-clock based.
     */
    private static final long CHECK_INTERVAL     = 1200L; // 60 Sekunden (mod-zeit irrelevant für Zahlungen)
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms; a payment due within this window, but not yet due,
     * triggers a one-time warning.
     */
    private static final long WARN_BEFORE_MS     = 24 * 3600 * 1000L; // 24h vorher Warnung

    /**
     * Game time of the last scan, shared by every server level that fires this handler. Because it
     * starts at 0, the first scan runs once game time reaches 1200, e.g. game time 500 gives 500 −
     * 0 < 1200 and returns.
     */
    private long lastCheck = 0;

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        // Client-side levels are ignored, since bank transfers and saved data exist only on the
        // server.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        long currentTick = level.getGameTime();
        if (currentTick - lastCheck < CHECK_INTERVAL) return;
        lastCheck = currentTick;

        // Payment times are compared with system time, so rent keeps falling due while the server
        // is stopped or the game clock is frozen.
        long nowMs = System.currentTimeMillis();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        // Entries are only collected here and modified after the loop, so the saved data is not
        // updated while this list is being iterated.
        List<JalmeNoSavedData.RentEntry> allRents = shopData.getAllRentEntries();
        List<JalmeNoSavedData.RentEntry> toEvict  = new ArrayList<>();
        List<JalmeNoSavedData.RentEntry> toWarn   = new ArrayList<>();
        List<JalmeNoSavedData.RentEntry> toCharge = new ArrayList<>();

        // Alle Einträge klassifizieren
        for (JalmeNoSavedData.RentEntry rent : allRents) {
            // Unrented entries have no renter to bill or warn and are skipped.
            if (!rent.isRented()) continue;

            long msUntilPayment = rent.nextPaymentTime() - nowMs;

            // A due entry is charged, and the else-if keeps it from also being warned in the same
            // pass; with 0 < msUntilPayment ≤ 86,400,000 and no earlier warning, it is warned
            // instead.
            if (msUntilPayment <= 0) {
                toCharge.add(rent); // Zahlung fällig
            } else if (msUntilPayment <= WARN_BEFORE_MS && !rent.warned()) {
                toWarn.add(rent); // Warnung
            }
        }

        // Warnungen verschicken
        for (JalmeNoSavedData.RentEntry rent : toWarn) {
            // PlayerList.getPlayer returns null for offline players, so they get no chat message
            // but are still marked as warned below.
            ServerPlayer renter = level.getServer().getPlayerList().getPlayer(rent.renterUUID());
            CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(rent.pricePerInterval());
            // Integer division truncates, e.g. 5,400,000 ms left gives 1 hour, not 1.5.
            long hoursLeft = (rent.nextPaymentTime() - nowMs) / (3600 * 1000L);

            if (renter != null) {
                renter.sendSystemMessage(Component.literal(
                    "§e⚠ [JalmeNo] §fDeine Miete für §b" + rent.regionName()
                    + "§f ist in §e" + hoursLeft + " Stunden§f fällig!"));
                renter.sendSystemMessage(Component.literal(
                    "§e  Betrag: §a" + bd.toReadableString()
                    + " §e| Intervall: §a" + rent.interval().displayName));
                // Bei Mietkauf: Fortschritt anzeigen
                if (rent.isMietkauf()) {
                    CoinCalculator.CoinBreakdown paidBd = CoinCalculator.calculate(rent.paidSoFar());
                    CoinCalculator.CoinBreakdown totalBd = CoinCalculator.calculate(rent.totalPurchasePrice());
                    renter.sendSystemMessage(Component.literal(
                        "§e  Mietkauf-Fortschritt: §a" + paidBd.toReadableString()
                        + " §e/ §a" + totalBd.toReadableString()));
                }
                renter.sendSystemMessage(Component.literal(
                    "§7Stelle sicher, dass du genug Geld auf deinem Bankkonto hast!"));
            }
            // Persisting the warned flag keeps the warning from being resent on every 60-second
            // scan until payment.
            shopData.updateRentEntry(rent.withWarned(true));
            JalmeNoMod.LOGGER.info("[JalmeNo] Miet-Warnung gesendet an "
                + rent.renterName() + " für Region " + rent.regionName()
                + " (" + hoursLeft + "h verbleibend)");
        }

        // Zahlungen abziehen
        for (JalmeNoSavedData.RentEntry rent : toCharge) {
            // The amount comes from nextInstallment(), not directly from pricePerInterval(), and
            // the same value is added to paidSoFar below.
            long charge = rent.nextInstallment();
            boolean success = LightmansBankHelper.transferMoneyToAccount(
                rent.renterUUID(),
                rent.renterName(),
                rent.ownerAccountName(),
                charge
            );

            // A false result from the transfer is the only path to eviction; successful entries
            // are rescheduled and never reach toEvict.
            if (success) {
                // The next due time counts from now, not from the old due time, so a payment
                // processed 50 s late shifts every later due date by those 50 s.
                long nextTime = nowMs + rent.interval().millis;

                // For rent-to-own, the clamp that follows caps progress at the purchase price:
                // paid 900, charge 200, total 1000 gives min(1100, 1000) = 1000. A total of 0 or
                // less disables the cap.
                if (rent.isMietkauf()) {
                    // Mietkauf: paidSoFar aktualisieren
                    long rawNewPaid = rent.paidSoFar() + charge;
                    // Betrag nicht über totalPrice ansteigen lassen
                    long newPaid = rent.totalPurchasePrice() > 0
                        ? Math.min(rawNewPaid, rent.totalPurchasePrice())
                        : rawNewPaid;

                    JalmeNoSavedData.RentEntry updated = rent
                        .withPaidSoFar(newPaid)
                        .withNextPayment(nextTime);

                    // Saved before the sign and completion steps, so those read the updated
                    // paidSoFar and next payment time.
                    shopData.updateRentEntry(updated);

                    CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(charge);
                    ServerPlayer renter = level.getServer().getPlayerList().getPlayer(rent.renterUUID());
                    if (renter != null) {
                        CoinCalculator.CoinBreakdown paidBd   = CoinCalculator.calculate(newPaid);
                        CoinCalculator.CoinBreakdown totalBd  = CoinCalculator.calculate(rent.totalPurchasePrice());
                        renter.sendSystemMessage(Component.literal(
                            "§a[JalmeNo] Mietkauf-Zahlung für §e" + rent.regionName()
                            + "§a: §e" + bd.toReadableString()));
                        // With no positive purchase price there is no remainder to show, so only a
                        // warning is logged.
                        if (rent.totalPurchasePrice() > 0) {
                            long remaining = Math.max(0, rent.totalPurchasePrice() - newPaid);
                            CoinCalculator.CoinBreakdown remBd = CoinCalculator.calculate(remaining);
                            renter.sendSystemMessage(Component.literal(
                                "§7  Fortschritt: §a" + paidBd.toReadableString()
                                + " §7/ §a" + totalBd.toReadableString()
                                + " §7(Noch: §e" + remBd.toReadableString() + "§7)"));
                        } else {
                            JalmeNoMod.LOGGER.warn("[JalmeNo] Mietkauf-Eintrag für Region '{}' hat totalPurchasePrice=0! Kauf kann nicht abgeschlossen werden.", rent.regionName());
                        }
                    }

                    // Schild aktualisieren (Fortschritt)
                    if (updated.isPurchaseComplete()) {
                        // KAUF ABGESCHLOSSEN!
                        completePurchase(level, shopData, updated);
                    } else {
                        // Uses the updated entry so the sign's last line reflects the new
                        // remaining amount.
                        updateRentSign(level, updated, false);
                    }
                } else {
                    // Normale Miete
                    shopData.updateRentEntry(rent.withNextPayment(nextTime));
                    // Passing the pre-update entry is enough here, because the rented sign layout
                    // reads only the type, region and renter name, which the payment does not
                    // change.
                    updateRentSign(level, rent, false);

                    // Benachrichtigung normale Miete
                    CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(rent.pricePerInterval());
                    ServerPlayer renter = level.getServer().getPlayerList().getPlayer(rent.renterUUID());
                    if (renter != null) {
                        renter.sendSystemMessage(Component.literal(
                            "§a[JalmeNo] Miete für §e" + rent.regionName()
                            + "§a bezahlt: §e" + bd.toReadableString()
                            + "§a → Konto §e" + rent.ownerAccountName()));
                    }
                }

                JalmeNoMod.LOGGER.info("[JalmeNo] Miet-Zahlung erfolgreich: "
                    + charge + "C von " + rent.renterName()
                    + " an Konto '" + rent.ownerAccountName()
                    + "' für Region " + rent.regionName());
            } else {
                // Eviction is deferred to after this loop, so every due entry is charged or queued
                // before any entry is cleared.
                toEvict.add(rent); // Kein Geld → rauswerfen
            }
        }

        // Mietverträge beenden (Kündigung wegen Zahlungsausfall)
        for (JalmeNoSavedData.RentEntry rent : toEvict) {
            // The reason string PAYMENT_FAILED makes evictRenter keep the deposit for the owner's
            // account.
            evictRenter(level, shopData, rent, "PAYMENT_FAILED", nowMs);
        }

        // JSON-Export wenn sich was geändert hat
        if (!toCharge.isEmpty() || !toEvict.isEmpty()) {
            // Warnings alone do not trigger an export; any charge attempt or eviction does.
            JsonExportHelper.export(shopData);
        }
    }

    // ---- Mietkauf abschließen ----

    /** Öffentliche Hilfsmethode (Kauf sofort abschließen). */
    public static void completePurchasePublic(ServerLevel level, JalmeNoSavedData shopData, JalmeNoSavedData.RentEntry rent) {
        // Lets code outside this class end a rent-to-own contract immediately, running the same
        // refund, history, sign and removal steps as a completed final payment.
        completePurchase(level, shopData, rent);
    }

    /**
     * Refunds the deposit, notifies the buyer, records purchase and rent history, marks the sign
     * as sold and removes the rent entry.
     */
    private static void completePurchase(ServerLevel level, JalmeNoSavedData shopData, JalmeNoSavedData.RentEntry rent) {
        // This wall-clock time becomes the end time in the rent history, while the purchase
        // history entry below records game time instead.
        long nowMs = System.currentTimeMillis();

        // Kaution an Mieter zurückerstatten
        if (rent.depositCopper() > 0) {
            // The deposit is refunded to the buyer as a player, not to a named account as the rent
            // payments were.
            LightmansBankHelper.depositToPlayer(rent.renterUUID(), rent.depositCopper());
            CoinCalculator.CoinBreakdown depBd = CoinCalculator.calculate(rent.depositCopper());
            ServerPlayer renter = level.getServer().getPlayerList().getPlayer(rent.renterUUID());
            if (renter != null) {
                renter.sendSystemMessage(Component.literal(
                    "§a[JalmeNo] Kaution zurückgezahlt: §e" + depBd.toReadableString()));
            }
        }

        // Mieter-Nachricht: Kauf abgeschlossen!
        ServerPlayer renter = level.getServer().getPlayerList().getPlayer(rent.renterUUID());
        // Looked up again outside the deposit block so the completion message is sent whether or
        // not a deposit existed.
        if (renter != null) {
            CoinCalculator.CoinBreakdown totalBd = CoinCalculator.calculate(rent.totalPurchasePrice());
            renter.sendSystemMessage(Component.literal(
                "§6✓ [JalmeNo] §fMietkauf abgeschlossen! §b" + rent.regionName() + "§f gehört dir jetzt!"));
            renter.sendSystemMessage(Component.literal(
                "§7  Gesamtbetrag bezahlt: §a" + totalBd.toReadableString()
                + " §7→ Konto §e" + rent.ownerAccountName()));
        }

        // Kaufhistorie hinzufügen
        shopData.addHistory(new JalmeNoSavedData.HistoryEntry(
            rent.regionName(), rent.renterUUID(), rent.renterName(),
            rent.ownerAccountName(), rent.totalPurchasePrice(), level.getGameTime()));

        // Rent-History
        shopData.addRentHistory(new JalmeNoSavedData.RentHistoryEntry(
            rent.regionName(), rent.renterUUID(), rent.renterName(),
            rent.ownerAccountName(), rent.pricePerInterval(), rent.interval(),
            rent.startTime(), nowMs, "MIETKAUF_COMPLETE"));

        // Schild: auf "[ VERKAUFT ]" setzen
        BlockPos pos = rent.signPos();
        // The sign position is read from the entry before the entry is removed below, which uses
        // the same position as its key.
        BlockEntity be = level.getBlockEntity(pos);
        // If no sign stands there any more, only the text update is skipped; history and entry
        // removal still happen.
        if (be instanceof SignBlockEntity sign) {
            // Neuer Besitzername: Spielername des Käufers (gekürzt auf 15 Zeichen)
            String newOwnerDisplay = rent.renterName() != null
                ? (rent.renterName().length() > 15 ? rent.renterName().substring(0, 15) : rent.renterName())
                : "";
            sign.updateText(
                text -> text
                    .setMessage(0, Component.literal("[ VERKAUFT ]").withStyle(ChatFormatting.RED, ChatFormatting.BOLD))
                    .setMessage(1, Component.literal(newOwnerDisplay).withStyle(ChatFormatting.GRAY))
                    .setMessage(2, Component.literal(""))
                    .setMessage(3, Component.literal("")),
                true
            );
            // setChanged marks the block entity for saving, and sendBlockUpdated with flag 3
            // pushes the new text to clients and notifies neighbours.
            sign.setChanged();
            level.sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), 3);
        }

        // Mieteintrag entfernen
        shopData.removeRentEntry(pos);

        // Logged after removal, using only fields of the passed entry, which stay readable.
        JalmeNoMod.LOGGER.info("[JalmeNo] Mietkauf abgeschlossen: Region="
            + rent.regionName() + " Käufer=" + rent.renterName()
            + " Gesamtpreis=" + rent.totalPurchasePrice() + "C Konto=" + rent.ownerAccountName());
    }

    // ---- Hilfsmethoden ----

    public static void evictRenter(ServerLevel level, JalmeNoSavedData shopData,
                                   JalmeNoSavedData.RentEntry rent, String reason, long currentTimeMs) {
        // Kaution behandeln:
        if (rent.depositCopper() > 0) {
            // The deposit outcome depends on the reason: PAYMENT_FAILED pays it to the owner
            // account, CANCELLED refunds it to the renter, and any other reason leaves it unmoved.
            if ("PAYMENT_FAILED".equals(reason)) {
                // Kaution an Verkäufer als Entschädigung
                LightmansBankHelper.depositToAccount(rent.ownerAccountName(), rent.depositCopper());
                // The renter is told about the forfeited deposit only while online; the transfer
                // itself does not depend on that.
                ServerPlayer renter = level.getServer().getPlayerList().getPlayer(rent.renterUUID());
                if (renter != null) {
                    renter.sendSystemMessage(Component.literal(
                        "§c[JalmeNo] Deine Kaution für §e" + rent.regionName()
                        + "§c wurde einbehalten (Zahlungsausfall)! → Konto §e"
                        + rent.ownerAccountName()));
                }
                // Logs the raw copper amount, unlike the chat messages, which use the readable
                // coin breakdown.
                JalmeNoMod.LOGGER.info("[JalmeNo] Kaution von " + rent.renterName()
                    + " einbehalten: " + rent.depositCopper() + "C → Konto '"
                    + rent.ownerAccountName() + "'");
            } else if ("CANCELLED".equals(reason)) {
                // Kaution an Mieter zurückerstatten
                LightmansBankHelper.depositToPlayer(rent.renterUUID(), rent.depositCopper());
                // Only on cancellation are rent-to-own payments mentioned, and then only to say
                // they are not refunded.
                CoinCalculator.CoinBreakdown depBd = CoinCalculator.calculate(rent.depositCopper());
                ServerPlayer renter = level.getServer().getPlayerList().getPlayer(rent.renterUUID());
                if (renter != null) {
                    renter.sendSystemMessage(Component.literal(
                        "§a[JalmeNo] Kaution zurückgezahlt: §e" + depBd.toReadableString()));
                    // Shown only when the renter is online and some rent-to-own amount was already
                    // paid.
                    if (rent.isMietkauf() && rent.paidSoFar() > 0) {
                        CoinCalculator.CoinBreakdown paidBd = CoinCalculator.calculate(rent.paidSoFar());
                        renter.sendSystemMessage(Component.literal(
                            "§7  Bereits bezahlte Miete (§e" + paidBd.toReadableString()
                            + "§7) wird nicht erstattet."));
                    }
                }
            }
        }

        // History: Mietende
        shopData.addRentHistory(new JalmeNoSavedData.RentHistoryEntry(
            rent.regionName(), rent.renterUUID(), rent.renterName(),
            rent.ownerAccountName(), rent.pricePerInterval(), rent.interval(),
            rent.startTime(), currentTimeMs, reason));

        // Mieter benachrichtigen
        ServerPlayer renter = level.getServer().getPlayerList().getPlayer(rent.renterUUID());
        if (renter != null) {
            // Unknown reasons fall through to a neutral ended message, so callers can pass other
            // reason strings safely.
            String msg = switch (reason) {
                case "PAYMENT_FAILED" -> "§c[JalmeNo] Deine Miete für §e"
                    + rent.regionName() + "§c wurde gekündigt (Zahlungsausfall)!";
                case "CANCELLED"      -> "§e[JalmeNo] Dein Mietvertrag für §b"
                    + rent.regionName() + "§e wurde gekündigt.";
                default               -> "§c[JalmeNo] Mietvertrag für §e"
                    + rent.regionName() + "§c beendet.";
            };
            // Sent before the entry loses its renter, while the renter's UUID and region are still
            // read from the unchanged entry.
            renter.sendSystemMessage(Component.literal(msg));
        }

        // Eintrag aktualisieren (Mieter entfernen)
        shopData.updateRentEntry(rent.withoutRenter());

        // Schild zurücksetzen
        updateRentSign(level, rent, true);

        // Logged with the original entry, so the renter name is still available after the saved
        // entry was cleared.
        JalmeNoMod.LOGGER.info("[JalmeNo] Mietvertrag beendet: Region="
            + rent.regionName() + " Mieter=" + rent.renterName()
            + " Grund=" + reason + " Konto=" + rent.ownerAccountName());
    }

    /**
     * Redraws the sign at the entry's position in one of three layouts: available
     * (resetToAvailable), rent-to-own progress for a rented Mietkauf entry, or rented for any
     * other case. Names longer than 15 characters are truncated.
     */
    public static void updateRentSign(ServerLevel level, JalmeNoSavedData.RentEntry rent,
                                      boolean resetToAvailable) {
        BlockPos pos = rent.signPos();
        BlockEntity be = level.getBlockEntity(pos);
        // Without a sign at the stored position there is nothing to draw, and the method returns
        // without touching anything.
        if (!(be instanceof SignBlockEntity sign)) return;

        // Only the first line from toSignLines() is used wherever a coin amount appears on the
        // sign.
        CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(rent.pricePerInterval());
        // Cut to 15 characters so a long region name stays within one sign line.
        String regionDisplay = rent.regionName().length() > 15
            ? rent.regionName().substring(0, 15) : rent.regionName();

        // Header-Label: "[Mietkauf]" oder "[Miete]"
        String headerLabel = rent.isMietkauf() ? "[Mietkauf]" : "[Miete]";

        // Reset layout shows price per interval and a rent prompt, reading only fields that remain
        // valid after the renter is removed.
        if (resetToAvailable) {
            // ---- Frei: Preis/Intervall + "Mieten" ----
            String priceStr = bd.toSignLines()[0] + "/" + rent.interval().shortName;
            sign.updateText(
                text -> text
                    .setMessage(0, Component.literal(headerLabel).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                    .setMessage(1, Component.literal(regionDisplay).withStyle(ChatFormatting.AQUA))
                    .setMessage(2, Component.literal(priceStr).withStyle(ChatFormatting.YELLOW))
                    .setMessage(3, Component.literal(">> Mieten <<").withStyle(ChatFormatting.GREEN)),
                true
            );
        } else {
            // Any entry failing this check, including a rent-to-own entry with no renter, falls to
            // the rented layout.
            if (rent.isMietkauf() && rent.isRented()) {
                // ---- Mietkauf: Fortschritt im Schild ----
                // Zeile 0: "[Mietkauf]"
                // Zeile 1: Region-Name
                // Zeile 2: Mieter-Name
                // Zeile 3: Fortschritt: "Bez: XXX" oder "Noch: XXX" oder "Fast fertig!"
                String renterDisplay = rent.renterName() != null
                    ? (rent.renterName().length() > 15 ? rent.renterName().substring(0, 15) : rent.renterName())
                    : "";
                // The fourth sign line, chosen below so that it fits in 15 characters.
                String line4;
                // With no positive purchase price, only the amount paid so far is shown, or
                // "Mietkauf" when that amount renders as an empty string.
                if (rent.totalPurchasePrice() <= 0) {
                    // Fallback: totalPurchasePrice ist 0 → nur anzeigen, was bezahlt wurde
                    CoinCalculator.CoinBreakdown paidBd = CoinCalculator.calculate(rent.paidSoFar());
                    // Used alone if "Bez: " plus this text would exceed 15 characters.
                    String paidStr = paidBd.toSignLines()[0];
                    String raw = paidStr.isEmpty() ? "Mietkauf" : "Bez: " + paidStr;
                    // The prefix "Bez: " takes 5 characters, so an amount string longer than 10
                    // characters is shown without it.
                    line4 = raw.length() > 15 ? paidStr : raw;
                } else {
                    // Clamped at zero in case paidSoFar ever exceeds the total.
                    long remaining = Math.max(0, rent.totalPurchasePrice() - rent.paidSoFar());
                    // Zero remaining means the total is paid; the caller has then either completed
                    // the purchase or is about to.
                    if (remaining == 0) {
                        // Shown only in the rare case where the sign is redrawn after the final
                        // payment but before the purchase has completed.
                        line4 = "Fast fertig!";
                    } else {
                        // Shows how much is still owed, in coins.
                        CoinCalculator.CoinBreakdown remBd = CoinCalculator.calculate(remaining);
                        String remainStr = remBd.toSignLines()[0];
                        String raw = "Noch: " + remainStr;
                        // "Noch: " is 6 characters, so a remaining string longer than 9 characters
                        // is shown alone.
                        line4 = raw.length() > 15 ? remainStr : raw;
                    }
                }
                // The progress layout shows header, region, renter and the chosen progress line.
                sign.updateText(
                    text -> text
                        .setMessage(0, Component.literal(headerLabel).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                        .setMessage(1, Component.literal(regionDisplay).withStyle(ChatFormatting.AQUA))
                        .setMessage(2, Component.literal(renterDisplay).withStyle(ChatFormatting.WHITE))
                        .setMessage(3, Component.literal(line4).withStyle(ChatFormatting.YELLOW)),
                    true
                );
            } else {
                // ---- VERMIETET (normale Miete) ----
                sign.updateText(
                    text -> text
                        .setMessage(0, Component.literal(headerLabel).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                        .setMessage(1, Component.literal(regionDisplay).withStyle(ChatFormatting.AQUA))
                        .setMessage(2, Component.literal("VERMIETET").withStyle(ChatFormatting.RED, ChatFormatting.BOLD))
                        .setMessage(3, Component.literal(rent.renterName() != null
                            ? (rent.renterName().length() > 15 ? rent.renterName().substring(0, 15) : rent.renterName())
                            : "").withStyle(ChatFormatting.WHITE)),
                    true
                );
            }
        }
        // Without this, the text change would not be saved with the chunk and clients would keep
        // showing the old sign.
        sign.setChanged();
        // Passing the same block state as old and new sends only a refresh, so the sign block
        // itself is unchanged.
        level.sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), 3);
    }
}
