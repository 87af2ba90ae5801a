/*
 * Sends a player's pending information to them when they log in. It lists the player's own open
 * resell requests with their amounts, then any stored offline notifications, and for operators the
 * total number of open resell requests. Each of the three sections has its own try block, so a
 * failure in one is logged and the later sections still run. An outer catch handles errors in the
 * setup, such as loading the saved data.
 */
package com.jalmeno.events;

import com.jalmeno.JalmeNoMod;
import com.jalmeno.data.JalmeNoSavedData;
import com.jalmeno.util.CoinCalculator;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Wird aufgerufen, wenn ein Spieler einloggt.
 * Zeigt ausstehende ResellRequests an (für den Verkäufer selbst),
 * Offline-Benachrichtigungen und für OPs die Anzahl aller offenen Anfragen.
 */
public class PlayerLoginHandler {

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;

            // The data is always read from the overworld, whatever dimension the player logs into,
            // so every lookup here uses that single stored set.
            ServerLevel level = player.getServer().overworld();
            JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

            // ─── ResellRequests für diesen Spieler anzeigen ───
            try {
                // A request belongs to the player when its seller UUID matches the player's, so
                // the list shows only the requests this player made.
                List<JalmeNoSavedData.ResellRequest> myRequests = shopData.getAllResellRequests().stream()
                        .filter(r -> r.sellerUUID().equals(player.getUUID()))
                        .toList();

                if (!myRequests.isEmpty()) {
                    player.sendSystemMessage(Component.literal(
                            "§e[JalmeNo] §fDu hast §b" + myRequests.size() + "§f offene Weiterverkauf-Anfrage(n):"
                    ));
                    for (JalmeNoSavedData.ResellRequest req : myRequests) {
                        // Each request is formatted separately, so one request whose price cannot
                        // be formatted is logged and the others are still listed.
                        try {
                            CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(req.requestedPrice());
                            player.sendSystemMessage(Component.literal(
                                    "§7  ID: §e" + req.id()
                                    + " §7| Region: §b" + req.regionName()
                                    + " §7| Betrag: §a" + bd.toReadableString()
                            ));
                        } catch (Exception ex) {
                            JalmeNoMod.LOGGER.warn("[JalmeNo] Fehler beim Anzeigen einer ResellRequest: {}", ex.getMessage());
                        }
                    }
                    player.sendSystemMessage(Component.literal(
                            "§7  Warte auf OP-Genehmigung."
                    ));
                }
            } catch (Exception e) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] Fehler beim Prüfen der ResellRequests beim Login: {}", e.getMessage());
            }

            // ─── Offline-Benachrichtigungen anzeigen ───
            try {
                // Each notification string is sent unchanged as literal text, so any section-sign
                // colour codes it contains are shown as formatting.
                List<String> notifications = shopData.getAndClearNotifications(player.getUUID());
                if (!notifications.isEmpty()) {
                    player.sendSystemMessage(Component.literal(
                            "§e[JalmeNo] §fOffline-Benachrichtigungen:"
                    ));
                    for (String msg : notifications) {
                        player.sendSystemMessage(Component.literal(msg));
                    }
                }
            } catch (Exception e) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] Fehler beim Anzeigen der Offline-Benachrichtigungen: {}", e.getMessage());
            }

            // ─── OP-Benachrichtigung für alle offenen Anfragen ───
            try {
                // Permission level 2 is the same operator threshold that BlockBreakHandler uses to
                // allow removing protected signs.
                if (player.hasPermissions(2)) {
                    // The operator count is not filtered by seller, so it includes the operator's
                    // own requests already listed above.
                    List<JalmeNoSavedData.ResellRequest> allRequests = shopData.getAllResellRequests();
                    if (!allRequests.isEmpty()) {
                        player.sendSystemMessage(Component.literal(
                                "§6[JalmeNo] §f" + allRequests.size() + " offene Weiterverkauf-Anfrage(n) warten auf Genehmigung!"
                        ));
                        player.sendSystemMessage(Component.literal(
                                "§7  /jalmeno resell list §7zum Anzeigen"
                        ));
                    }
                }
            } catch (Exception e) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] Fehler beim OP-Login-Check: {}", e.getMessage());
            }
        } catch (Exception e) {
            // Only this outermost handler logs at error level and prints the full stack trace; the
            // inner handlers log just the message as a warning.
            JalmeNoMod.LOGGER.error("[JalmeNo] Kritischer Fehler im PlayerLoginHandler: {}", e.getMessage());
            e.printStackTrace();
        }
    }
}
