/*
 * Keeps the text of purchase and rent signs in line with the saved shop data whenever their chunk
 * loads. The chunk-load handler scans every stored shop and rent entry and adds the positions that
 * fall inside the newly loaded chunk to the shared pendingUpdates list. The server-tick handler
 * then drains that list at the end of the tick and redraws each sign that is still loaded. Shop
 * entries are checked first; a rent entry is used only when no shop exists at the position. Rented
 * rent-to-own signs are handed to RentTickHandler instead of being drawn here.
 */
package com.jalmeno.events;

import com.jalmeno.JalmeNoMod;
import com.jalmeno.data.JalmeNoSavedData;
import com.jalmeno.util.CoinCalculator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Wird aufgerufen wenn ein Chunk geladen wird.
 * Prüft ob JalmeNo-Schilder in dem Chunk liegen
 * und aktualisiert deren Text-Anzeige.
 *
 * Die Positionen werden beim Chunk-Load in die Warteschlange ("pendingUpdates") aufgenommen
 * und erst am Ende des nächsten Server-Ticks verarbeitet.
 */
public class ChunkLoadHandler {

    // Warteschlange: {Level, Position} deren Schild aktualisiert werden soll
    private final List<PendingUpdate> pendingUpdates = new ArrayList<>();

    /**
     * Hilfsklasse: Level + Position combined für die Warteschlange.
     */
    private record PendingUpdate(ServerLevel level, BlockPos pos) {}

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        try {
            // The saved data is fetched per level, so a position is only ever matched against the
            // entries of the level whose chunk just loaded.
            JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

            // Alle Kaufschilder in diesem Chunk finden → Warteschlange
            for (JalmeNoSavedData.ShopEntry shop : shopData.getAllShops()) {
                BlockPos pos = shop.pos();
                // The scan covers the full shop list on every chunk load, so its cost grows with
                // the total number of shops, not with the number of signs in this chunk.
                if (isInChunk(event, pos)) {
                    pendingUpdates.add(new PendingUpdate(level, pos));
                }
            }

            // Alle Miet-Entries in diesem Chunk finden → Warteschlange
            // HINWEIS: Mietkauf-Einträge liegen ebenfalls in rentEntries
            for (JalmeNoSavedData.RentEntry rent : shopData.getAllRentEntries()) {
                BlockPos pos = rent.signPos();
                if (isInChunk(event, pos)) {
                    // A position holding both a shop and a rent entry is queued twice; the tick
                    // handler still draws it from the shop entry both times.
                    pendingUpdates.add(new PendingUpdate(level, pos));
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged, without a stack trace, and the entries queued
            // before the failure stay in the list.
            JalmeNoMod.LOGGER.warn("[JalmeNo] Fehler im ChunkLoadHandler.onChunkLoad: {}", e.getMessage());
        }
    }

    /**
     * Wird am Ende jedes Ticks aufgerufen.
     * Verarbeitet die Warteschlange von Schild-Positionen, deren Chunks seit dem
     * letzten Durchlauf geladen wurden.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Most ticks end here, because positions are only queued by chunk loads.
        if (pendingUpdates.isEmpty()) return;

        // Warteschlange leeren (damit während des Refreshs neue Einträge hinzukommen können)
        List<PendingUpdate> toProcess = new ArrayList<>(pendingUpdates);
        // The list is copied before it is cleared, so positions queued while this batch is
        // processed wait for the next tick instead of changing the list being iterated.
        pendingUpdates.clear();

        for (PendingUpdate update : toProcess) {
            // Each position has its own try block, so one failing sign is logged and skipped while
            // the rest of the batch is still updated.
            try {
                ServerLevel level = update.level();
                BlockPos pos = update.pos();

                // Prüfen ob Chunk noch geladen ist
                if (!level.isLoaded(pos)) continue;

                // BlockEntity vom Schild holen
                if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) continue;

                // Shop-Eintrag suchen
                JalmeNoSavedData shopData = JalmeNoSavedData.get(level);
                JalmeNoSavedData.ShopEntry shop = shopData.getShop(pos);

                // A shop entry takes precedence: if one exists, the rent lookup below is never
                // reached for this position.
                if (shop != null) {
                    updateShopSign(level, sign, shop);
                    continue;
                }

                // Miet-Entry suchen (Mietkauf nutzt auch rentEntries)
                JalmeNoSavedData.RentEntry rent = shopData.getRentEntry(pos);

                // If neither lookup finds an entry, for example because the sign was removed
                // between the chunk load and this tick, the sign is left unchanged.
                if (rent != null) {
                    updateRentSign(level, sign, rent);
                }
            } catch (Exception e) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] Fehler beim Aktualisieren eines Schilds: {}", e.getMessage());
            }
        }
    }

    /**
     * Aktualisiert einen Kaufschild-Text basierend auf dem ShopEntry.
     */
    private void updateShopSign(ServerLevel level, SignBlockEntity sign,
                                JalmeNoSavedData.ShopEntry shop) {
        try {
            // A sold sign shows the buyer's name, or "?" when none is stored, and leaves its
            // fourth line empty. An unsold sign shows the price and a buy prompt instead.
            if (shop.sold()) {
                // The second argument of updateText selects the front side of the sign, so only
                // the front text is rewritten.
                sign.updateText(text -> text
                        .setMessage(0, Component.literal("[ VERKAUFT ]")
                                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD))
                        .setMessage(1, Component.literal(truncate(shop.regionName(), 15))
                                .withStyle(ChatFormatting.GRAY))
                        .setMessage(2, Component.literal("an " + (shop.buyerName() != null ? shop.buyerName() : "?"))
                                .withStyle(ChatFormatting.DARK_GRAY))
                        .setMessage(3, Component.literal("")),
                        true);
            } else {
                CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(shop.priceCopper());
                String[] lines = bd.toSignLines();

                sign.updateText(text -> text
                        .setMessage(0, Component.literal("[Verkauf]")
                                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                        .setMessage(1, Component.literal(truncate(shop.regionName(), 15))
                                .withStyle(ChatFormatting.AQUA))
                        .setMessage(2, Component.literal(lines[0])
                                .withStyle(ChatFormatting.YELLOW))
                        .setMessage(3, Component.literal(">> Kaufen <<")
                                .withStyle(ChatFormatting.GREEN)),
                        true);
            }

            // setChanged marks the block entity so the new text is saved with the chunk.
            // sendBlockUpdated with flag 3 (neighbour update plus client sync) sends the new text
            // to players who can already see the sign.
            sign.setChanged();
            level.sendBlockUpdated(sign.getBlockPos(), sign.getBlockState(), sign.getBlockState(), 3);
        } catch (Exception e) {
            JalmeNoMod.LOGGER.warn("[JalmeNo] Fehler beim Aktualisieren eines Kaufschilds: {}", e.getMessage());
        }
    }

    /**
     * Aktualisiert einen Mietschild-Text basierend auf dem RentEntry.
     */
    private void updateRentSign(ServerLevel level, SignBlockEntity sign,
                                JalmeNoSavedData.RentEntry rent) {
        try {
            CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(rent.pricePerInterval());
            boolean isMietkauf = rent.isMietkauf();

            // There are four cases: rented rent-to-own, rented normal rent, free rent-to-own and
            // free normal rent. All of them except the first are drawn here.
            if (rent.isRented()) {
                // The rented rent-to-own sign is drawn by RentTickHandler, but the setChanged and
                // sendBlockUpdated calls below still run for it.
                if (isMietkauf) {
                    // Mietkauf: Anzeige übernimmt RentTickHandler
                    RentTickHandler.updateRentSign(level, rent, false);
                } else {
                    // Normale Miete: keine Mietkauf-Anzeige
                    sign.updateText(text -> text
                            .setMessage(0, Component.literal("[Vermietet]")
                                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                            .setMessage(1, Component.literal(truncate(rent.regionName(), 15))
                                    .withStyle(ChatFormatting.AQUA))
                            .setMessage(2, Component.literal(bd.toReadableString() + "/" + rent.interval().shortName)
                                    .withStyle(ChatFormatting.GOLD))
                            .setMessage(3, Component.literal("an " + (rent.renterName() != null ? rent.renterName() : "?"))
                                    .withStyle(ChatFormatting.DARK_GRAY)),
                            true);
                }
            } else if (isMietkauf) {
                // Freies Mietkauf-Angebot
                CoinCalculator.CoinBreakdown totalBd = CoinCalculator.calculate(rent.totalPurchasePrice());
                // A free rent-to-own offer looks like a normal rent offer apart from its gold
                // "[Mietkauf]" header; both show the price per interval and a rent prompt.
                sign.updateText(text -> text
                        .setMessage(0, Component.literal("[Mietkauf]")
                                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                        .setMessage(1, Component.literal(truncate(rent.regionName(), 15))
                                .withStyle(ChatFormatting.AQUA))
                        .setMessage(2, Component.literal(bd.toReadableString() + "/" + rent.interval().shortName)
                                .withStyle(ChatFormatting.YELLOW))
                        .setMessage(3, Component.literal(">> Mieten <<")
                                .withStyle(ChatFormatting.GREEN)),
                        true);
            } else {
                // Normales Mietangebot
                sign.updateText(text -> text
                        .setMessage(0, Component.literal("[Miete]")
                                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD))
                        .setMessage(1, Component.literal(truncate(rent.regionName(), 15))
                                .withStyle(ChatFormatting.AQUA))
                        .setMessage(2, Component.literal(bd.toReadableString() + "/" + rent.interval().shortName)
                                .withStyle(ChatFormatting.YELLOW))
                        .setMessage(3, Component.literal(">> Mieten <<")
                                .withStyle(ChatFormatting.GREEN)),
                        true);
            }

            sign.setChanged();
            level.sendBlockUpdated(sign.getBlockPos(), sign.getBlockState(), sign.getBlockState(), 3);
        } catch (Exception e) {
            JalmeNoMod.LOGGER.warn("[JalmeNo] Fehler beim Aktualisieren eines Mietschilds: {}", e.getMessage());
        }
    }

    /**
     * Prüft ob eine BlockPos innerhalb des Event-Chunks liegt.
     */
    private boolean isInChunk(ChunkEvent.Load event, BlockPos pos) {
        try {
            int chunkX = event.getChunk().getPos().x;
            int chunkZ = event.getChunk().getPos().z;
            // An arithmetic shift by 4 divides by 16 and rounds toward negative infinity. For
            // example, x = 17 gives chunk 1, and x = -1 gives chunk -1 rather than 0, which
            // matches how chunk coordinates are assigned. Only X and Z are compared, because a
            // chunk covers the full height of the world.
            int posChunkX = pos.getX() >> 4;
            int posChunkZ = pos.getZ() >> 4;
            return chunkX == posChunkX && chunkZ == posChunkZ;
        } catch (Exception e) {
            // Any failure while reading the chunk position counts as not in this chunk, so the
            // sign is simply not queued.
            return false;
        }
    }

    /**
     * Cuts text to at most max characters. A 20-character region name keeps its first 15, a null
     * name becomes an empty line, and shorter names are kept as they are.
     */
    private String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }
}
