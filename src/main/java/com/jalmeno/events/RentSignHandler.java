/*
 * Turns player-placed signs into rent signs for RegionGuard regions. Placement events queue each
 * sign by position with its placer, level and game tick. Each server-level tick then rechecks that
 * level's queued signs at most once per 20 ticks until the text is written. If the first line is a
 * rent tag and the second holds a valid "price/interval", a rent entry is stored for the enclosing
 * region and the sign is rewritten. Every other outcome only messages the placer, if online, and
 * drops the sign from the queue.
 */
package com.jalmeno.events;

import com.mojang.authlib.GameProfile;
import com.jalmeno.JalmeNoMod;
import com.jalmeno.data.JalmeNoSavedData;
import com.jalmeno.util.CoinCalculator;
import com.jalmeno.util.RegionGuardHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * RentSignHandler — Erkennung von Miet-Schildern.
 *
 * Ablauf:
 *   1. BlockEvent.EntityPlaceEvent: von Spielern platzierte Schilder in pendingSigns einreihen
 *   2. LevelTickEvent.Post: eingereihte Schilder prüfen, sobald sie beschrieben sind
 *
 * Schild-Erkennung:
 *   Zeile 1 == "[Miete]", "[rent]" oder "[RS-Miete]" → Miet-Schild
 */
public class RentSignHandler {

    // Von Spielern platzierte Schilder, die noch auf Verarbeitung warten
    // BlockPos → Platzierer, Welt und Zeitpunkt (bleibt erhalten bis Schild verarbeitet wurde)
    private final Map<BlockPos, PendingRentSign> pendingSigns = new HashMap<>();

    /**
     * Tracking record for one queued sign. Only lastCheckTick changes after creation, as the tick
     * handler updates it on every throttled check.
     */
    private static class PendingRentSign {
        final UUID playerUUID;
        final ServerLevel level;
        final long placedAtTick;
        long lastCheckTick; // Throttle: max 1x pro Sekunde prüfen

        PendingRentSign(UUID playerUUID, ServerLevel level, long placedAtTick) {
            this.playerUUID = playerUUID;
            this.level = level;
            this.placedAtTick = placedAtTick;
            // Starting the throttle at placement time means the first text check happens no
            // earlier than 20 ticks after the sign is placed.
            this.lastCheckTick = placedAtTick;
        }
    }

    // ── 1. Block-Platzierung erfassen ─────────────────────────────────────────

    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Only placements by a server-side player on a server level are tracked. Blocks placed by
        // other entities or on the client are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockPos pos = event.getPos();
        BlockState blockState = event.getPlacedBlock();

        // Vanilla sign tags cover standing, wall and hanging signs. The class-name test also
        // catches sign blocks whose class name contains "sign" but that are missing from these
        // tags.
        boolean isSign = blockState.is(BlockTags.SIGNS)
                || blockState.is(BlockTags.WALL_SIGNS)
                || blockState.is(BlockTags.CEILING_HANGING_SIGNS)
                || blockState.is(BlockTags.WALL_HANGING_SIGNS)
                || blockState.getBlock().getClass().getSimpleName().toLowerCase().contains("sign");

        if (!isSign) return;

        long currentTick = level.getGameTime();
        // The map is keyed by position alone, so placing a new sign at the same position replaces
        // the old entry and restarts its timeout.
        pendingSigns.put(pos, new PendingRentSign(player.getUUID(), level, currentTick));
    }

    // ── 2. Schilder verarbeiten ───────────────────────────────────────────────

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        // This event fires once per level. Entries from other levels are skipped further down, so
        // each sign is only handled on its own level's tick.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (pendingSigns.isEmpty()) return;

        long currentTick = level.getGameTime();
        List<BlockPos> toRemove = new ArrayList<>();

        // Removals are collected in toRemove and applied after the loop, so the map is never
        // changed while it is being iterated.
        for (Map.Entry<BlockPos, PendingRentSign> entry : new ArrayList<>(pendingSigns.entrySet())) {
            BlockPos pos = entry.getKey();
            PendingRentSign pending = entry.getValue();
            // Nur in der Welt prüfen, in der das Schild platziert wurde
            if (pending.level != level) continue;

            // Throttle: max 1× pro Sekunde (20 Ticks) prüfen
            if (currentTick - pending.lastCheckTick < 20) continue;
            // The throttle tick is updated before the timeout and text checks, so even a sign that
            // stays pending is checked only once every 20 ticks.
            pending.lastCheckTick = currentTick;

            // Timeout: Schild nach 5 Minuten aus Tracking entfernen
            if (currentTick - pending.placedAtTick > 6000) {
                // At 20 ticks per second, 6000 ticks is five minutes. Because of the throttle,
                // removal happens at the first check after that point.
                toRemove.add(pos);
                continue;
            }

            // Block-Entity holen
            BlockEntity be = level.getBlockEntity(pos);
            // The block was broken or replaced before it was written, so there is nothing left to
            // track.
            if (!(be instanceof SignBlockEntity sign)) {
                toRemove.add(pos); // Kein Schild → entfernen
                continue;
            }

            // Prüfen ob bereits als Miet-Schild registriert
            JalmeNoSavedData shopData = JalmeNoSavedData.get(level);
            if (shopData.hasRentEntry(pos)) {
                toRemove.add(pos);
                continue;
            }

            // Schild-Text lesen – FrontText (Spieler-Sicht)
            SignText frontText = sign.getFrontText();
            // The unfiltered front text is read. Leading and trailing spaces are trimmed, so "
            // [rent] " still matches the tag.
            String line1 = frontText.getMessage(0, false).getString().trim();

            // Wenn leer → Schild ist noch gar nicht beschrieben → weiter pending lassen
            if (line1.isEmpty()) {
                // A blank first line means the player has not finished writing yet. The entry
                // stays queued until it is written or times out.
                continue;
            }

            // "[Miete]", "[rent]" oder "[RS-Miete]" (Groß-/Kleinschreibung egal) → Miet-Schild. Alles andere → aus Tracking entfernen.
            if (!line1.equalsIgnoreCase("[Miete]") &&
                    !line1.equalsIgnoreCase("[rent]") &&
                    !line1.equalsIgnoreCase("[RS-Miete]")) {
                toRemove.add(pos);
                continue;
            }

            {
                String line2 = frontText.getMessage(1, false).getString().trim();
                long[] parsed = parseRentLine(line2);
                // An invalid second line ends tracking for good. The player has to place a new
                // sign to try again.
                if (parsed == null) {
                    toRemove.add(pos);
                    ServerPlayer player = level.getServer().getPlayerList().getPlayer(pending.playerUUID);
                    if (player != null) {
                        player.sendSystemMessage(Component.literal(
                                "§c[JalmeNo] Ungültiges Miet-Format! Beispiele:"));
                        player.sendSystemMessage(Component.literal(
                                "§7  5G/Tag  §8|  §710G/Woche  §8|  §771D/Monat"));
                    }
                    continue;
                }
                long pricePerInterval = parsed[0];
                // This turns the ordinal that parseRentLine stored in the long array back into the
                // enum constant.
                JalmeNoSavedData.RentInterval interval =
                        JalmeNoSavedData.RentInterval.values()[(int) parsed[1]];

                String line3 = frontText.getMessage(2, false).getString().trim();
                long depositCopper = 0L;
                if (!line3.isEmpty()) {
                    // The deposit line is optional. A blank line, or a parse result of zero or
                    // below, leaves the deposit at 0.
                    long dep = CoinCalculator.parsePrice(line3);
                    if (dep > 0) depositCopper = dep;
                }

                // Queued for removal before the region checks. This holds whether the region is
                // missing, already rented or successfully registered.
                toRemove.add(pos);

                // ── Region-Erkennung ──────────────────────────────────────────
                Optional<RegionGuardHelper.RegionInfo> regionOpt = RegionGuardHelper.getRegionAt(level, pos);
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(pending.playerUUID);

                if (regionOpt.isPresent()) {
                    String regionName = regionOpt.get().name();

                    // Each region may have only one rent sign. A second sign for the same region
                    // is reported and left as it is.
                    JalmeNoSavedData.RentEntry existing = shopData.findRentByRegion(regionName);
                    if (existing != null) {
                        if (player != null)
                            player.sendSystemMessage(Component.literal(
                                    "§c[JalmeNo] Für Gebiet §e" + regionName + "§c existiert bereits ein Miet-Schild!"));
                        continue;
                    }

                    // Kontoname ist immer "Staat"
                    String ownerAccountName = "Staat";

                    // Hinweis auf [RS]-Schilder und den gesetzten Kontonamen
                    if (player != null)
                        player.sendSystemMessage(Component.literal(
                                "§e[JalmeNo] §7Hinweis: Bitte §a[RS]§7-Schilder verwenden!" +
                                " Kontoname wurde auf §eStaat§7 gesetzt."));

                    JalmeNoSavedData.RentEntry rentEntry = new JalmeNoSavedData.RentEntry(
                            pos, ownerAccountName, null, null,
                            regionName,
                            pricePerInterval, interval, depositCopper,
                            0, 0, false,
                            JalmeNoSavedData.RentType.MIETE,
                            0, 0);

                    // The entry is stored before the sign text is rewritten, so a later tick finds
                    // it through hasRentEntry.
                    shopData.addRentEntry(rentEntry);

                    CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(pricePerInterval);
                    String priceStr = bd.toReadableString() + "/" + interval.shortName;
                    // Sign lines are capped at 15 characters here. A 20-character region name is
                    // cut to its first 15 characters.
                    String regionDisplay = regionName.length() > 15 ? regionName.substring(0, 15) : regionName;

                    sign.updateText(text -> text
                            .setMessage(0, Component.literal("[Miete]")
                                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                            .setMessage(1, Component.literal(regionDisplay)
                                    .withStyle(ChatFormatting.AQUA))
                            .setMessage(2, Component.literal(
                                            priceStr.length() > 15
                                                    ? bd.toSignLines()[0] + "/" + interval.shortName
                                                    : priceStr)
                                    .withStyle(ChatFormatting.YELLOW))
                            .setMessage(3, Component.literal(">> Mieten <<")
                                    .withStyle(ChatFormatting.GREEN)),
                            true);

                    sign.setChanged();
                    // Flag 3 combines neighbour notification (1) with sending the change to
                    // clients (2), so players see the rewritten text.
                    level.sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), 3);

                    if (player != null) {
                        // The deposit is only shown in the message when it is above zero.
                        CoinCalculator.CoinBreakdown depBd = CoinCalculator.calculate(depositCopper);
                        player.sendSystemMessage(Component.literal(
                                "§a[JalmeNo] Miet-Schild erstellt! §e" + bd.toReadableString() +
                                        "§a/" + interval.displayName +
                                        (depositCopper > 0 ? " §7(Kaution: §e" + depBd.toReadableString() + "§7)" : "")));
                    }
                    JalmeNoMod.LOGGER.info("[JalmeNo] Miet-Schild erstellt bei " + pos +
                            " für Region " + regionName + " | " + pricePerInterval + "C/" + interval.name());

                } else {
                    // ── Kein Gebiet gefunden → Fehler ─────────────────────────
                    if (player != null) {
                        // The sign keeps the text the player wrote and no rent entry is created.
                        // Tracking still ends because of the earlier removal.
                        player.sendSystemMessage(Component.literal(
                                "§c[JalmeNo] Kein Gebiet an dieser Position gefunden!"));
                        player.sendSystemMessage(Component.literal(
                                "§7Miet-Schilder müssen innerhalb eines RegionGuard-Gebiets stehen."));
                    }
                }
            }
        }
        // Abgearbeitete Schilder aus Tracking entfernen
        toRemove.forEach(pendingSigns::remove);
    }

    // ── Rent-Zeile parsen ─────────────────────────────────────────────────────

    /**
     * Gibt [pricePerInterval, intervalOrdinal] zurück oder null bei Fehler.
     */
    private long[] parseRentLine(String line) {
        // The caller trims the line before passing it in, so an all-space line arrives here as
        // empty and is rejected.
        if (line == null || line.isEmpty()) return null;

        // Format: "5G/Tag" oder "10G/Woche" etc.
        // Trennzeichen '/' zwischen Preis und Intervall
        String[] parts = line.split("/");
        // For "5G/Tag", the parts are "5G" and "Tag". Anything after a second slash is ignored, so
        // "5G/Tag/x" parses the same way.
        if (parts.length < 2) return null;

        long price = CoinCalculator.parsePrice(parts[0].trim());
        // A price of zero or below, or text that does not parse to a positive amount, rejects the
        // whole line.
        if (price <= 0) return null;

        JalmeNoSavedData.RentInterval interval = JalmeNoSavedData.RentInterval.fromString(parts[1].trim());
        if (interval == null) return null;

        // The interval ordinal is packed into the same long array as the price, which lets the
        // method return both values at once.
        return new long[]{price, interval.ordinal()};
    }

    private String getPlayerName(ServerLevel level, UUID uuid) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
        if (player != null) return player.getName().getString();
        GameProfileCache profile = level.getServer().getProfileCache();
        if (profile != null) {
            Optional<GameProfile> opt = profile.get(uuid);
            if (opt.isPresent()) return opt.get().getName();
        }
        return uuid.toString().substring(0, 8);
    }
}
