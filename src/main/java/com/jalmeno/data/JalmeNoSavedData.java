/*
 * Keeps the server-side store of region sale listings, resale requests, rentals, sale and rental
 * logs, queued per-player messages, per-region price ceilings and the resale tax rate, all
 * persisted as one named SavedData in the level's data storage. Callers get the instance through
 * get(ServerLevel), which either reads it with load or creates an empty one through FACTORY. Every
 * mutator calls setDirty so that storage writes the data out again through save. The records are
 * immutable, so a changed copy from a with-method must be put back through updateRentEntry,
 * addShop or markSold. Region lookups ignore case, while the maps keyed by position match exact
 * block coordinates.
 */
package com.jalmeno.data;

import com.jalmeno.JalmeNoMod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistente Speicherung aller Shop-, Miet- und Weiterverkauf-Daten.
 */
public class JalmeNoSavedData extends SavedData {

    /**
     * Key under which the level data storage files this object; get passes it to computeIfAbsent,
     * so any other value would find no saved data and start with an empty store.
     */
    private static final String DATA_NAME = "jalmeno_shops";

    // ─── Shop-Eintrag ─────────────────────────────────────────────────────
    /**
     * @param ownerAccountName Vereinsname des Verkäufers (ehemals ownerName)
     * @param buyerUUID        UUID des Käufers (null wenn noch nicht verkauft)
     * @param buyerName        Anzeigename des Käufers (null wenn noch nicht verkauft)
     */
    public record ShopEntry(
            BlockPos pos,
            String ownerAccountName,
            String regionName,
            long priceCopper,
            boolean sold,
            UUID buyerUUID,
            String buyerName) {

        /**
         * Returns a copy flagged as sold with the given buyer, keeping position, owner, region and
         * price; markSold is the store method that puts this copy back into the shops map.
         */
        public ShopEntry withSold(UUID buyerUUID, String buyerName) {
            return new ShopEntry(pos, ownerAccountName, regionName, priceCopper, true, buyerUUID, buyerName);
        }
    }

    // ─── Weiterverkaufs-Anfrage ────────────────────────────────────────────
    /**
     * @param sellerName  Anzeigename des neuen Verkäufers (Käufer der alten Region)
     * @param oldShop     Das alte ShopEntry der Region
     */
    public record ResellRequest(
            String id,
            BlockPos signPos,
            UUID sellerUUID,
            String sellerName,
            String regionName,
            long requestedPrice,
            ShopEntry oldShop,
            long createdAtTick) {
    }

    // ─── Miet-System ──────────────────────────────────────────────────────

    /**
     * Intervall-Typen für Mietabrechnung.
     */
    public enum RentInterval {
        /**
         * Each constant carries its length in milliseconds (a day is 86,400,000 ms, a week seven
         * times that, and a month is fixed at 30 days, 2,592,000,000 ms) plus two German labels;
         * millis uses the same unit as RentEntry's nextPaymentTime and startTime.
         */
        DAY(86_400_000L, "Tag", "Tag"),
        WEEK(604_800_000L, "Woche", "Woche"),
        MONTH(2_592_000_000L, "Monat", "Monat");

        public final long millis;
        public final String displayName;
        public final String shortName;

        RentInterval(long millis, String displayName, String shortName) {
            this.millis = millis;
            this.displayName = displayName;
            this.shortName = shortName;
        }

        /**
         * Matches German or English names and single-letter forms ignoring case, so "Woche",
         * "week" and "W" all give WEEK; unknown text returns null instead of throwing, which
         * callers must handle, and a null argument throws NullPointerException at toLowerCase.
         */
        public static RentInterval fromString(String s) {
            return switch (s.toLowerCase()) {
                case "tag", "day", "d" -> DAY;
                case "woche", "week", "w" -> WEEK;
                case "monat", "month", "m" -> MONTH;
                default -> null;
            };
        }
    }

    /**
     * Enum für Miet-Typen.
     * MIETE = Normale Miete
     * MIETKAUF = Ratenkauf, wird irgendwann Eigentum des Mieters
     */
    public enum RentType {
        /**
         * Saved by name() and read back with valueOf in load, so a stored name that no longer
         * matches a constant makes that rental entry fail to load; it is then logged and skipped.
         */
        MIETE, MIETKAUF
    }

    /**
     * @param signPos          Position des RentSign-Blocks
     * @param ownerAccountName Vereinsname des Vermieters
     * @param renterUUID       UUID des aktuellen Mieters (null = leer/verfügbar)
     * @param renterName       Anzeigename des Mieters
     * @param regionName       Name der vermieteten Region
     * @param pricePerInterval Preis pro Intervall in Kupfer-Münzen
     * @param interval         Abrechnungsintervall
     * @param depositCopper    Kaution in Kupfer
     * @param nextPaymentTime  Zeitstempel der nächsten fälligen Zahlung (ms)
     * @param startTime        Zeitstempel des Mietbeginns (ms)
     * @param warned           true wenn letzte Mahnung gesendet wurde
     * @param rentType         Art der Miete (MIETE oder MIETKAUF)
     * @param totalPurchasePrice Gesamtpreis für Mietkauf (bei normaler Miete: 0)
     * @param paidSoFar        Bisher bezahlte Summe in Kupfer (bei Mietkauf relevant)
     */
    public record RentEntry(
            BlockPos signPos,
            String ownerAccountName,
            UUID renterUUID,
            String renterName,
            String regionName,
            long pricePerInterval,
            RentInterval interval,
            long depositCopper,
            long nextPaymentTime,
            long startTime,
            boolean warned,
            RentType rentType,
            long totalPurchasePrice,
            long paidSoFar) {

        /**
         * An entry counts as rented only while renterUUID is set; withoutRenter clears it to mark
         * the sign as available again.
         */
        public boolean isRented() {
            return renterUUID != null;
        }

        public boolean isMietkauf() {
            return rentType == RentType.MIETKAUF;
        }

        /**
         * Requires a positive totalPurchasePrice, so a rent-to-own entry with price 0 is never
         * reported as complete; MIETE entries always return false.
         */
        public boolean isPurchaseComplete() {
            return isMietkauf() && totalPurchasePrice > 0 && paidSoFar >= totalPurchasePrice;
        }

        /** Betrag der nächsten Rate: beim Mietkauf höchstens, was vom Kaufpreis noch offen ist. */
        public long nextInstallment() {
            // Example: pricePerInterval 1000, totalPurchasePrice 5000 and paidSoFar 4500 give
            // min(1000, 500) = 500, so the last installment does not overpay. For MIETE, or when
            // the purchase price is 0, the full interval price is due. Once paidSoFar reaches or
            // passes the total, the result is zero or negative.
            return isMietkauf() && totalPurchasePrice > 0
                    ? Math.min(pricePerInterval, totalPurchasePrice - paidSoFar)
                    : pricePerInterval;
        }

        /**
         * Starts a tenancy by setting renter, due time and start time and resetting warned to
         * false. paidSoFar is kept, so a rent-to-own balance carries over unless withoutRenter ran
         * first.
         */
        public RentEntry withRenter(UUID renterUUID, String renterName, long nextPaymentTime, long startTime) {
            return new RentEntry(signPos, ownerAccountName, renterUUID, renterName,
                    regionName, pricePerInterval, interval, depositCopper,
                    nextPaymentTime, startTime, false, rentType, totalPurchasePrice, paidSoFar);
        }

        /**
         * Moves the due time forward and clears warned as well, so the flag always refers to the
         * current due date and not to an earlier one.
         */
        public RentEntry withNextPayment(long nextPaymentTime) {
            return new RentEntry(signPos, ownerAccountName, renterUUID, renterName,
                    regionName, pricePerInterval, interval, depositCopper,
                    nextPaymentTime, startTime, false, rentType, totalPurchasePrice, paidSoFar);
        }

        /**
         * Changes only the flag and leaves the due time alone; a later withNextPayment is what
         * resets it.
         */
        public RentEntry withWarned(boolean warned) {
            return new RentEntry(signPos, ownerAccountName, renterUUID, renterName,
                    regionName, pricePerInterval, interval, depositCopper,
                    nextPaymentTime, startTime, warned, rentType, totalPurchasePrice, paidSoFar);
        }

        /**
         * Replaces the running total instead of adding to it, so the caller passes the new sum,
         * for example paidSoFar() + nextInstallment().
         */
        public RentEntry withPaidSoFar(long newPaidSoFar) {
            return new RentEntry(signPos, ownerAccountName, renterUUID, renterName,
                    regionName, pricePerInterval, interval, depositCopper,
                    nextPaymentTime, startTime, warned, rentType, totalPurchasePrice, newPaidSoFar);
        }

        /**
         * Returns the listing to a vacant state: renter fields become null, the due and start
         * times 0 and warned false. Price, interval, deposit, type and purchase price stay, so the
         * sign can be rented again on the same terms.
         */
        public RentEntry withoutRenter() {
            // totalPurchasePrice bleibt erhalten, paidSoFar wird zurückgesetzt
            return new RentEntry(signPos, ownerAccountName, null, null,
                    regionName, pricePerInterval, interval, depositCopper,
                    0L, 0L, false, rentType, totalPurchasePrice, 0L);
        }
    }

    // rentEntries: signPos -> RentEntry
    private final Map<BlockPos, RentEntry> rentEntries = new HashMap<>();

    /**
     * Keyed by the sign position, so adding an entry for a sign that already has one silently
     * replaces it; in effect this is the same as updateRentEntry.
     */
    public void addRentEntry(RentEntry entry) {
        rentEntries.put(entry.signPos(), entry);
        setDirty();
    }

    /**
     * Marks the data dirty even when no entry existed at pos, which only causes an extra save.
     */
    public void removeRentEntry(BlockPos pos) {
        rentEntries.remove(pos);
        setDirty();
    }

    public boolean hasRentEntry(BlockPos pos) {
        return rentEntries.containsKey(pos);
    }

    /**
     * Returns null when no rental sign is registered at exactly this block position.
     */
    @Nullable
    public RentEntry getRentEntry(BlockPos pos) {
        return rentEntries.get(pos);
    }

    /**
     * Needed after every with-method call because RentEntry is immutable; without it the changed
     * copy is neither kept in the map nor saved.
     */
    public void updateRentEntry(RentEntry entry) {
        rentEntries.put(entry.signPos(), entry);
        setDirty();
    }

    /**
     * Returns a copy in hash order, so editing the list leaves the store unchanged; the elements
     * are the same immutable records.
     */
    public List<RentEntry> getAllRentEntries() {
        return new ArrayList<>(rentEntries.values());
    }

    /**
     * Linear scan that returns the first entry whose region matches ignoring case; if several
     * signs rent the same region, HashMap order decides which one comes back.
     */
    @Nullable
    public RentEntry findRentByRegion(String regionName) {
        for (RentEntry entry : rentEntries.values()) {
            if (entry.regionName().equalsIgnoreCase(regionName))
                return entry;
        }
        return null;
    }

    /** Gibt alle aktiven Mietverträge eines Mieters zurück. */
    public List<RentEntry> getRentsByRenter(UUID renterUUID) {
        // Returns an unmodifiable list. Vacant entries have a null renterUUID and never match,
        // because equals is called on the argument, which therefore must not be null.
        return rentEntries.values().stream()
                .filter(e -> renterUUID.equals(e.renterUUID()))
                .toList();
    }

    /** Gibt alle RentEntries eines Vereins zurück. */
    public List<RentEntry> getRentsByOwnerAccount(String ownerAccountName) {
        // Matches the account name ignoring case and includes both vacant and rented entries of
        // that account.
        return rentEntries.values().stream()
                .filter(e -> ownerAccountName.equalsIgnoreCase(e.ownerAccountName()))
                .toList();
    }

    // ─── Miet-Verlaufseinträge ────────────────────────────────────────────

    /**
     * Eintrag im Miet-Verlauf.
     */
    public record RentHistoryEntry(
            String regionName,
            UUID renterUUID,
            String renterName,
            String ownerAccountName,
            long pricePerInterval,
            RentInterval interval,
            long startTick,
            long endTick,
            String endReason) {
    }

    /**
     * Rental log kept in insertion order, oldest first; addRentHistory trims it to at most 500
     * entries.
     */
    private final List<RentHistoryEntry> rentHistory = new ArrayList<>();

    /**
     * Adding a 501st entry removes index 0, so the log stays at 500 entries with the oldest one
     * dropped; remove(0) shifts every remaining element.
     */
    public void addRentHistory(RentHistoryEntry entry) {
        rentHistory.add(entry);
        if (rentHistory.size() > 500)
            rentHistory.remove(0);
        setDirty();
    }

    /**
     * Returns the region's entries oldest first, as an unmodifiable list.
     */
    public List<RentHistoryEntry> getRentHistoryByRegion(String regionName) {
        return rentHistory.stream()
                .filter(e -> e.regionName().equalsIgnoreCase(regionName))
                .toList();
    }

    /**
     * Copy of the whole log, so callers can sort or trim it without affecting the store.
     */
    public List<RentHistoryEntry> getAllRentHistory() {
        return new ArrayList<>(rentHistory);
    }

    // ─── Verkaufs-Verlaufseinträge ────────────────────────────────────────

    /**
     * Eintrag im Verkaufsverlauf.
     */
    public record HistoryEntry(
            String regionName,
            UUID buyerUUID,
            String buyerName,
            String sellerAccountName,
            long priceCopper,
            long gameTick) {
    }

    /**
     * Sale log with the same 500-entry cap and oldest-first order as rentHistory.
     */
    private final List<HistoryEntry> history = new ArrayList<>();

    /**
     * Same trimming rule as addRentHistory: once the log passes 500 entries, the oldest one is
     * dropped.
     */
    public void addHistory(HistoryEntry entry) {
        history.add(entry);
        if (history.size() > 500)
            history.remove(0);
        setDirty();
    }

    /**
     * Returns only the matching sales, in log order, as an unmodifiable list.
     */
    public List<HistoryEntry> getHistoryByRegion(String regionName) {
        return history.stream()
                .filter(e -> e.regionName().equalsIgnoreCase(regionName))
                .toList();
    }

    /**
     * Returns a copy, so changes to the result do not reach the saved log.
     */
    public List<HistoryEntry> getAllHistory() {
        return new ArrayList<>(history);
    }

    /**
     * Keyed by the request's own id string, so a request that reuses an id overwrites the earlier
     * one.
     */
    private final Map<String, ResellRequest> resellRequests = new HashMap<>();

    // ─── ResellRequest ────────────────────────────────────────────────────
    public void addResellRequest(ResellRequest req) {
        // Stores under req.id(); the id must be non-null and unique for the request to stay
        // separate.
        resellRequests.put(req.id(), req);
        setDirty();
    }

    /**
     * Marks the data dirty even when the id was unknown.
     */
    public void removeResellRequest(String id) {
        resellRequests.remove(id);
        setDirty();
    }

    @Nullable
    public ResellRequest getResellRequest(String id) {
        // Returns null when no request has this id, for example after it was removed.
        return resellRequests.get(id);
    }

    public List<ResellRequest> getAllResellRequests() {
        // Copy in hash order, not in order of creation; sort by createdAtTick if order matters.
        return new ArrayList<>(resellRequests.values());
    }

    // ─── Pending Notifications ────────────────────────────────────────────
    // Offline-Benachrichtigungen
    private final Map<UUID, List<String>> pendingNotifications = new HashMap<>();

    /**
     * Speichert eine Benachrichtigung für einen offline Spieler.
     */
    public void addNotification(UUID playerUUID, String message) {
        // Creates the player's list on first use and appends in call order; duplicates are kept,
        // so the same text queued twice is delivered twice.
        pendingNotifications.computeIfAbsent(playerUUID, k -> new ArrayList<>()).add(message);
        setDirty();
    }

    /**
     * Gibt alle ausstehenden Benachrichtigungen für einen Spieler zurück und löscht
     * sie.
     */
    public List<String> getAndClearNotifications(UUID playerUUID) {
        // Removing the list hands it to the caller and makes sure each message is returned only
        // once; setDirty is skipped when nothing was queued, which avoids a needless save.
        List<String> msgs = pendingNotifications.remove(playerUUID);
        if (msgs != null && !msgs.isEmpty()) {
            setDirty();
            return msgs;
        }
        // The result in this case is immutable, unlike the list returned above.
        return Collections.emptyList();
    }

    /**
     * Defaults to 10 percent in a new store; load replaces it only when the saved tag has the key.
     */
    private int resellTaxPercent = 10;

    public int getResellTaxPercent() {
        return resellTaxPercent;
    }

    public void setResellTaxPercent(int percent) {
        // Clamps the value to 0..100, so 150 becomes 100 and -5 becomes 0.
        this.resellTaxPercent = Math.max(0, Math.min(100, percent));
        setDirty();
    }

    // region-Name (lowercase) → maxPrice in Kupfer
    private final Map<String, Long> maxPrices = new HashMap<>();

    /**
     * Region names are stored in lower case so lookups ignore case; a limit of zero or less
     * deletes the entry, which getMaxPrice then reports as -1.
     */
    public void setMaxPrice(String regionName, long maxCopper) {
        if (maxCopper <= 0) {
            maxPrices.remove(regionName.toLowerCase());
        } else {
            maxPrices.put(regionName.toLowerCase(), maxCopper);
        }
        setDirty();
    }

    /** @return maxPrice in Kupfer oder -1 wenn kein Limit gesetzt */
    public long getMaxPrice(String regionName) {
        // -1 means no limit; setMaxPrice never stores it, because it stores only positive amounts.
        return maxPrices.getOrDefault(regionName.toLowerCase(), -1L);
    }

    public Map<String, Long> getAllMaxPrices() {
        // Read-only view, not a copy, so it reflects later setMaxPrice calls.
        return Collections.unmodifiableMap(maxPrices);
    }

    // pos -> ShopEntry
    private final Map<BlockPos, ShopEntry> shops = new HashMap<>();

    // ─── Shop-CRUD ────────────────────────────────────────────────────────
    public boolean hasShop(BlockPos pos) {
        // Checks the exact sign block, not the region name.
        return shops.containsKey(pos);
    }

    @Nullable
    public ShopEntry getShop(BlockPos pos) {
        return shops.get(pos);
    }

    /**
     * Keyed by position, so a second shop at the same block replaces the first.
     */
    public void addShop(ShopEntry entry) {
        shops.put(entry.pos(), entry);
        setDirty();
    }

    /**
     * Removes the listing whether it was sold or not, and marks the data dirty even when nothing
     * was there.
     */
    public void removeShop(BlockPos pos) {
        shops.remove(pos);
        setDirty();
    }

    /** Gibt ein aktives (nicht verkauftes) Shop-Eintrag für eine Region zurück. */
    @Nullable
    public ShopEntry findActiveShopByRegion(String regionName) {
        // Returns the first unsold listing of the region. Sold entries stay in the map and are
        // skipped, so a region can hold sold listings next to an active one.
        for (ShopEntry entry : shops.values()) {
            if (!entry.sold() && entry.regionName().equalsIgnoreCase(regionName))
                return entry;
        }
        return null;
    }

    /** Gibt ein beliebiges Shop-Eintrag für eine Region zurück (auch verkauft). */
    @Nullable
    public ShopEntry findAnyShopByRegion(String regionName) {
        // Unlike findActiveShopByRegion this can return a sold listing; with several matches
        // HashMap order decides which one.
        for (ShopEntry entry : shops.values()) {
            if (entry.regionName().equalsIgnoreCase(regionName))
                return entry;
        }
        return null;
    }

    /** Gibt alle ShopEntries einer Region zurück (kann mehrere geben). */
    public List<ShopEntry> findAllShopsByRegion(String regionName) {
        // Collects every matching listing, sold or not, into a new mutable list.
        List<ShopEntry> result = new ArrayList<>();
        for (ShopEntry entry : shops.values()) {
            if (entry.regionName().equalsIgnoreCase(regionName))
                result.add(entry);
        }
        return result;
    }

    public List<ShopEntry> getAllShops() {
        return new ArrayList<>(shops.values());
    }

    /**
     * Does nothing, and does not mark the data dirty, when no shop exists at pos.
     */
    public void markSold(BlockPos pos, UUID buyerUUID, String buyerName) {
        ShopEntry entry = shops.get(pos);
        if (entry != null) {
            shops.put(pos, entry.withSold(buyerUUID, buyerName));
            setDirty();
        }
    }

    // ─── Serialization ────────────────────────────────────────────────────
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // ShopEntries speichern
        ListTag shopList = new ListTag();
        // Each listing becomes one compound, with its position packed into a long by
        // BlockPos.asLong and unpacked by BlockPos.of in load.
        for (ShopEntry entry : shops.values()) {
            CompoundTag shopTag = new CompoundTag();
            shopTag.putLong("pos", entry.pos().asLong());
            shopTag.putString("ownerAccountName", entry.ownerAccountName());
            shopTag.putString("regionName", entry.regionName());
            shopTag.putLong("priceCopper", entry.priceCopper());
            shopTag.putBoolean("sold", entry.sold());
            // Buyer fields are written only for sold entries that have a buyer; a null buyerName
            // is written as an empty string, which load then reads back as "" rather than null.
            if (entry.sold() && entry.buyerUUID() != null) {
                shopTag.putString("buyerUUID", entry.buyerUUID().toString());
                shopTag.putString("buyerName", entry.buyerName() != null ? entry.buyerName() : "");
            }
            shopList.add(shopTag);
        }
        tag.put("shops", shopList);

        // ResellRequests speichern
        ListTag reqList = new ListTag();
        // The request's fields are written flat, and its old listing is stored under keys with an
        // old prefix instead of in a nested compound.
        for (ResellRequest req : resellRequests.values()) {
            CompoundTag reqTag = new CompoundTag();
            reqTag.putString("id", req.id());
            reqTag.putLong("signPos", req.signPos().asLong());
            reqTag.putString("sellerUUID", req.sellerUUID().toString());
            reqTag.putString("sellerName", req.sellerName());
            reqTag.putString("regionName", req.regionName());
            reqTag.putLong("requestedPrice", req.requestedPrice());
            reqTag.putLong("createdAtTick", req.createdAtTick());
            // Only position, owner, price and buyer of the old listing are written. load takes its
            // region from the request's regionName and derives its sold flag from whether a buyer
            // was stored.
            if (req.oldShop() != null) {
                ShopEntry s = req.oldShop();
                reqTag.putLong("oldPos", s.pos().asLong());
                reqTag.putString("oldOwnerAccountName", s.ownerAccountName());
                reqTag.putLong("oldPrice", s.priceCopper());
                if (s.buyerUUID() != null) {
                    reqTag.putString("oldBuyerUUID", s.buyerUUID().toString());
                    reqTag.putString("oldBuyerName", s.buyerName() != null ? s.buyerName() : "");
                }
            }
            reqList.add(reqTag);
        }
        tag.put("resellRequests", reqList);

        // maxPrices speichern
        CompoundTag maxPricesTag = new CompoundTag();
        // Keys are already lower-case region names, so each one serves directly as a tag key.
        for (Map.Entry<String, Long> entry : maxPrices.entrySet()) {
            maxPricesTag.putLong(entry.getKey(), entry.getValue());
        }
        tag.put("maxPrices", maxPricesTag);

        // RentEntries speichern
        ListTag rentList = new ListTag();
        // interval and rentType are stored by enum name and read back with valueOf.
        for (RentEntry r : rentEntries.values()) {
            CompoundTag rTag = new CompoundTag();
            rTag.putLong("signPos", r.signPos().asLong());
            rTag.putString("ownerAccountName", r.ownerAccountName());
            rTag.putString("regionName", r.regionName());
            rTag.putLong("pricePerInterval", r.pricePerInterval());
            rTag.putString("interval", r.interval().name());
            rTag.putLong("depositCopper", r.depositCopper());
            rTag.putLong("nextPaymentTime", r.nextPaymentTime());
            rTag.putLong("startTime", r.startTime());
            rTag.putBoolean("warned", r.warned());
            rTag.putString("rentType", r.rentType().name());
            rTag.putLong("totalPurchasePrice", r.totalPurchasePrice());
            rTag.putLong("paidSoFar", r.paidSoFar());
            // Renter fields are left out for vacant entries, which load turns back into a null
            // renterUUID and renterName.
            if (r.renterUUID() != null) {
                rTag.putString("renterUUID", r.renterUUID().toString());
                rTag.putString("renterName", r.renterName() != null ? r.renterName() : "");
            }
            rentList.add(rTag);
        }
        tag.put("rentEntries", rentList);

        // RentHistory speichern
        ListTag rentHistList = new ListTag();
        // Written in list order, so the oldest-first order needed by the 500-entry trimming
        // survives a reload.
        for (RentHistoryEntry rh : rentHistory) {
            CompoundTag rhTag = new CompoundTag();
            rhTag.putString("regionName", rh.regionName());
            rhTag.putString("renterUUID", rh.renterUUID().toString());
            rhTag.putString("renterName", rh.renterName());
            rhTag.putString("ownerAccountName", rh.ownerAccountName());
            rhTag.putLong("pricePerInterval", rh.pricePerInterval());
            rhTag.putString("interval", rh.interval().name());
            rhTag.putLong("startTick", rh.startTick());
            rhTag.putLong("endTick", rh.endTick());
            rhTag.putString("endReason", rh.endReason());
            rentHistList.add(rhTag);
        }
        tag.put("rentHistory", rentHistList);

        // History speichern
        ListTag histList = new ListTag();
        // Stored in list order, like the rental log.
        for (HistoryEntry h : history) {
            CompoundTag hTag = new CompoundTag();
            hTag.putString("regionName", h.regionName());
            hTag.putString("buyerUUID", h.buyerUUID().toString());
            hTag.putString("buyerName", h.buyerName());
            hTag.putString("sellerAccountName", h.sellerAccountName());
            hTag.putLong("priceCopper", h.priceCopper());
            hTag.putLong("gameTick", h.gameTick());
            histList.add(hTag);
        }
        tag.put("history", histList);

        // PendingNotifications speichern
        CompoundTag notifTag = new CompoundTag();
        // One string list per player, keyed by the UUID's text form, which load parses back with
        // UUID.fromString.
        for (Map.Entry<UUID, List<String>> entry : pendingNotifications.entrySet()) {
            ListTag msgList = new ListTag();
            for (String msg : entry.getValue()) {
                StringTag st = StringTag.valueOf(msg);
                msgList.add(st);
            }
            notifTag.put(entry.getKey().toString(), msgList);
        }
        tag.put("pendingNotifications", notifTag);

        // Saved as the already clamped value from setResellTaxPercent or the default.
        tag.putInt("resellTaxPercent", resellTaxPercent);

        return tag;
    }

    /**
     * Builds a new store and fills it one section at a time; getList returns an empty list for a
     * missing key, so a tag without a section simply yields no entries of that kind.
     */
    public static JalmeNoSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        JalmeNoSavedData data = new JalmeNoSavedData();

        // ShopEntries laden
        ListTag shopList = tag.getList("shops", Tag.TAG_COMPOUND);
        for (int i = 0; i < shopList.size(); i++) {
            CompoundTag shopTag = shopList.getCompound(i);
            // Each record has its own try, so a single unreadable record, such as one with a
            // malformed UUID, is logged and skipped without losing the others.
            try {
                BlockPos pos = BlockPos.of(shopTag.getLong("pos"));
                // Migration: alten 'ownerName' Key akzeptieren
                String ownerAccountName;
                // Falls back to the key ownerName, then to the placeholder "Unbekannt" when
                // neither owner key is present.
                if (shopTag.contains("ownerAccountName")) {
                    ownerAccountName = shopTag.getString("ownerAccountName");
                } else if (shopTag.contains("ownerName")) {
                    ownerAccountName = shopTag.getString("ownerName");
                } else {
                    ownerAccountName = "Unbekannt";
                }
                String regionName = shopTag.getString("regionName");
                long priceCopper = shopTag.getLong("priceCopper");
                boolean sold = shopTag.getBoolean("sold");
                UUID buyerUUID = null;
                String buyerName = null;
                // buyerName is read whenever a buyer UUID exists; a name saved as an empty string
                // comes back as "", not null.
                if (sold && shopTag.contains("buyerUUID")) {
                    buyerUUID = UUID.fromString(shopTag.getString("buyerUUID"));
                    buyerName = shopTag.getString("buyerName");
                }
                data.shops.put(pos, new ShopEntry(pos, ownerAccountName, regionName, priceCopper, sold, buyerUUID,
                        buyerName));
            } catch (Exception e) {
                JalmeNoMod.LOGGER.error("Fehler beim Laden eines Shop-Eintrags: " + e.getMessage());
            }
        }

        // ResellRequests laden
        ListTag reqList = tag.getList("resellRequests", Tag.TAG_COMPOUND);
        for (int i = 0; i < reqList.size(); i++) {
            CompoundTag reqTag = reqList.getCompound(i);
            try {
                String id = reqTag.getString("id");
                BlockPos signPos = BlockPos.of(reqTag.getLong("signPos"));
                UUID sellerUUID = UUID.fromString(reqTag.getString("sellerUUID"));
                String sellerName = reqTag.getString("sellerName");
                String regionName = reqTag.getString("regionName");
                long requestedPrice = reqTag.getLong("requestedPrice");
                long createdAtTick = reqTag.getLong("createdAtTick");

                ShopEntry oldShop = null;
                // oldPos shows that the request carried an old listing; without it oldShop stays
                // null.
                if (reqTag.contains("oldPos")) {
                    BlockPos oldPos = BlockPos.of(reqTag.getLong("oldPos"));
                    String oldOwnerAccountName;
                    if (reqTag.contains("oldOwnerAccountName")) {
                        oldOwnerAccountName = reqTag.getString("oldOwnerAccountName");
                    } else if (reqTag.contains("oldOwnerName")) {
                        oldOwnerAccountName = reqTag.getString("oldOwnerName");
                    } else {
                        oldOwnerAccountName = "Unbekannt";
                    }
                    long oldPrice = reqTag.getLong("oldPrice");
                    UUID oldBuyer = reqTag.contains("oldBuyerUUID")
                            ? UUID.fromString(reqTag.getString("oldBuyerUUID"))
                            : null;
                    String oldBuyerName = reqTag.contains("oldBuyerName") ? reqTag.getString("oldBuyerName") : null;
                    // The rebuilt old listing counts as sold exactly when a buyer UUID was stored,
                    // and it takes the request's region name.
                    oldShop = new ShopEntry(oldPos, oldOwnerAccountName, regionName, oldPrice,
                            oldBuyer != null, oldBuyer, oldBuyerName);
                }
                data.resellRequests.put(id, new ResellRequest(id, signPos, sellerUUID, sellerName,
                        regionName, requestedPrice, oldShop, createdAtTick));
            } catch (Exception e) {
                JalmeNoMod.LOGGER.error("Fehler beim Laden einer ResellRequest: " + e.getMessage());
            }
        }

        // maxPrices laden
        if (tag.contains("maxPrices", Tag.TAG_COMPOUND)) {
            CompoundTag maxPricesTag = tag.getCompound("maxPrices");
            for (String key : maxPricesTag.getAllKeys()) {
                data.maxPrices.put(key, maxPricesTag.getLong(key));
            }
        }

        // RentEntries laden
        ListTag rentList = tag.getList("rentEntries", Tag.TAG_COMPOUND);
        for (int i = 0; i < rentList.size(); i++) {
            CompoundTag rTag = rentList.getCompound(i);
            try {
                BlockPos signPos = BlockPos.of(rTag.getLong("signPos"));
                String ownerAccountName;
                if (rTag.contains("ownerAccountName")) {
                    ownerAccountName = rTag.getString("ownerAccountName");
                } else if (rTag.contains("ownerName")) {
                    ownerAccountName = rTag.getString("ownerName");
                } else {
                    ownerAccountName = "Unbekannt";
                }
                String regionName = rTag.getString("regionName");
                long pricePerInterval = rTag.getLong("pricePerInterval");
                // valueOf throws for an unknown or empty name, and the catch below turns that into
                // a skipped, logged entry.
                RentInterval interval = RentInterval.valueOf(rTag.getString("interval"));
                long depositCopper = rTag.getLong("depositCopper");
                // Missing times default to 0, the same values withoutRenter sets for a vacant
                // sign.
                long nextPaymentTime = rTag.contains("nextPaymentTime") ? rTag.getLong("nextPaymentTime") : 0L;
                long startTime = rTag.contains("startTime") ? rTag.getLong("startTime") : 0L;
                boolean warned = rTag.getBoolean("warned");
                UUID renterUUID = rTag.contains("renterUUID") ? UUID.fromString(rTag.getString("renterUUID")) : null;
                String renterName = rTag.contains("renterName") ? rTag.getString("renterName") : null;
                // Neue Felder für Mietkauf - Migration: wenn nicht vorhanden, = MIETE
                RentType rentType = rTag.contains("rentType") ? RentType.valueOf(rTag.getString("rentType")) : RentType.MIETE;
                // Missing purchase data defaults to 0; with a total of 0, nextInstallment charges
                // the full interval price and isPurchaseComplete stays false.
                long totalPurchasePrice = rTag.contains("totalPurchasePrice") ? rTag.getLong("totalPurchasePrice") : 0L;
                long paidSoFar = rTag.contains("paidSoFar") ? rTag.getLong("paidSoFar") : 0L;
                data.rentEntries.put(signPos, new RentEntry(signPos, ownerAccountName, renterUUID, renterName,
                        regionName, pricePerInterval, interval, depositCopper, nextPaymentTime, startTime, warned,
                        rentType, totalPurchasePrice, paidSoFar));
            } catch (Exception e) {
                JalmeNoMod.LOGGER.error("Fehler beim Laden eines RentEntry: " + e.getMessage());
            }
        }

        // RentHistory laden
        ListTag rentHistList = tag.getList("rentHistory", Tag.TAG_COMPOUND);
        // Appended in saved order, so index 0 is again the oldest entry for the trimming in
        // addRentHistory.
        for (int i = 0; i < rentHistList.size(); i++) {
            CompoundTag rhTag = rentHistList.getCompound(i);
            try {
                String ownerAccountName;
                if (rhTag.contains("ownerAccountName")) {
                    ownerAccountName = rhTag.getString("ownerAccountName");
                } else if (rhTag.contains("ownerName")) {
                    ownerAccountName = rhTag.getString("ownerName");
                } else {
                    ownerAccountName = "Unbekannt";
                }
                // The renter UUID and interval must parse; if either fails, the record throws and
                // is skipped.
                data.rentHistory.add(new RentHistoryEntry(
                        rhTag.getString("regionName"),
                        UUID.fromString(rhTag.getString("renterUUID")),
                        rhTag.getString("renterName"),
                        ownerAccountName,
                        rhTag.getLong("pricePerInterval"),
                        RentInterval.valueOf(rhTag.getString("interval")),
                        rhTag.getLong("startTick"),
                        rhTag.getLong("endTick"),
                        rhTag.getString("endReason")));
            } catch (Exception e) {
                JalmeNoMod.LOGGER.error("Fehler beim Laden eines RentHistoryEntry: " + e.getMessage());
            }
        }

        // History laden
        ListTag histList = tag.getList("history", Tag.TAG_COMPOUND);
        for (int i = 0; i < histList.size(); i++) {
            CompoundTag hTag = histList.getCompound(i);
            try {
                String sellerAccountName;
                // Accepts sellerName as the other key, and otherwise uses the placeholder name.
                if (hTag.contains("sellerAccountName")) {
                    sellerAccountName = hTag.getString("sellerAccountName");
                } else if (hTag.contains("sellerName")) {
                    sellerAccountName = hTag.getString("sellerName");
                } else {
                    sellerAccountName = "Unbekannt";
                }
                data.history.add(new HistoryEntry(
                        hTag.getString("regionName"),
                        UUID.fromString(hTag.getString("buyerUUID")),
                        hTag.getString("buyerName"),
                        sellerAccountName,
                        hTag.getLong("priceCopper"),
                        hTag.getLong("gameTick")));
            } catch (Exception e) {
                JalmeNoMod.LOGGER.error("Fehler beim Laden eines History-Eintrags: " + e.getMessage());
            }
        }

        // PendingNotifications laden
        if (tag.contains("pendingNotifications", Tag.TAG_COMPOUND)) {
            CompoundTag notifTag = tag.getCompound("pendingNotifications");
            // Keys that are not valid UUIDs are logged and dropped. Players with an empty list are
            // not added back, which matches getAndClearNotifications treating an empty list as
            // nothing pending.
            for (String uuidStr : notifTag.getAllKeys()) {
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    ListTag msgList = notifTag.getList(uuidStr, Tag.TAG_STRING);
                    List<String> msgs = new ArrayList<>();
                    for (int i = 0; i < msgList.size(); i++) {
                        msgs.add(msgList.getString(i));
                    }
                    if (!msgs.isEmpty())
                        data.pendingNotifications.put(uuid, msgs);
                } catch (Exception e) {
                    JalmeNoMod.LOGGER.error("Fehler beim Laden von Notifications: " + e.getMessage());
                }
            }
        }

        // Taken as stored, without going through the clamping in setResellTaxPercent.
        if (tag.contains("resellTaxPercent")) {
            data.resellTaxPercent = tag.getInt("resellTaxPercent");
        }

        return data;
    }

    // ─── Factory ──────────────────────────────────────────────────────────
    private static final Factory<JalmeNoSavedData> FACTORY = new Factory<>(
            JalmeNoSavedData::new,
            JalmeNoSavedData::load);

    /**
     * Returns the level's stored instance, reading it with load the first time or creating an
     * empty one through the constructor when nothing is saved. Each ServerLevel has its own data
     * storage, so passing different levels gives separate stores.
     */
    public static JalmeNoSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }
}
