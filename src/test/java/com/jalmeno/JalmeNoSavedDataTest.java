/*
 * Round-trips JalmeNoSavedData through a CompoundTag and reads hand-built tags that use other
 * owner-name keys. The first test fills each kind of entry it checks, saves into a fresh tag,
 * loads that tag back and compares the entries by value. The second test writes only the keys it
 * needs, so any absent field must fall back to a default when loading.
 */
package com.jalmeno;

import com.jalmeno.data.JalmeNoSavedData;
import com.jalmeno.data.JalmeNoSavedData.HistoryEntry;
import com.jalmeno.data.JalmeNoSavedData.RentEntry;
import com.jalmeno.data.JalmeNoSavedData.RentHistoryEntry;
import com.jalmeno.data.JalmeNoSavedData.ResellRequest;
import com.jalmeno.data.JalmeNoSavedData.ShopEntry;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

import static com.jalmeno.data.JalmeNoSavedData.RentInterval.DAY;
import static com.jalmeno.data.JalmeNoSavedData.RentInterval.WEEK;
import static com.jalmeno.data.JalmeNoSavedData.RentType.MIETE;
import static com.jalmeno.data.JalmeNoSavedData.RentType.MIETKAUF;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Speichern und Laden der SavedData, auch mit den aelteren Schluesseln. */
class JalmeNoSavedDataTest {
    static final UUID BOB = UUID.randomUUID();
    /**
     * B has negative x and z and a y below zero, so packing with BlockPos.asLong must survive
     * negative values on every axis.
     */
    static final BlockPos A = new BlockPos(-5, 70, 12);
    static final BlockPos B = new BlockPos(100, -20, -3000);

    @Test
    void saveAndLoadRoundTripEveryKindOfEntry() {
        JalmeNoSavedData data = new JalmeNoSavedData();
        ShopEntry sold = new ShopEntry(A, "Staat", "a", 500, true, BOB, "Bob");
        // The unsold shop carries a null buyer UUID and name, so saving and loading must handle
        // nulls; the free rent entry below does the same for its renter.
        ShopEntry open = new ShopEntry(B, "Bahn", "b", 300, false, null, null);
        // The request embeds the sold shop, which load must rebuild as its oldShop.
        ResellRequest request = new ResellRequest("abc12345", A, BOB, "Bob", "a", 700, sold, 42);
        RentEntry rented = new RentEntry(A, "Staat", BOB, "Bob", "c", 100, WEEK, 50, 123456789, 1000, true, MIETKAUF, 1000, 300);
        RentEntry free = new RentEntry(B, "Staat", null, null, "d", 200, DAY, 0, 0, 0, false, MIETE, 0, 0);
        RentHistoryEntry rentEnd = new RentHistoryEntry("c", BOB, "Bob", "Staat", 100, WEEK, 1000, 2000, "SELF_LEAVE");
        HistoryEntry sale = new HistoryEntry("a", BOB, "Bob", "Staat", 500, 77);
        data.addShop(sold);
        data.addShop(open);
        data.addResellRequest(request);
        data.addRentEntry(rented);
        data.addRentEntry(free);
        data.addRentHistory(rentEnd);
        data.addHistory(sale);
        // Stored as "Feld" but read back as "feld", so max-price keys come out lowercase.
        data.setMaxPrice("Feld", 900);
        data.addNotification(BOB, "erste");
        data.addNotification(BOB, "zweite");
        data.setResellTaxPercent(30);

        JalmeNoSavedData loaded = JalmeNoSavedData.load(data.save(new CompoundTag(), null), null);

        // Shops and rent entries are compared as sets, so the order in which getAll returns them
        // is not checked.
        assertEquals(Set.of(sold, open), new HashSet<>(loaded.getAllShops()));
        assertEquals(List.of(request), loaded.getAllResellRequests());
        assertEquals(Set.of(rented, free), new HashSet<>(loaded.getAllRentEntries()));
        assertEquals(List.of(rentEnd), loaded.getAllRentHistory());
        assertEquals(List.of(sale), loaded.getAllHistory());
        assertEquals(Map.of("feld", 900L), loaded.getAllMaxPrices());
        // Notifications keep their order and are removed once read.
        assertEquals(List.of("erste", "zweite"), loaded.getAndClearNotifications(BOB));
        assertEquals(30, loaded.getResellTaxPercent());
    }

    @Test
    void olderOwnerNameKeysAreStillRead() {
        CompoundTag tag = new CompoundTag();
        // Shops and sale history are keyed by "pos", rent entries and requests by "signPos". The
        // second shop has no owner key, only an unrelated "x" string.
        tag.put("shops", list(entry("pos", A, "ownerName", "AltShop"), entry("pos", B, "x", "")));
        tag.put("resellRequests", list(request("oldOwnerName", "AltAnfrage")));
        // No rentType key is written, so the rent entry must load as MIETE.
        CompoundTag rent = entry("signPos", A, "ownerName", "AltMiete");
        rent.putString("interval", "DAY");
        tag.put("rentEntries", list(rent));
        CompoundTag rentEnd = entry("signPos", A, "ownerName", "AltVerlauf");
        rentEnd.putString("renterUUID", BOB.toString());
        rentEnd.putString("interval", "WEEK");
        tag.put("rentHistory", list(rentEnd));
        CompoundTag sale = entry("pos", A, "sellerName", "AltVerkauf");
        sale.putString("buyerUUID", BOB.toString());
        tag.put("history", list(sale));

        JalmeNoSavedData loaded = JalmeNoSavedData.load(tag, null);

        assertEquals("AltShop", loaded.getShop(A).ownerAccountName());
        // A shop without any owner key gets the account name "Unbekannt".
        assertEquals("Unbekannt", loaded.getShop(B).ownerAccountName());
        assertEquals("AltAnfrage", loaded.getResellRequest("r1").oldShop().ownerAccountName());
        assertEquals("AltMiete", loaded.getRentEntry(A).ownerAccountName());
        assertEquals(MIETE, loaded.getRentEntry(A).rentType());
        assertEquals("AltVerlauf", loaded.getAllRentHistory().get(0).ownerAccountName());
        assertEquals("AltVerkauf", loaded.getAllHistory().get(0).sellerAccountName());
    }

    /**
     * Writes the position as a packed long under one key and the owner under another, plus a fixed
     * region name.
     */
    static CompoundTag entry(String posKey, BlockPos pos, String ownerKey, String owner) {
        CompoundTag tag = new CompoundTag();
        tag.putLong(posKey, pos.asLong());
        tag.putString(ownerKey, owner);
        tag.putString("regionName", "alt");
        return tag;
    }

    /**
     * Adds the id "r1" that the request is looked up by, a seller UUID and the old shop position
     * A.
     */
    static CompoundTag request(String ownerKey, String owner) {
        CompoundTag tag = entry("signPos", A, ownerKey, owner);
        tag.putString("id", "r1");
        tag.putString("sellerUUID", BOB.toString());
        tag.putLong("oldPos", A.asLong());
        return tag;
    }

    static ListTag list(CompoundTag... tags) {
        ListTag list = new ListTag();
        for (CompoundTag t : tags) list.add(t);
        return list;
    }
}
