/*
 * Serialises all saved shop data into one JSON text by hand and overwrites jalmeno_export.json in
 * the server directory. setServer must be called first, because export returns without writing
 * while the server field is null. Five top-level arrays follow the export time and the resell tax.
 * Each array's entries are written field by field, and optional fields are appended only when the
 * entry's state calls for them. String values go through jsonStr for quoting, and timestamps go
 * through one shared formatter.
 */
package com.jalmeno.util;

import com.jalmeno.JalmeNoMod;
import com.jalmeno.data.JalmeNoSavedData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * Writes a hand-built JSON snapshot of all shop data to jalmeno_export.json in the server
 * directory.
 */
public class JsonExportHelper {

    /**
     * Uses the server's system time zone, and the pattern has no offset, so exported times are
     * local wall-clock times of the host.
     */
    private static final DateTimeFormatter FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * This is the only link to the running server. Until setServer is called, export writes
     * nothing.
     */
    private static MinecraftServer server;

    public static void setServer(MinecraftServer srv) {
        server = srv;
    }

    /**
     * Schreibt alle Shop-Daten in eine JSON-Datei im Serververzeichnis.
     */
    public static void export(JalmeNoSavedData data) {
        if (server == null) return;
        // The file name is fixed, so each export replaces the previous file.
        File exportFile = new File(server.getServerDirectory().toFile(), "jalmeno_export.json");

        // FileWriter with false truncates the file. The whole document is built in the
        // StringBuilder and handed to the writer in a single write at the end.
        try (FileWriter writer = new FileWriter(exportFile, false)) {
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");

            // Zeitstempel
            sb.append("  \"exportedAt\": \"").append(FMT.format(Instant.now())).append("\",\n");
            // Numbers such as the tax percent are appended raw, without quotes.
            sb.append("  \"resellTaxPercent\": ").append(data.getResellTaxPercent()).append(",\n");

            // Shops
            sb.append("  \"shops\": [\n");
            List<JalmeNoSavedData.ShopEntry> shops = data.getAllShops();
            for (int i = 0; i < shops.size(); i++) {
                var s = shops.get(i);
                sb.append("    {\n");
                // The position is written as one quoted string, for example "10,64,-3", not as
                // three numeric fields.
                sb.append("      \"pos\": \"").append(s.pos().getX()).append(",")
                        .append(s.pos().getY()).append(",").append(s.pos().getZ()).append("\",\n");
                sb.append("      \"ownerAccountName\": ").append(jsonStr(s.ownerAccountName())).append(",\n");
                sb.append("      \"regionName\": ").append(jsonStr(s.regionName())).append(",\n");
                sb.append("      \"priceCopper\": ").append(s.priceCopper()).append(",\n");
                sb.append("      \"sold\": ").append(s.sold());
                // Buyer fields appear only for sold shops with a buyer name. Each starts with
                // ",\n", so the "sold" line above needs no trailing comma whether or not they are
                // added.
                if (s.sold() && s.buyerName() != null) {
                    sb.append(",\n      \"buyerName\": ").append(jsonStr(s.buyerName()));
                    // A missing buyer UUID is written as an empty string, not as null.
                    sb.append(",\n      \"buyerUUID\": ").append(jsonStr(
                            s.buyerUUID() != null ? s.buyerUUID().toString() : ""));
                }
                sb.append("\n    }");
                // A comma follows every entry except the last. An empty list produces just "[" and
                // "]" on two lines.
                if (i < shops.size() - 1) sb.append(",");
                sb.append("\n");
            }
            sb.append("  ],\n");

            // RentEntries
            sb.append("  \"rentEntries\": [\n");
            List<JalmeNoSavedData.RentEntry> rents = data.getAllRentEntries();
            for (int i = 0; i < rents.size(); i++) {
                var r = rents.get(i);
                sb.append("    {\n");
                sb.append("      \"signPos\": \"").append(r.signPos().getX()).append(",")
                        .append(r.signPos().getY()).append(",").append(r.signPos().getZ()).append("\",\n");
                sb.append("      \"ownerAccountName\": ").append(jsonStr(r.ownerAccountName())).append(",\n");
                sb.append("      \"regionName\": ").append(jsonStr(r.regionName())).append(",\n");
                sb.append("      \"pricePerInterval\": ").append(r.pricePerInterval()).append(",\n");
                // The interval is exported by its displayName field, not by its enum constant name
                // as rentType is.
                sb.append("      \"interval\": ").append(jsonStr(r.interval().displayName)).append(",\n");
                sb.append("      \"depositCopper\": ").append(r.depositCopper()).append(",\n");
                sb.append("      \"rentType\": ").append(jsonStr(r.rentType().name())).append(",\n");
                sb.append("      \"isRented\": ").append(r.isRented());
                // Renter name, UUID and next payment time are written only for rented entries.
                // They use the same leading-comma pattern as the buyer fields.
                if (r.isRented()) {
                    sb.append(",\n      \"renterName\": ").append(jsonStr(r.renterName()));
                    sb.append(",\n      \"renterUUID\": ").append(jsonStr(
                            r.renterUUID() != null ? r.renterUUID().toString() : ""));
                    // nextPaymentTime is passed to Instant.ofEpochMilli, so it is read as epoch
                    // milliseconds and shown as local time by FMT.
                    sb.append(",\n      \"nextPaymentTime\": \"").append(
                            FMT.format(Instant.ofEpochMilli(r.nextPaymentTime()))).append("\"");
                }
                sb.append("\n    }");
                if (i < rents.size() - 1) sb.append(",");
                sb.append("\n");
            }
            sb.append("  ],\n");

            // ResellRequests
            sb.append("  \"resellRequests\": [\n");
            List<JalmeNoSavedData.ResellRequest> reqs = data.getAllResellRequests();
            for (int i = 0; i < reqs.size(); i++) {
                var req = reqs.get(i);
                sb.append("    {\n");
                sb.append("      \"id\": ").append(jsonStr(req.id())).append(",\n");
                sb.append("      \"regionName\": ").append(jsonStr(req.regionName())).append(",\n");
                sb.append("      \"sellerName\": ").append(jsonStr(req.sellerName())).append(",\n");
                // This is the last field of a resell request, so it ends with a bare newline
                // instead of a comma.
                sb.append("      \"requestedPrice\": ").append(req.requestedPrice()).append("\n");
                sb.append("    }");
                if (i < reqs.size() - 1) sb.append(",");
                sb.append("\n");
            }
            sb.append("  ],\n");

            // Kaufhistorie
            sb.append("  \"purchaseHistory\": [\n");
            List<JalmeNoSavedData.HistoryEntry> hist = data.getAllHistory();
            for (int i = 0; i < hist.size(); i++) {
                var h = hist.get(i);
                sb.append("    {\n");
                sb.append("      \"regionName\": ").append(jsonStr(h.regionName())).append(",\n");
                sb.append("      \"buyerName\": ").append(jsonStr(h.buyerName())).append(",\n");
                sb.append("      \"sellerAccountName\": ").append(jsonStr(h.sellerAccountName())).append(",\n");
                sb.append("      \"priceCopper\": ").append(h.priceCopper()).append(",\n");
                sb.append("      \"gameTick\": ").append(h.gameTick()).append("\n");
                sb.append("    }");
                if (i < hist.size() - 1) sb.append(",");
                sb.append("\n");
            }
            sb.append("  ],\n");

            // Miethistorie
            sb.append("  \"rentHistory\": [\n");
            List<JalmeNoSavedData.RentHistoryEntry> rentHist = data.getAllRentHistory();
            for (int i = 0; i < rentHist.size(); i++) {
                var rh = rentHist.get(i);
                sb.append("    {\n");
                sb.append("      \"regionName\": ").append(jsonStr(rh.regionName())).append(",\n");
                sb.append("      \"renterName\": ").append(jsonStr(rh.renterName())).append(",\n");
                sb.append("      \"ownerAccountName\": ").append(jsonStr(rh.ownerAccountName())).append(",\n");
                sb.append("      \"interval\": ").append(jsonStr(rh.interval().displayName)).append(",\n");
                sb.append("      \"pricePerInterval\": ").append(rh.pricePerInterval()).append(",\n");
                // Both startTick and endTick go through Instant.ofEpochMilli and FMT, the same
                // path as nextPaymentTime.
                sb.append("      \"startTime\": \"").append(
                        FMT.format(Instant.ofEpochMilli(rh.startTick()))).append("\",\n");
                sb.append("      \"endTime\": \"").append(
                        FMT.format(Instant.ofEpochMilli(rh.endTick()))).append("\",\n");
                sb.append("      \"endReason\": ").append(jsonStr(rh.endReason())).append("\n");
                sb.append("    }");
                if (i < rentHist.size() - 1) sb.append(",");
                sb.append("\n");
            }
            // rentHistory is the last key, so its closing bracket has no comma.
            sb.append("  ]\n");

            sb.append("}\n");
            writer.write(sb.toString());

        } catch (IOException e) {
            // Only the exception message is logged. Nothing is rethrown, so a failed export does
            // not reach the caller.
            JalmeNoMod.LOGGER.error("[JalmeNo] JSON-Export fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * Null becomes the JSON literal null. Backslashes are doubled before quotes are escaped, so
     * the backslash added for a quote is not doubled again. For example, a"b becomes "a\"b".
     */
    private static String jsonStr(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
