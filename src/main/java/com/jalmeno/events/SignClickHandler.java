/*
 * Runs a sign-based land sale and rental system. Right-clicks and the chat replies that follow are
 * matched against shop and rent entries stored in JalmeNoSavedData. A click is checked first
 * against ChatInputHandler's setup and removal modes. Otherwise a registered rent or sale sign at
 * that position becomes a per-player confirmation offer, stored only if the player can currently
 * pay. onChat takes a JA/NEIN/yes/no reply, removes the offer and checks its tick expiry, then
 * runs executePurchase or executeRent. Those re-validate the saved data and balance, move money
 * through LightmansBankHelper, update the sign and export JSON.
 */
package com.jalmeno.events;

import com.jalmeno.JalmeNoMod;
import com.jalmeno.currency.LightmansBankHelper;
import com.jalmeno.data.JalmeNoSavedData;
import com.jalmeno.util.CoinCalculator;
import com.jalmeno.util.JsonExportHelper;
import com.jalmeno.util.RegionGuardHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Handles sign clicks:
 * - Buying via sale signs
 * - Renting / rent-to-own via rental signs
 * - Sign setup and sign removal while the player is in the matching chat mode
 * - Reselling by buyer
 */
public class SignClickHandler {

    // --- Pending purchase confirmations ---
    private static class PendingPurchase {
        /**
         * pos and level locate the sale sign; expiresAtTick is the level game time after which a
         * reply is rejected as expired.
         */
        final BlockPos pos;
        final ServerLevel level;
        final long expiresAtTick;

        PendingPurchase(BlockPos pos, ServerLevel level, long expiresAtTick) {
            this.pos = pos;
            this.level = level;
            this.expiresAtTick = expiresAtTick;
        }
    }

    // --- Pending rent confirmations ---
    private static class PendingRent {
        /**
         * Same shape as PendingPurchase but points at a rent sign; it lives in its own map so
         * onChat can tell which execute path to run.
         */
        final BlockPos pos;
        final ServerLevel level;
        final long expiresAtTick;

        PendingRent(BlockPos pos, ServerLevel level, long expiresAtTick) {
            this.pos = pos;
            this.level = level;
            this.expiresAtTick = expiresAtTick;
        }
    }

    /**
     * Keyed by player UUID, so each player holds at most one pending offer. A new click on another
     * sign replaces the earlier offer of either kind.
     */
    private final Map<UUID, PendingPurchase> pendingPurchases = new HashMap<>();
    /**
     * An expired offer stays here until the player's next JA/NEIN/yes/no reply, which removes it
     * and reports the expiry, or until a new click replaces it.
     */
    private final Map<UUID, PendingRent> pendingRents = new HashMap<>();

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SignClickHandler INSTANCE;

    /**
     * Dispatch order matters: setup mode, then removal mode, then normal use. An admin in either
     * mode can click an already registered sign without opening a purchase or rent offer for it.
     */
    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only main hand
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Non-server players and client-side levels are ignored, since saved data and bank calls
        // need ServerPlayer and ServerLevel.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        BlockPos pos = event.getPos();

        // --- Check if player is in sign-click mode ---
        if (ChatInputHandler.getInstance().isWaitingForSignClick(player.getUUID())) {
            // Check if clicked block is a sign
            BlockEntity beCheck = level.getBlockEntity(pos);
            // Setup mode stays active after a click on a non-sign because cancelSignClick is not
            // reached, so the player can simply click again.
            if (!(beCheck instanceof SignBlockEntity)) {
                player.sendSystemMessage(Component.literal(
                        "§c[JalmeNo] Das ist kein Schild! Klicke ein Schild an."));
                return; // Don't cancel event - let normal interaction continue
            }

            // Cancel event so nothing else happens with the sign
            event.setCanceled(true);

            // The level stored when setup mode began is preferred; the clicked level is used only
            // when that lookup returns null.
            ServerLevel signLevel =
                    ChatInputHandler.getInstance().getSignClickLevel(player.getUUID());
            // Ends setup mode so the player's next click on this sign is handled normally. If no
            // region covers the sign, the type selection dialog receives null as its region.
            ChatInputHandler.getInstance().cancelSignClick(player.getUUID());

            // Find region at the sign position
            Optional<RegionGuardHelper.RegionInfo> regionOpt =
                    RegionGuardHelper.getRegionAt(level, pos);

            // Start type selection chat dialog
            ChatInputHandler.getInstance().startTypeSelection(
                    player, pos,
                    signLevel != null ? signLevel : level,
                    regionOpt.orElse(null));
            // Returning here keeps the setup click from falling through to the removal and
            // purchase checks below.
            return;
        }

        // --- Check if player is in sign-remove mode ---
        if (ChatInputHandler.getInstance().isWaitingForSignRemove(player.getUUID())) {
            // Remove mode is ended by any click, whether or not the block turns out to be a
            // JalmeNo sign, so the player has to enter the mode again after a miss.
            event.setCanceled(true);
            // Cancelling the event also stops the clicked sign from opening its edit screen or
            // doing anything else.
            ChatInputHandler.getInstance().cancelSignRemove(player.getUUID());

            // removedType and removedRegion are only read for the success message and log, which
            // run only when removed is true.
            JalmeNoSavedData shopData = JalmeNoSavedData.get(level);
            boolean removed = false;
            String removedType = "";
            String removedRegion = "";

            // The sale entry is checked first, so a position registered as both sale and rent sign
            // would only lose its sale entry on this click.
            if (shopData.hasShop(pos)) {
                // Remove sale sign
                JalmeNoSavedData.ShopEntry shop = shopData.getShop(pos);
                // Values are read from the entry before removeShop so the message can still name
                // the region and type.
                removedRegion = shop.regionName();
                removedType = "Kaufschild";
                shopData.removeShop(pos);
                // Clear the sign text
                BlockEntity beSign = level.getBlockEntity(pos);
                // Only a sign block entity still present is blanked; the data entry has already
                // been removed either way. setChanged marks it for saving and sendBlockUpdated
                // pushes the new text to clients.
                if (beSign instanceof SignBlockEntity sign) {
                    sign.updateText(text -> text
                        .setMessage(0, Component.literal(""))
                        .setMessage(1, Component.literal(""))
                        .setMessage(2, Component.literal(""))
                        .setMessage(3, Component.literal("")), true);
                    sign.setChanged();
                    level.sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), 3);
                }
                removed = true;

            } else if (shopData.hasRentEntry(pos)) {
                // Remove rent sign + refund deposit if rented
                JalmeNoSavedData.RentEntry rent = shopData.getRentEntry(pos);
                removedRegion = rent.regionName();
                // The label distinguishes rent-to-own signs (isMietkauf) from plain rent signs for
                // the message and the log.
                removedType = rent.isMietkauf() ? "Mietkauf-Schild" : "Miet-Schild";
                // Refund deposit to current renter if active
                if (rent.isRented() && rent.depositCopper() > 0) {
                    LightmansBankHelper.depositToPlayer(rent.renterUUID(), rent.depositCopper());
                }
                shopData.removeRentEntry(pos);
                // Clear the sign text
                BlockEntity beSign = level.getBlockEntity(pos);
                // Same blanking as for a sale sign, so the sign shows no stale rental text once
                // the entry is gone.
                if (beSign instanceof SignBlockEntity sign) {
                    sign.updateText(text -> text
                        .setMessage(0, Component.literal(""))
                        .setMessage(1, Component.literal(""))
                        .setMessage(2, Component.literal(""))
                        .setMessage(3, Component.literal("")), true);
                    sign.setChanged();
                    level.sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), 3);
                }
                removed = true;
            }

            // An unregistered sign only produces the error message; removal mode has already
            // ended, so the player must enter it again.
            if (removed) {
                player.sendSystemMessage(Component.literal(
                        "§a[JalmeNo] ✓ " + removedType + " für §e" + removedRegion + "§a entfernt und Schild geleert."));
                JalmeNoMod.LOGGER.info("[JalmeNo] " + removedType + " bei " + pos +
                        " von " + player.getName().getString() + " entfernt (Region: " + removedRegion + ")");
            } else {
                player.sendSystemMessage(Component.literal(
                        "§c[JalmeNo] Dieses Schild ist kein JalmeNo-Schild!"));
            }
            return;
        }

        // --- Normal: Is there a sign at this position? ---
        BlockEntity be = level.getBlockEntity(pos);
        // Clicks on anything other than a sign return without cancelling, so ordinary block
        // interaction is unaffected.
        if (!(be instanceof SignBlockEntity)) return;

        // --- Is this a rent sign? ---
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        // Rent signs are checked before sale signs. Cancelling here keeps the player from editing
        // the sign while the rental is shown or offered.
        if (shopData.hasRentEntry(pos)) {
            event.setCanceled(true);
            handleRentSignClick(player, level, pos, shopData);
            return;
        }

        // --- Is this a sale sign? ---
        if (!shopData.hasShop(pos)) return;

        // Reaching here means the position is a registered sale sign; every path below cancels the
        // click.
        JalmeNoSavedData.ShopEntry shop = shopData.getShop(pos);
        event.setCanceled(true);

        // A sold sign cannot be bought again. Only the stored buyer is sent into the resell
        // dialog; anyone else gets a refusal.
        if (shop.sold()) {
            // Already sold - only the buyer can re-sell it
            if (player.getUUID().equals(shop.buyerUUID())) {
                ChatInputHandler.getInstance().startResellInput(player, pos, level, shop);
            } else {
                player.sendSystemMessage(Component.literal(
                        "§c[JalmeNo] Dieses Gebiet wurde bereits verkauft!"));
            }
            return;
        }

        // --- Shop is available - buyer wants to purchase ---
        if (!LightmansBankHelper.hasEnoughMoney(player.getUUID(), shop.priceCopper())) {
            // This balance check only avoids offering what the player cannot pay now.
            // executePurchase checks again because the balance can change during the 30-second
            // window.
            CoinCalculator.CoinBreakdown breakdown = CoinCalculator.calculate(shop.priceCopper());
            player.sendSystemMessage(Component.literal(
                    "§c[JalmeNo] Nicht genug Geld! Benötigt: §e" + breakdown.toReadableString()));
            return;
        }

        CoinCalculator.CoinBreakdown breakdown = CoinCalculator.calculate(shop.priceCopper());
        // Confirmation expires after 600 ticks (30 seconds)
        long expiresAt = level.getGameTime() + 600L;
        // Dropping any open rent offer keeps at most one offer per player across both maps, so a
        // JA cannot confirm a rent the player clicked earlier.
        pendingRents.remove(player.getUUID());
        // put overwrites an earlier purchase offer from the same player, so only the most recently
        // clicked sale sign can be confirmed.
        pendingPurchases.put(player.getUUID(), new PendingPurchase(pos, level, expiresAt));

        // Price and receiving account are shown before confirmation; the actual transfer uses the
        // entry as re-read at confirmation time.
        player.sendSystemMessage(Component.literal(
                "§6[JalmeNo] §fMöchtest du §e" + shop.regionName() +
                "§f für §a" + breakdown.toReadableString() + "§f kaufen?"));
        player.sendSystemMessage(Component.literal(
                "§7  Zahlung geht an Konto: §e" + shop.ownerAccountName()));
        player.sendSystemMessage(Component.literal(
                "§7Tippe §aJA §7zum Bestätigen oder §cNEIN §7zum Abbrechen (30 Sekunden)"));
    }

    /**
     * Handle clicking a rent sign.
     * Shows the contract status to the renter, or offers the rental if it is free.
     */
    private void handleRentSignClick(ServerPlayer player, ServerLevel level, BlockPos pos,
                                      JalmeNoSavedData shopData) {
        // The caller has already checked hasRentEntry, so rent is expected to be present here.
        JalmeNoSavedData.RentEntry rent = shopData.getRentEntry(pos);

        // Always refresh the sign display
        RentTickHandler.updateRentSign(level, rent, !rent.isRented());

        // A rented entry is never offered. The renter sees the contract; everyone else sees a
        // refusal.
        if (rent.isRented()) {
            // --- Active rent or Mietkauf in progress ---
            if (player.getUUID().equals(rent.renterUUID())) {
                // This player is the renter -> show status
                CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(rent.pricePerInterval());
                // Rent timing uses wall-clock milliseconds, unlike the tick-based confirmation
                // expiry.
                long msLeft = rent.nextPaymentTime() - System.currentTimeMillis();
                // Integer division truncates. For example, 119,999 ms left gives 1 minute.
                // Anything under 60,000 ms, including an overdue negative value, gives 0 and so
                // shows the due-soon text.
                long minutesLeft = msLeft / 60_000;

                // RESET is applied to the whole component; the § codes inside the literal still
                // colour its text.
                player.sendSystemMessage(Component.literal(
                        "§6[JalmeNo] §fDein Mietvertrag:")
                        .withStyle(ChatFormatting.RESET));
                player.sendSystemMessage(Component.literal(
                        "§7  Gebiet: §b" + rent.regionName() +
                        " §7| Miete: §a" + bd.toReadableString() +
                        "§7/" + rent.interval().displayName));
                player.sendSystemMessage(Component.literal(
                        "§7  Nächste Zahlung in: §e" +
                        (minutesLeft > 0 ? minutesLeft + " Minuten" : "bald fällig!")));
                player.sendSystemMessage(Component.literal(
                        "§7  Zahlung geht an Konto: §e" + rent.ownerAccountName()));
                // The deposit line appears only when a positive deposit is held.
                if (rent.depositCopper() > 0) {
                    CoinCalculator.CoinBreakdown depBd = CoinCalculator.calculate(rent.depositCopper());
                    player.sendSystemMessage(Component.literal(
                            "§7  Kaution hinterlegt: §e" + depBd.toReadableString()));
                }
                if (rent.isMietkauf()) {
                    CoinCalculator.CoinBreakdown paidBd = CoinCalculator.calculate(rent.paidSoFar());
                    CoinCalculator.CoinBreakdown totalBd = CoinCalculator.calculate(rent.totalPurchasePrice());
                    // Outstanding amount is total price minus paid so far, e.g. 1,000 − 300 = 700
                    // copper.
                    long remaining = rent.totalPurchasePrice() - rent.paidSoFar();
                    CoinCalculator.CoinBreakdown remainBd = CoinCalculator.calculate(remaining);
                    player.sendSystemMessage(Component.literal(
                            "§6  [Mietkauf] §7Bezahlt: §a" + paidBd.toReadableString() +
                            " §7/ §a" + totalBd.toReadableString()));
                    player.sendSystemMessage(Component.literal(
                            "§7  Noch ausstehend: §c" + remainBd.toReadableString()));
                }
                // Every renter is shown the command to end the contract, with the region name
                // filled in.
                player.sendSystemMessage(Component.literal(
                        "§7Zum Kündigen: §c/jalmeno rent leave " + rent.regionName()));
            } else {
                player.sendSystemMessage(Component.literal(
                        "§c[JalmeNo] Dieses Gebiet ist bereits vermietet!"));
            }
            return;
        }

        // --- Available: offer rental ---
        long totalCost = rent.pricePerInterval() + rent.depositCopper();
        // The amount due now is one interval's rent plus the deposit, e.g. 50 + 200 = 250 copper.
        // The affordability check and the confirmation text both use this total.
        CoinCalculator.CoinBreakdown priceBd = CoinCalculator.calculate(rent.pricePerInterval());
        CoinCalculator.CoinBreakdown totalBd = CoinCalculator.calculate(totalCost);

        // As with purchases, this check only decides whether to make an offer; executeRent checks
        // the same total again.
        if (!LightmansBankHelper.hasEnoughMoney(player.getUUID(), totalCost)) {
            player.sendSystemMessage(Component.literal(
                    "§c[JalmeNo] Nicht genug Geld!"));
            player.sendSystemMessage(Component.literal(
                    "§7  Erste Zahlung: §e" + priceBd.toReadableString()));
            // The deposit line is left out when no deposit is set, so the breakdown shows only the
            // first payment and the total.
            if (rent.depositCopper() > 0) {
                CoinCalculator.CoinBreakdown depBd = CoinCalculator.calculate(rent.depositCopper());
                player.sendSystemMessage(Component.literal(
                        "§7  Kaution: §e" + depBd.toReadableString()));
            }
            player.sendSystemMessage(Component.literal(
                    "§7  Gesamt benötigt: §c" + totalBd.toReadableString()));
            return;
        }

        // Confirmation expires after 600 ticks (30 seconds)
        long expiresAt = level.getGameTime() + 600L;
        // Clears any open purchase offer so the coming JA can only confirm this rental.
        pendingPurchases.remove(player.getUUID());
        // Replaces any earlier rent offer from the same player.
        pendingRents.put(player.getUUID(), new PendingRent(pos, level, expiresAt));

        player.sendSystemMessage(Component.literal(
                "§6[JalmeNo] §fMöchtest du §b" + rent.regionName() + "§f mieten?"));
        player.sendSystemMessage(Component.literal(
                "§7  Miete: §a" + priceBd.toReadableString() +
                "§7/" + rent.interval().displayName +
                " §7→ Konto §e" + rent.ownerAccountName()));
        if (rent.depositCopper() > 0) {
            CoinCalculator.CoinBreakdown depBd = CoinCalculator.calculate(rent.depositCopper());
            player.sendSystemMessage(Component.literal(
                    "§7  Kaution: §e" + depBd.toReadableString() + " §8(wird bei Kündigung zurückgezahlt)"));
        }
        // The amount due now is the combined first payment and deposit computed above.
        player.sendSystemMessage(Component.literal(
                "§7  Jetzt fällig: §c" + totalBd.toReadableString()));
        player.sendSystemMessage(Component.literal(
                "§7Tippe §aJA §7zum Bestätigen oder §cNEIN §7zum Abbrechen (30 Sekunden)"));
    }

    /**
     * HIGHEST priority lets this listener see and cancel a confirmation reply before
     * lower-priority chat listeners handle it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        UUID uuid = player.getUUID();

        boolean hasPurchase = pendingPurchases.containsKey(uuid);
        boolean hasRent = pendingRents.containsKey(uuid);

        // Players with no open offer chat normally; the event is left untouched.
        if (!hasPurchase && !hasRent) return;

        // Matching is on trimmed raw text, ignoring case. Any other message passes through and
        // leaves the offer open.
        String message = event.getRawText().trim();
        if (!message.equalsIgnoreCase("JA") && !message.equalsIgnoreCase("NEIN")
                && !message.equalsIgnoreCase("yes") && !message.equalsIgnoreCase("no")) return;

        // Cancelling keeps the reply out of public chat.
        event.setCanceled(true);
        boolean isNo = message.equalsIgnoreCase("NEIN") || message.equalsIgnoreCase("no");

        // Handle purchase confirmation
        if (hasPurchase) {
            // The offer is removed before the expiry check, so an expired, declined or accepted
            // reply all clear it. Any failure during execution means clicking the sign again.
            PendingPurchase pending = pendingPurchases.remove(uuid);
            // Expiry is strict. For a click at tick 1,000 the offer expires at 1,600; a reply at
            // tick 1,600 is still accepted and one at 1,601 is rejected.
            if (pending.level.getGameTime() > pending.expiresAtTick) {
                player.sendSystemMessage(Component.literal(
                        "§c[JalmeNo] Kaufbestätigung abgelaufen."));
                return;
            }
            if (isNo) {
                player.sendSystemMessage(Component.literal("§c[JalmeNo] Kauf abgebrochen."));
                return;
            }
            // Accepted offer; executePurchase repeats every availability and balance check against
            // current state.
            executePurchase(player, pending);
            return;
        }

        // Handle rent confirmation
        if (hasRent) {
            // Same removal-before-check order as for purchases.
            PendingRent pending = pendingRents.remove(uuid);
            if (pending.level.getGameTime() > pending.expiresAtTick) {
                player.sendSystemMessage(Component.literal(
                        "§c[JalmeNo] Miet-Bestätigung abgelaufen."));
                return;
            }
            if (isNo) {
                player.sendSystemMessage(Component.literal("§c[JalmeNo] Miete abgebrochen."));
                return;
            }
            // Accepted rental; executeRent re-reads the rent entry and balance before charging.
            executeRent(player, pending);
        }
    }

    /**
     * Execute a buy transaction for a sale sign.
     */
    private void executePurchase(ServerPlayer player, PendingPurchase pending) {
        // Everything is re-validated because the sign, shop entry, sold flag or balance can change
        // between offer and reply.
        ServerLevel level = pending.level;
        BlockPos pos = pending.pos;

        BlockEntity be = level.getBlockEntity(pos);
        // The sign entity is captured here because updateSignToSold needs it after payment.
        if (!(be instanceof SignBlockEntity sign)) {
            player.sendSystemMessage(Component.literal("§c[JalmeNo] Das Schild existiert nicht mehr!"));
            return;
        }

        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);
        if (!shopData.hasShop(pos)) {
            player.sendSystemMessage(Component.literal("§c[JalmeNo] Dieser Shop existiert nicht mehr!"));
            return;
        }

        JalmeNoSavedData.ShopEntry shop = shopData.getShop(pos);
        // Another player may have bought the region while this offer was open.
        if (shop.sold()) {
            player.sendSystemMessage(Component.literal(
                    "§c[JalmeNo] Dieses Gebiet wurde bereits verkauft!"));
            return;
        }

        // Second balance check against the current balance, just before the transfer.
        if (!LightmansBankHelper.hasEnoughMoney(player.getUUID(), shop.priceCopper())) {
            CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(shop.priceCopper());
            player.sendSystemMessage(Component.literal(
                    "§c[JalmeNo] Nicht genug Geld! Benötigt: §e" + bd.toReadableString()));
            return;
        }

        // Perform the payment
        boolean success = LightmansBankHelper.transferMoneyToAccount(
                player.getUUID(),
                player.getName().getString(),
                shop.ownerAccountName(),
                shop.priceCopper()
        );

        // On a failed transfer nothing has been written yet, so the shop stays unsold.
        if (!success) {
            player.sendSystemMessage(Component.literal(
                    "§c[JalmeNo] Transaktion fehlgeschlagen! Bitte versuche es erneut."));
            return;
        }

        // Update shop state
        String buyerName = player.getName().getString();
        // The sold state is recorded only after a successful transfer. The history entry that
        // follows stores game time, not wall-clock time.
        shopData.markSold(pos, player.getUUID(), buyerName);

        // Record history
        shopData.addHistory(new JalmeNoSavedData.HistoryEntry(
                shop.regionName(),
                player.getUUID(),
                buyerName,
                shop.ownerAccountName(),
                shop.priceCopper(),
                level.getGameTime()
        ));

        // Update sign
        updateSignToSold(sign, level);

        // Export JSON
        JsonExportHelper.export(shopData);

        // Success message
        CoinCalculator.CoinBreakdown breakdown = CoinCalculator.calculate(shop.priceCopper());
        // Confirmation messages are sent after the sign update and JSON export have run.
        player.sendSystemMessage(Component.literal(
                "§a[JalmeNo] Kauf erfolgreich! Du hast §e" + shop.regionName() +
                "§a für §e" + breakdown.toReadableString() + "§a gekauft!"));
        player.sendSystemMessage(Component.literal(
                "§7  Zahlung an Konto: §e" + shop.ownerAccountName()));

        // The log records the raw copper amount instead of the coin breakdown.
        JalmeNoMod.LOGGER.info("JalmeNo Kauf: " + buyerName +
                " kaufte Region '" + shop.regionName() + "' von Konto '" + shop.ownerAccountName() +
                "' für " + shop.priceCopper() + " Copper");
    }

    /**
     * Execute a rent agreement for a rental sign.
     *
     * Flow:
     *   1. Transfer the first interval payment to the owner's account.
     *   2. If deposit > 0: withdraw the deposit from the player.
     *   3. Mark rent entry as active: renter set, nextPaymentTime set.
     *   4. Update the sign as rented.
     */
    private void executeRent(ServerPlayer player, PendingRent pending) {
        // Like executePurchase, this re-checks existence, availability and balance because the
        // entry may have changed during the confirmation window.
        ServerLevel level = pending.level;
        BlockPos pos = pending.pos;

        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);
        // The rent entry may have been removed while the offer was open.
        if (!shopData.hasRentEntry(pos)) {
            player.sendSystemMessage(Component.literal(
                    "§c[JalmeNo] Dieses Miet-Schild existiert nicht mehr!"));
            return;
        }

        JalmeNoSavedData.RentEntry rent = shopData.getRentEntry(pos);

        // Double-check still available
        if (rent.isRented()) {
            // Another player may have confirmed a rental of this sign first.
            player.sendSystemMessage(Component.literal(
                    "§c[JalmeNo] Dieses Gebiet wurde gerade von jemand anderem gemietet!"));
            return;
        }

        // Check total (first payment + deposit)
        long totalCost = rent.pricePerInterval() + rent.depositCopper();
        // The check uses the combined total so both charges below are expected to succeed.
        if (!LightmansBankHelper.hasEnoughMoney(player.getUUID(), totalCost)) {
            CoinCalculator.CoinBreakdown totalBd = CoinCalculator.calculate(totalCost);
            player.sendSystemMessage(Component.literal(
                    "§c[JalmeNo] Nicht genug Geld! Benötigt: §e" + totalBd.toReadableString()));
            return;
        }

        // Transfer first payment to the owner's account
        boolean paySuccess = LightmansBankHelper.transferMoneyToAccount(
                player.getUUID(), player.getName().getString(),
                rent.ownerAccountName(), rent.pricePerInterval());

        // Failure here needs no reversal, because the deposit has not been taken yet.
        if (!paySuccess) {
            player.sendSystemMessage(Component.literal(
                    "§c[JalmeNo] Zahlung fehlgeschlagen! Bitte versuche es erneut."));
            return;
        }

        // Withdraw deposit from player
        if (rent.depositCopper() > 0) {
            // The deposit is withdrawn from the player, not credited to the owner. Removing the
            // sign later pays it back to the renter through depositToPlayer.
            boolean depSuccess = LightmansBankHelper.withdrawFromPlayer(
                    player.getUUID(), rent.depositCopper());
            if (!depSuccess) {
                // Reverse the payment we just charged: take it back from the owner's account
                LightmansBankHelper.getBankAccountByName(rent.ownerAccountName())
                        .withdrawMoney(LightmansBankHelper.createCoinValue(rent.pricePerInterval()));
                // After taking the first payment back from the owner's account, it is credited to
                // the player so neither side keeps it.
                LightmansBankHelper.depositToPlayer(player.getUUID(), rent.pricePerInterval());
                player.sendSystemMessage(Component.literal(
                        "§c[JalmeNo] Kaution konnte nicht abgebucht werden! Zahlung rückgängig gemacht."));
                return;
            }
        }

        // Mark as rented
        long currentTimeMs = System.currentTimeMillis();
        // Next due time is now plus one interval in wall-clock ms; e.g. an interval of 3,600,000
        // ms makes the next payment due one hour later.
        long nextPaymentTime = currentTimeMs + rent.interval().millis;
        String renterName = player.getName().getString();

        // withRenter returns a new entry, which must be stored through updateRentEntry. The
        // untouched rent variable still supplies the unchanged price, deposit and names for the
        // messages below.
        JalmeNoSavedData.RentEntry updatedRent = rent.withRenter(
                player.getUUID(), renterName, nextPaymentTime, currentTimeMs);
        // Rent-to-own: the first payment counts towards the purchase price like every later one
        if (rent.isMietkauf()) updatedRent = updatedRent.withPaidSoFar(rent.paidSoFar() + rent.pricePerInterval());
        // Persists the entry with renter, times and, for rent-to-own, the updated paid amount,
        // e.g. 0 + 50 = 50 copper.
        shopData.updateRentEntry(updatedRent);

        // Update sign (rented)
        RentTickHandler.updateRentSign(level, updatedRent, false);

        // Export JSON
        JsonExportHelper.export(shopData);

        // Success message
        CoinCalculator.CoinBreakdown priceBd = CoinCalculator.calculate(rent.pricePerInterval());
        // Success messages reuse values from the original entry, which withRenter does not change.
        player.sendSystemMessage(Component.literal(
                "§a[JalmeNo] Miete erfolgreich! Du mietest jetzt §b" + rent.regionName() + "§a!"));
        player.sendSystemMessage(Component.literal(
                "§7  Miete: §a" + priceBd.toReadableString() +
                "§7/" + rent.interval().displayName +
                " §7→ Konto §e" + rent.ownerAccountName()));
        if (rent.depositCopper() > 0) {
            CoinCalculator.CoinBreakdown depBd = CoinCalculator.calculate(rent.depositCopper());
            player.sendSystemMessage(Component.literal(
                    "§7  Kaution hinterlegt: §e" + depBd.toReadableString() +
                    " §8(wird bei Kündigung zurückgezahlt)"));
        }
        // Minutes are truncated, e.g. 3,600,000 ms / 60,000 = 60 minutes.
        player.sendSystemMessage(Component.literal(
                "§7  Nächste Zahlung in: §e" +
                (rent.interval().millis / 60_000) + " Minuten"));

        // interval().name() logs the enum constant, while messages use its displayName.
        JalmeNoMod.LOGGER.info("[JalmeNo] Mietvertrag: " + renterName +
                " mietet Region '" + rent.regionName() + "' von Konto '" + rent.ownerAccountName() +
                "' für " + rent.pricePerInterval() + "C/" + rent.interval().name());
    }

    /**
     * Update the sign block to show "VERKAUFT" text.
     */
    private void updateSignToSold(SignBlockEntity sign, ServerLevel level) {
        // The purchase is already paid and recorded, so a failure here is only logged and does not
        // undo it.
        try {
            // Line one shows the sold marker in red bold and the other three lines are blanked.
            sign.updateText(text -> text
                .setMessage(0, Component.literal("[ VERKAUFT ]").withStyle(
                    ChatFormatting.RED, ChatFormatting.BOLD))
                .setMessage(1, Component.literal(""))
                .setMessage(2, Component.literal(""))
                .setMessage(3, Component.literal("")), true);
            sign.setChanged();
            // Pushes the new text to clients; setChanged above marks the entity to be saved.
            level.sendBlockUpdated(sign.getBlockPos(), sign.getBlockState(), sign.getBlockState(), 3);
        } catch (Exception e) {
            JalmeNoMod.LOGGER.error("Fehler beim Aktualisieren des Schilds: " + e.getMessage());
        }
    }

    /**
     * True for an offer that has expired but not yet been answered, because expiry is only checked
     * in onChat.
     */
    public boolean hasPendingPurchase(UUID playerUUID) {
        return pendingPurchases.containsKey(playerUUID);
    }

    /**
     * Same rule as hasPendingPurchase: an expired rent offer still counts until the player
     * replies.
     */
    public boolean hasPendingRent(UUID playerUUID) {
        return pendingRents.containsKey(playerUUID);
    }

    /**
     * Lazily creates the shared handler on first use; later calls return that same object and its
     * pending maps.
     */
    public static SignClickHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SignClickHandler();
        }
        return INSTANCE;
    }
}
