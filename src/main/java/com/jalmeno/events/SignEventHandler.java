/*
 * Watches server level ticks to run two periodic jobs over the pending resell requests held in
 * JalmeNoSavedData. Every 1200 ticks it finds requests older than 24 hours of game time, rewrites
 * their signs to a red "[ VERKAUFT ]" line, removes them and tells the seller, either in chat or
 * by a queued notification. Every 6000 ticks it counts the remaining requests and sends operators
 * a chat line with a clickable button that runs the list command. Both jobs are throttled by tick
 * stamps kept in fields of this handler instance.
 */
package com.jalmeno.events;

import com.jalmeno.JalmeNoMod;
import com.jalmeno.data.JalmeNoSavedData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class SignEventHandler {

    // -------------------------------------------------------------------------
    // ResellRequest Timeout-Prüfung (alle 60 Sek)
    // -------------------------------------------------------------------------

    private static final long RESELL_TIMEOUT_TICKS = 20 * 60 * 60 * 24; // 24 Stunden
    /**
     * Game time of the last timeout scan. Because it starts at 0, the first scan runs once game
     * time reaches 1200. Every server level that ticks reads and updates this one field.
     */
    private long lastTimeoutCheck = 0;

    // -------------------------------------------------------------------------
    // Op-Reminder: sendet op-Spielern alle 5 Minuten (6000 Ticks) eine
    // Erinnerung, wenn ausstehende Weiterverkauf-Anfragen warten.
    // -------------------------------------------------------------------------

    private static final long OP_REMINDER_INTERVAL = 6000L; // 5 Minuten
    /**
     * Same scheme as lastTimeoutCheck. The first reminder can come once game time reaches 6000.
     */
    private long lastOpReminderTick = 0;

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        // Only server levels have saved data and a player list, so any other level returns here.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long currentTick = level.getGameTime();

        // At 20 ticks per second, 1200 ticks is 60 seconds. Testing the difference, not an exact
        // multiple, means the scan still runs if the boundary tick is skipped.
        if (currentTick - lastTimeoutCheck >= 1200) {   // alle 60 Sek
            lastTimeoutCheck = currentTick;
            checkResellTimeouts(level, currentTick);
        }

        if (currentTick - lastOpReminderTick >= OP_REMINDER_INTERVAL) {
            lastOpReminderTick = currentTick;
            checkOpReminder(level);
        }
    }

    private void checkResellTimeouts(ServerLevel level, long currentTick) {
        JalmeNoSavedData data = JalmeNoSavedData.get(level);

        List<JalmeNoSavedData.ResellRequest> expired = new ArrayList<>();
        for (JalmeNoSavedData.ResellRequest req : data.getAllResellRequests()) {
            // RESELL_TIMEOUT_TICKS is 20*60*60*24 = 1,728,000 ticks. For example, a request
            // created at tick 100 expires at the first scan whose game time is 1,728,100 or more.
            if (currentTick - req.createdAtTick() >= RESELL_TIMEOUT_TICKS) {
                expired.add(req);
            }
        }

        // Expired entries are gathered first, so removeResellRequest is never called while the
        // loop above walks getAllResellRequests().
        for (JalmeNoSavedData.ResellRequest req : expired) {
            // Schild auf VERKAUFT setzen
            BlockEntity be = level.getBlockEntity(req.signPos());
            // If the block at signPos is no longer a sign, only the sign update is skipped. The
            // request is still removed and the seller is still told.
            if (be instanceof SignBlockEntity sign) {
                sign.updateText(text -> text
                        .setMessage(0, Component.literal("[ VERKAUFT ]")
                                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD))
                        .setMessage(1, Component.literal(""))
                        .setMessage(2, Component.literal(""))
                        .setMessage(3, Component.literal("")), true);
                sign.setChanged();
                // The old and new states are the same because only the block entity's text
                // changed. The call pushes the new text to clients.
                level.sendBlockUpdated(
                        req.signPos(),
                        sign.getBlockState(),
                        sign.getBlockState(),
                        3
                );
            }

            // Removing the request means the next scan will not expire it or notify the seller a
            // second time.
            data.removeResellRequest(req.id());

            // Seller benachrichtigen
            ServerPlayer seller = level.getServer()
                    .getPlayerList().getPlayer(req.sellerUUID());
            // Offline sellers get the same message queued for their next login.
            String expiredMsg = "§c[JalmeNo] Deine Weiterverkauf-Anfrage für §e" +
                    req.regionName() + "§c ist abgelaufen (24h Timeout).";
            // A null result means the seller is not online.
            if (seller != null) {
                seller.sendSystemMessage(Component.literal(expiredMsg));
            } else {
                data.addNotification(req.sellerUUID(), expiredMsg);
            }

            JalmeNoMod.LOGGER.info("[JalmeNo] ResellRequest #" + req.id() + " abgelaufen.");
        }
    }

    // -------------------------------------------------------------------------
    // Op-Reminder
    // -------------------------------------------------------------------------

    private void checkOpReminder(ServerLevel level) {
        JalmeNoSavedData data = JalmeNoSavedData.get(level);
        List<JalmeNoSavedData.ResellRequest> pending = data.getAllResellRequests();
        // When no requests are pending, no reminder is sent at all.
        if (pending.isEmpty()) return;

        int count = pending.size();

        // Klickbarer Button der direkt /jalmeno resell list ausführt
        MutableComponent listBtn =
                Component.literal(" [Liste anzeigen] ")
                        .withStyle(style -> style
                                .withColor(ChatFormatting.AQUA)
                                .withBold(true)
                                .withClickEvent(new ClickEvent(
                                        ClickEvent.Action.RUN_COMMAND,
                                        "/jalmeno resell list"
                                ))
                                .withHoverEvent(new HoverEvent(
                                        HoverEvent.Action.SHOW_TEXT,
                                        Component.literal("/jalmeno resell list")
                                                .withStyle(ChatFormatting.AQUA)
                                ))
                        );

        MutableComponent msg =
                Component.literal("⚠ [JalmeNo] ")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                        .append(Component.literal("Es warten ")
                                .withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal(String.valueOf(count))
                                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD))
                        .append(Component.literal(" Weiterverkauf-Anfrage(n) auf Genehmigung!")
                                .withStyle(ChatFormatting.YELLOW))
                        .append(listBtn);

        for (ServerPlayer op : level.getServer().getPlayerList().getPlayers()) {
            // Only players with permission level 2 or higher get the message. The same component
            // object is sent to each of them.
            if (op.hasPermissions(2)) {
                op.sendSystemMessage(msg);
            }
        }
    }
}
