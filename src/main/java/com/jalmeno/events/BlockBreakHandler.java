package com.jalmeno.events;

import com.jalmeno.JalmeNoMod;
import com.jalmeno.data.JalmeNoSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Behandelt Block-Abbau-Events für JalmeNo-Schilder (Kauf + Miete) in der Datenbank.
 *
 * Kaufschilder:
 * - Wenn ein Kaufschild abgebaut wird UND noch nicht verkauft → OP-only:
 *   Nur ein OP darf das Schild abbauen und die Region freigeben.
 * - Wenn das Schild schon verkauft ist → Jeder Spieler darf es entfernen.
 *
 * Miet-Schilder (auch Mietkauf):
 * - Immer OP-only: Nur ein OP darf das Schild abbauen; ein aktiver Mietvertrag wird dabei gekündigt.
 *
 * Abbau ohne Server-Spieler wird bei unverkauften Kaufschildern und Miet-Schildern verhindert.
 */
public class BlockBreakHandler {

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        // Only the server side owns the saved data, so client-side break events are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockPos pos = event.getPos();
        // Rent entries are checked before shop entries, so a position with both is handled only as
        // a rent sign.
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        // Prüfen ob es ein Miet-Schild ist (Mietkauf nutzt ebenfalls rentEntries)
        if (shopData.hasRentEntry(pos)) {
            // The return keeps a rent sign from also passing through the shop-sign removal below.
            handleRentSignBreak(event, level, pos, shopData);
            return;
        }

        // Prüfen ob es ein Kaufschild ist
        if (!shopData.hasShop(pos)) return;

        // hasShop returned true just above, so this entry is expected to be non-null here.
        JalmeNoSavedData.ShopEntry shop = shopData.getShop(pos);

        // A sold sign skips the whole permission block, so any breaker, even a non-player, reaches
        // the removal below.
        if (!shop.sold()) {
            // Schild ist zum Verkauf - nur OP darf es abbauen!
            if (!(event.getPlayer() instanceof ServerPlayer player)) {
                // Kein Server-Spieler → verhindern
                event.setCanceled(true);
                // Breaks without a ServerPlayer (for example explosions or machines) are
                // cancelled, so an unsold offer can't disappear without an operator.
                JalmeNoMod.LOGGER.info("[JalmeNo] Nicht-Spieler-Abbau von Kaufschild bei " + pos + " blockiert.");
                return;
            }

            // Permission level 2 is the operator check used throughout these handlers.
            boolean isOp = player.hasPermissions(2);
            if (!isOp) {
                // Nicht-OP darf kein Kaufschild abbauen → Abbau verhindern
                event.setCanceled(true);
                player.sendSystemMessage(Component.literal(
                        "\u00a7c[JalmeNo] Du darfst dieses Kaufschild nicht abbauen!"
                ));
                player.sendSystemMessage(Component.literal(
                        "\u00a77Konto: \u00a7e" + shop.ownerAccountName() + "\u00a77. Nur ein OP darf es entfernen."
                ));
                JalmeNoMod.LOGGER.info("[JalmeNo] Schild-Abbau verweigert für " + player.getName().getString()
                        + " bei " + pos + " (Konto: " + shop.ownerAccountName() + ")");
                // Returning after cancelling leaves the shop entry and its resell requests
                // untouched.
                return;
            }
        }

        // OP (oder bereits verkauftes Schild) → Shop-Eintrag entfernen
        shopData.removeShop(pos);

        // Auch alle Resell-Requests für dieses Schild entfernen
        for (JalmeNoSavedData.ResellRequest req : shopData.getAllResellRequests()) {
            // A resell request is tied to a sign position, so once the shop entry is gone its
            // requests have no sign left to refer to.
            if (req.signPos().equals(pos)) {
                shopData.removeResellRequest(req.id());
                JalmeNoMod.LOGGER.info("[JalmeNo] Resell-Anfrage #" + req.id()
                        + " entfernt (Schild abgebaut bei " + pos + ")");
            }
        }

        // No message is sent when a non-player breaks a sold sign, but the entry is still removed.
        if (event.getPlayer() instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal(
                    "\u00a7e[JalmeNo] Shop-Schild f\u00fcr Region \u00a7b" + shop.regionName()
                    + "\u00a7e wurde entfernt und aus der Datenbank gelöscht."
            ));
        }

        JalmeNoMod.LOGGER.info("[JalmeNo] Shop-Schild bei " + pos + " abgebaut."
                + " Region: " + shop.regionName() + " entfernt.");
    }

    /**
     * Behandelt den Abbau eines Miet-Schilds.
     * - OP: Schild wird entfernt, aktiver Mietvertrag wird gekündigt
     * - Nicht-OP oder kein Spieler: Abbau verhindert
     */
    private void handleRentSignBreak(BlockEvent.BreakEvent event, ServerLevel level,
                                      BlockPos pos, JalmeNoSavedData shopData) {
        // The caller checked hasRentEntry, so this entry is expected to exist.
        JalmeNoSavedData.RentEntry rent = shopData.getRentEntry(pos);

        if (event.getPlayer() instanceof ServerPlayer player) {
            // Rent and rent-to-own signs are operator-only whether or not they are rented, unlike
            // unsold-only protection on shop signs.
            boolean isOp = player.hasPermissions(2);
            if (!isOp) {
                event.setCanceled(true);
                player.sendSystemMessage(Component.literal(
                        "§c[JalmeNo] Du darfst dieses Miet-Schild nicht abbauen!"
                ));
                player.sendSystemMessage(Component.literal(
                        "§7Konto: §e" + rent.ownerAccountName() + "§7. Nur ein OP darf es entfernen."
                ));
                JalmeNoMod.LOGGER.info("[JalmeNo] Miet-Schild-Abbau verweigert für " + player.getName().getString()
                        + " bei " + pos + " (Konto: " + rent.ownerAccountName() + ")");
                return;
            }

            // Wenn vermietet → Mietvertrag kündigen
            if (rent.isRented()) {
                long currentTimeMs = System.currentTimeMillis();
                // The renter is evicted before the entry is removed, so the eviction still has the
                // rent data to work with; the wall-clock time is when the rent ends.
                RentTickHandler.evictRenter(level, shopData, rent, "CANCELLED", currentTimeMs);
                player.sendSystemMessage(Component.literal(
                        "§e[JalmeNo] Aktiver Mietvertrag für §b" + rent.regionName() + "§e wurde gekündigt (Schild abgebaut)."
                ));
            }

            // Removal happens only on the operator path; every other path cancels the break and
            // keeps the entry.
            shopData.removeRentEntry(pos);
            player.sendSystemMessage(Component.literal(
                    "§e[JalmeNo] Miet-Schild für Region §b" + rent.regionName() + "§e wurde entfernt."
            ));
        } else {
            // Non-player breaks of rent signs are always cancelled.
            event.setCanceled(true);
            JalmeNoMod.LOGGER.info("[JalmeNo] Nicht-Spieler-Abbau von Miet-Schild bei " + pos + " blockiert.");
            return;
        }

        JalmeNoMod.LOGGER.info("[JalmeNo] Miet-Schild bei " + pos + " abgebaut."
                + " Region: " + rent.regionName());
    }
}
