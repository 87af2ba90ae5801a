/*
 * Registers the "jalmeno" command tree with Brigadier and implements each subcommand as a handler
 * for region sale shops, resale requests, per-region price caps and rent contracts. Most handlers
 * follow the same path: they take the command source and its ServerLevel, load that level's
 * JalmeNoSavedData, check the arguments, change data, signs or bank balances, then report in chat
 * and return a result count. Money moves through LightmansBankHelper, and rent eviction, purchase
 * completion and rent sign rendering are delegated to RentTickHandler. The resale-tax, rent-extend
 * and rent-leave handlers call JsonExportHelper.export after changing data. The two sign modes,
 * inspecting and removing, are handed to the ChatInputHandler singleton and are not carried out
 * here.
 */
package com.jalmeno.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.jalmeno.JalmeNoMod;
import com.jalmeno.currency.LightmansBankHelper;
import com.jalmeno.data.JalmeNoSavedData;
import com.jalmeno.events.ChatInputHandler;
import com.jalmeno.events.RentTickHandler;
import com.jalmeno.util.CoinCalculator;
import com.jalmeno.util.JsonExportHelper;
import io.github.lightman314.lightmanscurrency.api.money.bank.IBankAccount;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * JalmeNoMod – Vollstaendige Commands.
 *
 * ADMIN-BEFEHLE (OP Level 2):
 *   /jalmeno reset <region>           - Shops + Schilder einer Region loeschen
 *   /jalmeno list                     - Alle Shops + Status anzeigen
 *   /jalmeno info <region>            - KOMPLETTE Info inkl. allem
 *   /jalmeno history <region>         - Kaufhistorie fuer Region
 *   /jalmeno setmax <region> <preis>  - Max KAUF-Preis setzen
 *   /jalmeno removemax <region>       - Max KAUF-Preis entfernen
 *   /jalmeno listmax                  - Alle Max-KAUF-Preise anzeigen
 *   /jalmeno stats                    - Gesamtstatistik
 *   /jalmeno resell list              - Anfragen auflisten
 *   /jalmeno resell approve <id>      - Weiterverkauf genehmigen
 *   /jalmeno resell deny <id>         - Weiterverkauf ablehnen
 *   /jalmeno rent list                - Alle Miet-Schilder anzeigen
 *   /jalmeno rent cancel <region>     - Mietvertrag zwangsweise kuendigen
 *   /jalmeno rent info <region>       - Miet-Info fuer eine Region
 *   /jalmeno renthistory <region>     - Miet-Historie fuer eine Region
 *   /jalmeno setresell <prozent>      - Weiterverkauf-Steuer setzen
 *   /jalmeno search <kontoname>       - Nach Kontoname suchen
 *   /jalmeno schild                   - Schild zuruecksetzen (verkauft/vermietet)
 *   /jalmeno entfernen                - Schild eines Gebiets entfernen
 *
 * SPIELER-BEFEHLE:
 *   /jalmeno mystatus                 - Eigene Shops, Anfragen, Kaeufe
 *   /jalmeno market                   - Alle aktiven Angebote sortiert
 *   /jalmeno rent extend <region>     - Miete verlaengern
 *   /jalmeno rent leave <region>      - Mietvertrag selbst kuendigen
 */
public class ResetRegionCommand {

    /**
     * Account name written as the owner of every shop that an approved resale request re-lists, so
     * those offers show up under this name in list, market, search and the stats top-account
     * count.
     */
    private static final String STAAT_NAME = "Staat";
    public static final int RESELL_TAX_PERCENT = 10;

    /**
     * Predicate passed to each admin node's requires(...): permission level 2 is the vanilla
     * operator level for cheat-type commands, and sources below it neither see the guarded nodes
     * in suggestions nor can run them.
     */
    private static boolean isAdmin(CommandSourceStack source) {
        return source.hasPermission(2);
    }

    /**
     * Builds the tree with two register calls on the same "jalmeno" literal; Brigadier merges a
     * new literal into an existing child of the same name, so both calls fill one root node, and
     * the two "rent" literals merge too, putting extend and leave (open to everyone) beside list,
     * cancel and info (each guarded by isAdmin). greedyString arguments swallow the rest of the
     * input, spaces included, so region names may contain spaces. setmax uses string() for the
     * region so a price can follow, which means a region name with spaces must be quoted there.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // ================================================================
        // SPIELER-BEFEHLE (kein OP noetig)
        // ================================================================
        dispatcher.register(
                Commands.literal("jalmeno")
                        .then(Commands.literal("mystatus")
                                .executes(this::executeMyStatus))
                        .then(Commands.literal("market")
                                .executes(this::executeMarket))
                        .then(Commands.literal("rent")
                                .then(Commands.literal("extend")
                                        .then(Commands.argument("region",
                                                        StringArgumentType.greedyString())
                                                .executes(this::executeRentExtend)))
                                .then(Commands.literal("leave")
                                        .then(Commands.argument("region",
                                                        StringArgumentType.greedyString())
                                                .executes(this::executeRentLeave))))
        );

        // ================================================================
        // ADMIN-BEFEHLE (OP Level 2)
        // ================================================================
        dispatcher.register(
                Commands.literal("jalmeno")

                        // /jalmeno reset <region>
                        .then(Commands.literal("reset")
                                .requires(ResetRegionCommand::isAdmin)
                                .then(Commands.argument("region", StringArgumentType.greedyString())
                                        .executes(this::executeReset)))

                        // /jalmeno list
                        .then(Commands.literal("list")
                                .requires(ResetRegionCommand::isAdmin)
                                .executes(this::executeList))

                        // /jalmeno info <region>  (KOMPLETT)
                        .then(Commands.literal("info")
                                .requires(ResetRegionCommand::isAdmin)
                                .then(Commands.argument("region", StringArgumentType.greedyString())
                                        .executes(this::executeInfo)))

                        // /jalmeno history <region>
                        .then(Commands.literal("history")
                                .requires(ResetRegionCommand::isAdmin)
                                .then(Commands.argument("region", StringArgumentType.greedyString())
                                        .executes(this::executeHistory)))

                        // /jalmeno setmax <region> <preis>
                        .then(Commands.literal("setmax")
                                .requires(ResetRegionCommand::isAdmin)
                                .then(Commands.argument("region", StringArgumentType.string())
                                        .then(Commands.argument("preis", StringArgumentType.greedyString())
                                                .executes(this::executeSetMax))))

                        // /jalmeno removemax <region>
                        .then(Commands.literal("removemax")
                                .requires(ResetRegionCommand::isAdmin)
                                .then(Commands.argument("region", StringArgumentType.greedyString())
                                        .executes(this::executeRemoveMax)))

                        // /jalmeno listmax
                        .then(Commands.literal("listmax")
                                .requires(ResetRegionCommand::isAdmin)
                                .executes(this::executeListMax))

                        // /jalmeno stats
                        .then(Commands.literal("stats")
                                .requires(ResetRegionCommand::isAdmin)
                                .executes(this::executeStats))

                        // /jalmeno rent list
                        // /jalmeno rent cancel <region>
                        // /jalmeno rent info <region>
                        .then(Commands.literal("rent")
                                .then(Commands.literal("list")
                                        .requires(ResetRegionCommand::isAdmin)
                                        .executes(this::executeRentList))
                                .then(Commands.literal("cancel")
                                        .requires(ResetRegionCommand::isAdmin)
                                        .then(Commands.argument("region", StringArgumentType.greedyString())
                                                .executes(this::executeRentCancel)))
                                .then(Commands.literal("info")
                                        .requires(ResetRegionCommand::isAdmin)
                                        .then(Commands.argument("region", StringArgumentType.greedyString())
                                                .executes(this::executeRentInfo)))
                        )

                        // /jalmeno renthistory <region>
                        .then(Commands.literal("renthistory")
                                .requires(ResetRegionCommand::isAdmin)
                                .then(Commands.argument("region", StringArgumentType.greedyString())
                                        .executes(this::executeRentHistory)))

                        // /jalmeno resell list
                        // /jalmeno resell approve <id>
                        // /jalmeno resell deny <id>
                        .then(Commands.literal("resell")
                                .requires(ResetRegionCommand::isAdmin)
                                .then(Commands.literal("list")
                                        .executes(this::executeResellList))
                                .then(Commands.literal("approve")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .executes(this::executeResellApprove)))
                                .then(Commands.literal("deny")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .executes(this::executeResellDeny)))
                        )

                        // /jalmeno search <kontoname> - Nach Kontoname suchen
                        .then(Commands.literal("search")
                                .requires(ResetRegionCommand::isAdmin)
                                .then(Commands.argument("kontoname", StringArgumentType.greedyString())
                                        .executes(this::executeSearch)))

                        // /jalmeno setresell <prozent> - Weiterverkauf-Steuer setzen
                        .then(Commands.literal("setresell")
                                .requires(ResetRegionCommand::isAdmin)
                                .then(Commands.argument("prozent", IntegerArgumentType.integer(0, 100))
                                        .executes(this::executeSetResell)))

                        // /jalmeno schild - Schild betrachten und ggf. zuruecksetzen
                        .then(Commands.literal("schild")
                                .requires(ResetRegionCommand::isAdmin)
                                .executes(this::executeSchild))

                        // /jalmeno entfernen - Schild eines Gebiets entfernen
                        .then(Commands.literal("entfernen")
                                .requires(ResetRegionCommand::isAdmin)
                                .executes(this::executeEntfernen))
        );
    }

    // ================================================================
    // ADMIN: RESET
    // ================================================================

    private int executeReset(CommandContext<CommandSourceStack> ctx) {
        // Removes every shop record stored for the region, blanking each one's sign on the way,
        // then drops the region's pending resale requests; the result is the number of shop
        // records removed. Example: three matching shops where one sign throws while being updated
        // yields "3 Shop(s) entfernt" plus a separate note that 1 sign could not be reset.
        CommandSourceStack source = ctx.getSource();
        String regionName = StringArgumentType.getString(ctx, "region");
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        List<JalmeNoSavedData.ShopEntry> toReset = shopData.findAllShopsByRegion(regionName);

        // An unknown region fails with result 0 before anything is touched, so the resale request
        // cleanup further down also does not run in that case.
        if (toReset.isEmpty()) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Keine Shops fuer Region '" + regionName + "' gefunden."));
            return 0;
        }

        int count = 0;
        int failedCount = 0;
        for (JalmeNoSavedData.ShopEntry shop : toReset) {
            BlockPos pos = shop.pos();
            // Only a SignBlockEntity at the stored position is blanked; if the block there is gone
            // or replaced, the record is still removed below, so the shop disappears from the data
            // either way.
            if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
                try {
                    // The second argument of updateText selects the front side, so only the front
                    // four lines are cleared and any text on the back stays as it was.
                    sign.updateText(text -> text
                            .setMessage(0, Component.literal(""))
                            .setMessage(1, Component.literal(""))
                            .setMessage(2, Component.literal(""))
                            .setMessage(3, Component.literal("")), true);
                    // setChanged marks the block entity for saving; sendBlockUpdated with flag 3
                    // (neighbour update plus client sync) pushes the new text to players who have
                    // the chunk loaded, otherwise they would keep seeing the old lines.
                    sign.setChanged();
                    level.sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), 3);
                } catch (Exception e) {
                    // A failing sign is logged and counted but does not stop the loop; the same
                    // shop's record is still removed right after.
                    JalmeNoMod.LOGGER.warn("[JalmeNo] Schild bei " + pos + " nicht zuruecksetzbar: " + e.getMessage());
                    failedCount++;
                }
            }
            // Runs for each matched shop whether or not its sign step succeeded, so count equals
            // the number of records matched, not the number of signs blanked.
            shopData.removeShop(pos);
            count++;
        }

        // Auch Resell-Anfragen fuer diese Region entfernen
        List<JalmeNoSavedData.ResellRequest> allRequests = shopData.getAllResellRequests();
        // Requests are matched with equalsIgnoreCase, so resetting "Hafen" also deletes requests
        // stored under "hafen" or "HAFEN".
        for (JalmeNoSavedData.ResellRequest req : allRequests) {
            if (req.regionName().equalsIgnoreCase(regionName)) {
                shopData.removeResellRequest(req.id());
            }
        }

        // sendSuccess takes a Supplier, and a lambda may only capture effectively final locals;
        // count and failedCount were reassigned inside the loop, so these final copies are what
        // the lambdas capture.
        final int removedCount = count;
        final int skippedCount = failedCount;
        final String executor = source.getTextName();

        // Passing true broadcasts the message to other operators and writes it to the server log,
        // while the skipped-sign notice below passes false and reaches only the executor.
        source.sendSuccess(() -> Component.literal(
                "[JalmeNo] Region '" + regionName + "' zurueckgesetzt! " +
                        removedCount + " Shop(s) entfernt."), true);
        if (skippedCount > 0) {
            source.sendSuccess(() -> Component.literal(
                    "[JalmeNo] " + skippedCount + " Schild(er) konnten nicht zurueckgesetzt werden."), false);
        }

        JalmeNoMod.LOGGER.info("[JalmeNo] Region '" + regionName +
                "' von " + executor + " zurueckgesetzt. " + removedCount + " Shops entfernt.");
        return removedCount;
    }

    // ================================================================
    // ADMIN: LIST
    // ================================================================

    private int executeList(CommandContext<CommandSourceStack> ctx) {
        // Prints one chat line for each stored shop, sold or not, showing region, owner account,
        // the raw copper price with a "C" suffix, the status and the sign position as "x,y,z".
        // Returns the shop count, and 0 with an info message when the store is empty.
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        List<JalmeNoSavedData.ShopEntry> allShops = shopData.getAllShops();

        if (allShops.isEmpty()) {
            source.sendSuccess(() -> Component.literal("[JalmeNo] Keine Shops vorhanden."), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal(
                "[JalmeNo] Alle Shops (" + allShops.size() + "):"), false);
        for (JalmeNoSavedData.ShopEntry shop : allShops) {
            // A sold shop shows the buyer's name in its status; an unsold one is shown as AKTIV.
            String status = shop.sold() ? "[VERKAUFT an " + shop.buyerName() + "]" : "[AKTIV]";
            String posStr = shop.pos().getX() + "," + shop.pos().getY() + "," + shop.pos().getZ();
            source.sendSuccess(() -> Component.literal(
                    "  Region: " + shop.regionName() +
                            " | Konto: " + shop.ownerAccountName() +
                            " | Preis: " + shop.priceCopper() + "C" +
                            " | " + status +
                            " | Pos: " + posStr), false);
        }

        return allShops.size();
    }

    // ================================================================
    // ADMIN: RESELL LIST / APPROVE / DENY
    // ================================================================

    private int executeResellList(CommandContext<CommandSourceStack> ctx) {
        // Lists pending resale requests as numbered blocks with id, region, seller, the payout the
        // seller would receive and the price the re-listed shop would get, followed by clickable
        // approve and deny buttons. Returns the number of requests, or 0 with a grey notice when
        // none are pending.
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        List<JalmeNoSavedData.ResellRequest> requests = shopData.getAllResellRequests();

        if (requests.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "Keine offenen Weiterverkauf-Anfragen.").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        source.sendSuccess(() -> Component.literal("  Verkauf ")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                .append(Component.literal("– Weiterverkauf-Anfragen ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("(" + requests.size() + ")").withStyle(ChatFormatting.DARK_GRAY)), false);
        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);

        // The running number is only for display; the buttons carry req.id(), so the order of the
        // list never changes which request a click acts on.
        int index = 1;
        for (JalmeNoSavedData.ResellRequest req : requests) {
            CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(req.requestedPrice());
            // Same formula as approve uses, with integer arithmetic: multiply first, then divide,
            // truncating. Example: a requested 1234 C at a 10% tax gives 1234 × 110 = 135740,
            // divided by 100 is 1357 C, the remaining 0.4 being dropped.
            long newShopPrice = req.requestedPrice() * (100 + shopData.getResellTaxPercent()) / 100;
            CoinCalculator.CoinBreakdown newBd = CoinCalculator.calculate(newShopPrice);

            // idx is a fresh final copy for this iteration's lambda; index itself keeps counting
            // and could not be captured.
            final int idx = index++;
            source.sendSuccess(() -> Component.literal("#" + idx + " ").withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal("| ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal("ID: ").withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(req.id()).withStyle(ChatFormatting.AQUA)), false);

            source.sendSuccess(() -> Component.literal("   | ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal("Gebiet:     ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(req.regionName()).withStyle(ChatFormatting.GREEN)), false);

            source.sendSuccess(() -> Component.literal("   | ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal("Verkäufer:  ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(req.sellerName()).withStyle(ChatFormatting.WHITE)), false);

            source.sendSuccess(() -> Component.literal("   | ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal("Auszahlung: ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(bd.toReadableString()).withStyle(ChatFormatting.GREEN)), false);

            source.sendSuccess(() -> Component.literal("   | ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal("Neuer Preis ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal("(+" + shopData.getResellTaxPercent() + "%) ").withStyle(ChatFormatting.RED))
                    .append(Component.literal(newBd.toReadableString()).withStyle(ChatFormatting.YELLOW)), false);

            // RUN_COMMAND makes the client send the command text as the player who clicks, so the
            // isAdmin requirement on the resell node is checked for that player and not for
            // whoever opened the list; the hover shows the exact command.
            MutableComponent approveBtn = Component.literal("  ✔ Genehmigen  ")
                    .withStyle(style -> style
                    .withColor(ChatFormatting.GREEN)
                    .withBold(true)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/jalmeno resell approve " + req.id()))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.literal("/jalmeno resell approve " + req.id()).withStyle(ChatFormatting.GREEN))));

            MutableComponent denyBtn = Component.literal("  ✘ Ablehnen  ")
                    .withStyle(style -> style
                    .withColor(ChatFormatting.RED)
                    .withBold(true)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/jalmeno resell deny " + req.id()))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.literal("/jalmeno resell deny " + req.id()).withStyle(ChatFormatting.RED))));

            MutableComponent btnLine = Component.literal("   | ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(approveBtn)
                    .append(denyBtn);
            // btnLine is built once, outside the Supplier, which simply hands back that already
            // finished component.
            source.sendSuccess(() -> btnLine, false);
            source.sendSuccess(() -> Component.literal("   --------------------------------")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
        }

        return requests.size();
    }

    private int executeResellApprove(CommandContext<CommandSourceStack> ctx) {
        // Approves a resale: pays the seller the requested amount, re-lists the region at that
        // amount plus the current resale percentage under the STAAT_NAME account, rewrites the
        // sign, deletes the request and informs the seller. Returns 1 on success and 0 when the id
        // is unknown or the payout fails.
        CommandSourceStack source = ctx.getSource();
        String id = StringArgumentType.getString(ctx, "id");
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        JalmeNoSavedData.ResellRequest req = shopData.getResellRequest(id);
        if (req == null) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Keine Anfrage mit ID '" + id + "' gefunden."));
            return 0;
        }

        BlockPos pos = req.signPos();

        // ============================================================
        // REIHENFOLGE: Erst Geld bewegen, DANN Schild + Daten updaten.
        // ============================================================

        // Schritt 1: Verkaeufer bekommt Auszahlung direkt aufs Spielerkonto
        boolean payoutSuccess = LightmansBankHelper.depositToPlayer(req.sellerUUID(), req.requestedPrice());
        // Nothing has been changed yet when the deposit fails, and the request stays stored, so
        // the same approve command can be repeated later.
        if (!payoutSuccess) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Auszahlung an " + req.sellerName() + " fehlgeschlagen! Kein Bankkonto?"));
            return 0;
        }

        // Schritt 2: Schild auf neuen Preis mit Staat-Konto setzen
        long newShopPrice = req.requestedPrice() * (100 + shopData.getResellTaxPercent()) / 100;
        // The new entry is unsold, owned by STAAT_NAME and has both buyer fields null, so it
        // appears as an active offer in list, market and search.
        JalmeNoSavedData.ShopEntry newShop = new JalmeNoSavedData.ShopEntry(
                pos, STAAT_NAME, req.regionName(), newShopPrice, false, null, null);
        shopData.addShop(newShop);

        // When no sign stands at the request's position, the shop record is still added but no
        // text is written anywhere.
        if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
            CoinCalculator.CoinBreakdown breakdown = CoinCalculator.calculate(newShopPrice);
            String[] coinLines = breakdown.toSignLines();
            // Sign lines are kept to 15 characters; for example "Marktplatz-Nord-7" (17
            // characters) becomes "Marktplatz-Nord". Only the sign text is cut; the stored shop
            // keeps the full region name.
            String regionNameForSign = req.regionName().length() > 15
                    ? req.regionName().substring(0, 15)
                    : req.regionName();

            sign.updateText(text -> text
                    .setMessage(0, Component.literal("[Verkauf]").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                    .setMessage(1, Component.literal(regionNameForSign).withStyle(ChatFormatting.AQUA))
                    .setMessage(2, Component.literal(coinLines[0]).withStyle(ChatFormatting.YELLOW))
                    .setMessage(3, Component.literal(">> Kaufen <<").withStyle(ChatFormatting.GREEN)), true);
            sign.setChanged();
            level.sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), 3);
        }

        // Schritt 3: Anfrage loeschen
        shopData.removeResellRequest(id);

        // Schritt 4: Verkaeufer benachrichtigen
        ServerPlayer seller = level.getServer().getPlayerList().getPlayer(req.sellerUUID());
        CoinCalculator.CoinBreakdown payoutBd = CoinCalculator.calculate(req.requestedPrice());
        CoinCalculator.CoinBreakdown newPriceBd = CoinCalculator.calculate(newShopPrice);

        String approvedMsg = "§a[JalmeNo] Deine Weiterverkauf-Anfrage wurde genehmigt!";
        String payoutMsg = "§a  Region: §e" + req.regionName() + " §a| Ausgezahlt: §e" + payoutBd.toReadableString();
        if (seller != null) {
            seller.sendSystemMessage(Component.literal(approvedMsg));
            seller.sendSystemMessage(Component.literal(payoutMsg));
        } else {
            shopData.addNotification(req.sellerUUID(), approvedMsg);
            shopData.addNotification(req.sellerUUID(), payoutMsg);
        }

        // The executor's confirmation is broadcast to operators (true), and the log line below
        // records payout and new price in raw copper.
        source.sendSuccess(() -> Component.literal(
                "[JalmeNo] Anfrage " + id + " genehmigt! " +
                        req.sellerName() + " erhält " + payoutBd.toReadableString() + ". " +
                        "Neuer Shop-Preis: " + newPriceBd.toReadableString() + " (Konto: Staat)"), true);

        JalmeNoMod.LOGGER.info("[JalmeNo] Resell #" + id + " genehmigt von " + source.getTextName() +
                ". Auszahlung: " + req.requestedPrice() + "C an " + req.sellerName() +
                ". Neuer Preis: " + newShopPrice + "C, Konto: Staat");
        return 1;
    }

    private int executeResellDeny(CommandContext<CommandSourceStack> ctx) {
        // Rejects a resale request without moving any money: the sign is rewritten to a "[
        // VERKAUFT ]" header with three empty lines, the request is deleted and the seller is told
        // directly or through a stored notification. Returns 1, or 0 when the id is unknown.
        CommandSourceStack source = ctx.getSource();
        String id = StringArgumentType.getString(ctx, "id");
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        JalmeNoSavedData.ResellRequest req = shopData.getResellRequest(id);
        if (req == null) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Keine Anfrage mit ID '" + id + "' gefunden."));
            return 0;
        }

        BlockPos pos = req.signPos();

        // Schild zurueck auf VERKAUFT setzen
        if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
            // Unlike approve, no shop record is added here; only the sign text and the request
            // list change.
            sign.updateText(text -> text
                    .setMessage(0, Component.literal("[ VERKAUFT ]").withStyle(ChatFormatting.RED, ChatFormatting.BOLD))
                    .setMessage(1, Component.literal(""))
                    .setMessage(2, Component.literal(""))
                    .setMessage(3, Component.literal("")), true);
            sign.setChanged();
            level.sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), 3);
        }

        shopData.removeResellRequest(id);

        // Same online/offline split as approve: an online seller gets the message now, an offline
        // one finds it queued under their UUID.
        ServerPlayer seller = level.getServer().getPlayerList().getPlayer(req.sellerUUID());
        String deniedMsg = "§c[JalmeNo] Deine Weiterverkauf-Anfrage für §e" + req.regionName() + "§c wurde abgelehnt.";
        if (seller != null) {
            seller.sendSystemMessage(Component.literal(deniedMsg));
        } else {
            shopData.addNotification(req.sellerUUID(), deniedMsg);
        }

        source.sendSuccess(() -> Component.literal(
                "[JalmeNo] Anfrage " + id + " abgelehnt. Schild zurück auf VERKAUFT gesetzt."), true);

        JalmeNoMod.LOGGER.info("[JalmeNo] Resell #" + id + " abgelehnt von " + source.getTextName());
        return 1;
    }

    // ================================================================
    // ADMIN: INFO (KOMPLETT)
    // ================================================================

    private int executeInfo(CommandContext<CommandSourceStack> ctx) {
        // Shows, for one region, each stored shop with position, account, coin price and status,
        // then its pending resale requests. It fails only when both lists are empty; the result is
        // the shop count, so a region that has only requests reports 0 while still printing them.
        CommandSourceStack source = ctx.getSource();
        String regionName = StringArgumentType.getString(ctx, "region");
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        List<JalmeNoSavedData.ShopEntry> shops = shopData.findAllShopsByRegion(regionName);
        // Requests are filtered with equalsIgnoreCase, the same matching rule reset uses when
        // deleting them.
        List<JalmeNoSavedData.ResellRequest> requests = shopData.getAllResellRequests()
                .stream().filter(r -> r.regionName().equalsIgnoreCase(regionName)).toList();

        if (shops.isEmpty() && requests.isEmpty()) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Keine Daten fuer Region '" + regionName + "' gefunden."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal(
                "=== [JalmeNo] Info: " + regionName + " ==="), false);

        for (JalmeNoSavedData.ShopEntry shop : shops) {
            String status = shop.sold() ? "VERKAUFT an " + shop.buyerName() : "AKTIV";
            CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(shop.priceCopper());
            String posStr = shop.pos().getX() + "," + shop.pos().getY() + "," + shop.pos().getZ();
            source.sendSuccess(() -> Component.literal(
                    "  Schild: " + posStr +
                            " | Konto: " + shop.ownerAccountName() +
                            " | Preis: " + bd.toReadableString() +
                            " | Status: " + status), false);
        }

        if (!requests.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "  Offene Anfragen: " + requests.size()), false);
            for (JalmeNoSavedData.ResellRequest req : requests) {
                CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(req.requestedPrice());
                source.sendSuccess(() -> Component.literal(
                        "    Anfrage #" + req.id() + " von " + req.sellerName() +
                                " | Betrag: " + bd.toReadableString()), false);
            }
        }

        return shops.size();
    }

    // ================================================================
    // ADMIN: HISTORY
    // ================================================================

    private int executeHistory(CommandContext<CommandSourceStack> ctx) {
        // Prints the region's purchase history newest first, at most ten entries, then how many
        // older ones were left out; the result is the full history size.
        CommandSourceStack source = ctx.getSource();
        String regionName = StringArgumentType.getString(ctx, "region");
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        List<JalmeNoSavedData.HistoryEntry> history = shopData.getHistoryByRegion(regionName);

        if (history.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "[JalmeNo] Keine Kaufhistorie fuer Region '" + regionName + "'."), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal(
                "=== [JalmeNo] Kaufhistorie: " + regionName + " (" + history.size() + " Eintraege) ==="), false);

        // Example: 25 entries give start = 15, so the loop walks i = 24 down to 15, ten lines with
        // the newest first, and the footer below reports 15 further entries.
        int start = Math.max(0, history.size() - 10);
        for (int i = history.size() - 1; i >= start; i--) {
            JalmeNoSavedData.HistoryEntry h = history.get(i);
            CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(h.priceCopper());
            source.sendSuccess(() -> Component.literal(
                    "  " + h.buyerName() + " kaufte von Konto " + h.sellerAccountName() +
                            " fuer " + bd.toReadableString() + " (Tick " + h.gameTick() + ")"), false);
        }
        // With exactly ten entries or fewer nothing is hidden, so no footer is sent.
        if (history.size() > 10) {
            final int total = history.size();
            source.sendSuccess(() -> Component.literal(
                    "  ... und " + (total - 10) + " weitere Eintraege."), false);
        }

        return history.size();
    }

    // ================================================================
    // SPIELER: MYSTATUS
    // ================================================================

    private int executeMyStatus(CommandContext<CommandSourceStack> ctx) {
        // Player-only overview of the caller's own unsold offers, purchased regions and pending
        // resale requests; it always returns 1 once a player is found, even when all three groups
        // are empty.
        CommandSourceStack source = ctx.getSource();

        ServerPlayer player;
        try {
            // getPlayerOrException throws when the source is not a player, as with the console or
            // a command block; the catch turns that into a plain failure message and result 0.
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal("[JalmeNo] Nur für Spieler verfügbar."));
            return 0;
        }

        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        // Requests are matched on the seller UUID, not the name, so renamed players still see
        // their own.
        List<JalmeNoSavedData.ResellRequest> myRequests = shopData.getAllResellRequests()
                .stream()
                .filter(r -> r.sellerUUID().equals(player.getUUID()))
                .toList();

        // Eigene Angebote: unverkaufte Shops, deren Konto das Bankkonto des Spielers ist
        IBankAccount ownAccount = LightmansBankHelper.getBankAccount(player.getUUID());
        List<JalmeNoSavedData.ShopEntry> myShops = shopData.getAllShops()
                .stream()
                .filter(s -> !s.sold() && ownAccount != null
                        && ownAccount == LightmansBankHelper.getBankAccountByName(s.ownerAccountName()))
                .toList();

        // Purchases are sold shops whose buyer UUID equals the player's; a null buyer UUID is
        // tested first so equals is never called on null.
        List<JalmeNoSavedData.ShopEntry> myPurchases = shopData.getAllShops()
                .stream()
                .filter(s -> s.sold() && s.buyerUUID() != null && s.buyerUUID().equals(player.getUUID()))
                .toList();

        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        source.sendSuccess(() -> Component.literal("  Mein Status ")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)
                .append(Component.literal("– JalmeNo").withStyle(ChatFormatting.GRAY)), false);
        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);

        if (!myShops.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "Aktive Verkaufsangebote: " + myShops.size()).withStyle(ChatFormatting.YELLOW), false);
            for (JalmeNoSavedData.ShopEntry s : myShops) {
                CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(s.priceCopper());
                source.sendSuccess(() -> Component.literal("  • ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(s.regionName()).withStyle(ChatFormatting.GREEN))
                        .append(Component.literal(" – ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.literal(bd.toReadableString()).withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal(" (Konto: " + s.ownerAccountName() + ")").withStyle(ChatFormatting.DARK_GRAY)), false);
            }
        }

        if (!myPurchases.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "Gekaufte Gebiete: " + myPurchases.size()).withStyle(ChatFormatting.GREEN), false);
            for (JalmeNoSavedData.ShopEntry s : myPurchases) {
                CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(s.priceCopper());
                source.sendSuccess(() -> Component.literal("  • ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(s.regionName()).withStyle(ChatFormatting.AQUA))
                        .append(Component.literal(" (Konto: " + s.ownerAccountName() +
                                " | " + bd.toReadableString() + ")").withStyle(ChatFormatting.DARK_GRAY)), false);
            }
        }

        if (!myRequests.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "Offene Weiterverkauf-Anfragen: " + myRequests.size()).withStyle(ChatFormatting.GOLD), false);
            for (JalmeNoSavedData.ResellRequest req : myRequests) {
                CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(req.requestedPrice());
                source.sendSuccess(() -> Component.literal("  • ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(req.regionName()).withStyle(ChatFormatting.AQUA))
                        .append(Component.literal(" – ID: ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.literal(req.id()).withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal(" | " + bd.toReadableString()).withStyle(ChatFormatting.GREEN))
                        .append(Component.literal(" (ausstehend)").withStyle(ChatFormatting.GRAY)), false);
            }
        }

        // The grey notice appears only when all three groups are empty; otherwise just the
        // non-empty groups are printed.
        if (myShops.isEmpty() && myPurchases.isEmpty() && myRequests.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "Keine aktiven Shops oder Anfragen.").withStyle(ChatFormatting.GRAY), false);
        }

        return 1;
    }

    // ================================================================
    // ADMIN: SETMAX / REMOVEMAX / LISTMAX  (Max Kaufpreis pro Region)
    // ================================================================

    private int executeSetMax(CommandContext<CommandSourceStack> ctx) {
        // Sets a per-region purchase price cap from a price string, overwriting any earlier value
        // for that region; returns 1, or 0 on an invalid price.
        CommandSourceStack source = ctx.getSource();
        String regionName = StringArgumentType.getString(ctx, "region");
        String preisStr = StringArgumentType.getString(ctx, "preis");
        long maxCopper = CoinCalculator.parsePrice(preisStr);

        // Any parse result of zero or less is rejected with the accepted formats, so this command
        // cannot store a cap of 0.
        if (maxCopper <= 0) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Ungültiger Preis! Erlaubte Formate: ")
                    .withStyle(ChatFormatting.RED)
                    .append(Component.literal(
                    "500, 5G, 2E, 1D, 3N, 1D 5G 3I").withStyle(ChatFormatting.YELLOW)));
            return 0;
        }

        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);
        // The region is stored exactly as typed; how lookups compare region names is up to
        // JalmeNoSavedData.
        shopData.setMaxPrice(regionName, maxCopper);

        CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(maxCopper);
        // The confirmation shows the cap both in coins and in raw copper, and is broadcast to
        // operators.
        source.sendSuccess(() -> Component.literal(
                "[JalmeNo] Maximaler Preis für ")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(regionName).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" gesetzt auf ").withStyle(ChatFormatting.GREEN))
                .append(Component.literal(bd.toReadableString()).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" (" + maxCopper + "C)").withStyle(ChatFormatting.DARK_GRAY)), true);

        JalmeNoMod.LOGGER.info("[JalmeNo] MaxPreis für '" + regionName + "' gesetzt auf " +
                maxCopper + "C von " + source.getTextName());
        return 1;
    }

    private int executeRemoveMax(CommandContext<CommandSourceStack> ctx) {
        // Clears a region's cap. A negative value from getMaxPrice is taken to mean no cap is set
        // and fails with 0; otherwise the cap is written as 0 through setMaxPrice.
        CommandSourceStack source = ctx.getSource();
        String regionName = StringArgumentType.getString(ctx, "region");

        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);
        long existing = shopData.getMaxPrice(regionName);

        if (existing < 0) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Kein maximaler Preis für '" + regionName + "' gesetzt."));
            return 0;
        }

        shopData.setMaxPrice(regionName, 0);
        source.sendSuccess(() -> Component.literal(
                "[JalmeNo] Maximaler Preis für ")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(regionName).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" entfernt.").withStyle(ChatFormatting.GREEN)), true);

        JalmeNoMod.LOGGER.info("[JalmeNo] MaxPreis für '" + regionName + "' entfernt von " + source.getTextName());
        return 1;
    }

    private int executeListMax(CommandContext<CommandSourceStack> ctx) {
        // Prints every configured cap as coins plus raw copper; entries appear in the map's own
        // iteration order, and the result is the number of entries.
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        Map<String, Long> maxPrices = shopData.getAllMaxPrices();

        if (maxPrices.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "[JalmeNo] Keine maximalen Preise konfiguriert.").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal("=== Maximale Preise (")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(String.valueOf(maxPrices.size())).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(") ===").withStyle(ChatFormatting.GOLD)), false);

        for (Map.Entry<String, Long> entry : maxPrices.entrySet()) {
            CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(entry.getValue());
            source.sendSuccess(() -> Component.literal("  • ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(entry.getKey()).withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(": ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(bd.toReadableString()).withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" (" + entry.getValue() + "C)").withStyle(ChatFormatting.DARK_GRAY)), false);
        }

        return maxPrices.size();
    }

    // ================================================================
    // ADMIN: STATS
    // ================================================================

    private int executeStats(CommandContext<CommandSourceStack> ctx) {
        // Global figures computed on each call from the current shop list, the full purchase
        // history and the open resale requests; nothing is cached, and the result is always 1.
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        List<JalmeNoSavedData.ShopEntry> allShops = shopData.getAllShops();
        List<JalmeNoSavedData.HistoryEntry> allHistory = shopData.getAllHistory();
        List<JalmeNoSavedData.ResellRequest> openRequests = shopData.getAllResellRequests();

        long totalShops = allShops.size();
        // Every shop is either unsold or sold, so activeShops plus soldShops always equals
        // totalShops.
        long activeShops = allShops.stream().filter(s -> !s.sold()).count();
        long soldShops = allShops.stream().filter(JalmeNoSavedData.ShopEntry::sold).count();
        // Revenue is the sum of recorded purchase prices, not of current shop prices, so re-listed
        // or reset shops do not alter it.
        long totalRevenue = allHistory.stream().mapToLong(JalmeNoSavedData.HistoryEntry::priceCopper).sum();
        long totalSales = allHistory.size();

        // merge starts a name at 1 and adds 1 for each further entry. Example: buyers A, B, A give
        // A = 2 and B = 1, shown as "A (2x)".
        Map<String, Long> buyerCounts = new HashMap<>();
        for (JalmeNoSavedData.HistoryEntry h : allHistory) {
            buyerCounts.merge(h.buyerName(), 1L, Long::sum);
        }
        // With no history the stream is empty and "–" is shown; on a tie the winner depends on
        // HashMap iteration order, because max keeps the first of equal values it meets.
        String topBuyer = buyerCounts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(e -> e.getKey() + " (" + e.getValue() + "x)")
                .orElse("–");

        // Same counting as above, keyed by the seller account name; shown under the label
        // Top-Konto.
        Map<String, Long> sellerCounts = new HashMap<>();
        for (JalmeNoSavedData.HistoryEntry h : allHistory) {
            sellerCounts.merge(h.sellerAccountName(), 1L, Long::sum);
        }
        String topSeller = sellerCounts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(e -> e.getKey() + " (" + e.getValue() + "x)")
                .orElse("–");

        CoinCalculator.CoinBreakdown revBd = CoinCalculator.calculate(totalRevenue);

        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        source.sendSuccess(() -> Component.literal("  JalmeNo ")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .append(Component.literal("– Statistiken").withStyle(ChatFormatting.GRAY)), false);
        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        source.sendSuccess(() -> Component.literal("  Shops gesamt:    ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(totalShops)).withStyle(ChatFormatting.WHITE)), false);
        source.sendSuccess(() -> Component.literal("  Aktive Shops:    ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(activeShops)).withStyle(ChatFormatting.GREEN)), false);
        source.sendSuccess(() -> Component.literal("  Verkaufte Shops: ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(soldShops)).withStyle(ChatFormatting.YELLOW)), false);
        // The open-request count turns red as soon as at least one is pending, green at zero.
        source.sendSuccess(() -> Component.literal("  Offene Anfragen: ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(openRequests.size()))
                        .withStyle(openRequests.isEmpty() ? ChatFormatting.GREEN : ChatFormatting.RED)), false);
        source.sendSuccess(() -> Component.literal("  --------------------------------")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        source.sendSuccess(() -> Component.literal("  Käufe gesamt:    ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(totalSales)).withStyle(ChatFormatting.WHITE)), false);
        source.sendSuccess(() -> Component.literal("  Gesamtumsatz:    ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(revBd.toReadableString()).withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" (" + totalRevenue + "C)").withStyle(ChatFormatting.DARK_GRAY)), false);
        source.sendSuccess(() -> Component.literal("  --------------------------------")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        source.sendSuccess(() -> Component.literal("  Top-Käufer:      ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(topBuyer).withStyle(ChatFormatting.AQUA)), false);
        source.sendSuccess(() -> Component.literal("  Top-Konto:       ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(topSeller).withStyle(ChatFormatting.AQUA)), false);
        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);

        return 1;
    }

    // ================================================================
    // ADMIN: RENT LIST
    // ================================================================

    private int executeRentList(CommandContext<CommandSourceStack> ctx) {
        // Prints every rent sign with region, price per interval using the interval's short name,
        // owner account, and either the renter's name or FREI; returns the entry count.
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        List<JalmeNoSavedData.RentEntry> allRents = shopData.getAllRentEntries();

        if (allRents.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "[JalmeNo] Keine Miet-Schilder vorhanden.").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        source.sendSuccess(() -> Component.literal("  Miet-Verträge ")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .append(Component.literal("(" + allRents.size() + ")").withStyle(ChatFormatting.DARK_GRAY)), false);
        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);

        for (JalmeNoSavedData.RentEntry rent : allRents) {
            CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(rent.pricePerInterval());
            String posStr = rent.signPos().getX() + "," + rent.signPos().getY() + "," + rent.signPos().getZ();
            source.sendSuccess(() -> Component.literal("  • ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(rent.regionName()).withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(bd.toReadableString() + "/" + rent.interval().shortName)
                            .withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" | Konto: ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(rent.ownerAccountName()).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" | " + (rent.isRented() ? "VERMIETET an " + rent.renterName() : "FREI"))
                            .withStyle(rent.isRented() ? ChatFormatting.GREEN : ChatFormatting.GRAY)), false);
        }

        return allRents.size();
    }

    // ================================================================
    // ADMIN: RENT CANCEL
    // ================================================================

    private int executeRentCancel(CommandContext<CommandSourceStack> ctx) {
        // Force-ends a current rental for a region; fails with 0 when the region has no rent sign
        // or is not rented.
        CommandSourceStack source = ctx.getSource();
        String regionName = StringArgumentType.getString(ctx, "region");
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        JalmeNoSavedData.RentEntry rent = shopData.findRentByRegion(regionName);
        if (rent == null) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Kein Miet-Schild für Region '" + regionName + "' gefunden."));
            return 0;
        }

        if (!rent.isRented()) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Region '" + regionName + "' ist nicht vermietet."));
            return 0;
        }

        // Zwangskündigung des aktuellen Mieters
        long now = System.currentTimeMillis();
        // The eviction is done in RentTickHandler.evictRenter, given the level, the data, the
        // entry, the reason text "CANCELLED" and this time; this method itself touches no money,
        // data or sign.
        RentTickHandler.evictRenter(level, shopData, rent, "CANCELLED", now);

        // The renter name comes from the entry read before the eviction call.
        source.sendSuccess(() -> Component.literal(
                "[JalmeNo] Mietvertrag für ")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(regionName).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" gekündigt. Mieter: ").withStyle(ChatFormatting.GREEN))
                .append(Component.literal(rent.renterName()).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" | Kaution zurückgezahlt.").withStyle(ChatFormatting.GREEN)), true);

        JalmeNoMod.LOGGER.info("[JalmeNo] Mietvertrag für '" + regionName + "' von OP " + source.getTextName() + " gekündigt. Mieter: " + rent.renterName());
        return 1;
    }

    // ================================================================
    // ADMIN: RENT INFO
    // ================================================================

    private int executeRentInfo(CommandContext<CommandSourceStack> ctx) {
        // Prints the rent details for a region: account, price per interval using the interval's
        // display name, deposit, position and rental status; returns 1, or 0 when no rent sign
        // exists.
        CommandSourceStack source = ctx.getSource();
        String regionName = StringArgumentType.getString(ctx, "region");
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        JalmeNoSavedData.RentEntry rent = shopData.findRentByRegion(regionName);
        if (rent == null) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Kein Miet-Schild für Region '" + regionName + "' gefunden."));
            return 0;
        }

        CoinCalculator.CoinBreakdown priceBd = CoinCalculator.calculate(rent.pricePerInterval());
        String posStr = rent.signPos().getX() + "," + rent.signPos().getY() + "," + rent.signPos().getZ();

        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        source.sendSuccess(() -> Component.literal("  Miet-Info: ")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .append(Component.literal(regionName).withStyle(ChatFormatting.AQUA)), false);
        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        source.sendSuccess(() -> Component.literal("  Konto:      ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(rent.ownerAccountName()).withStyle(ChatFormatting.WHITE)), false);
        source.sendSuccess(() -> Component.literal("  Miete:      ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(priceBd.toReadableString() + "/" + rent.interval().displayName)
                        .withStyle(ChatFormatting.YELLOW)), false);
        // The deposit line is left out entirely when the deposit is zero.
        if (rent.depositCopper() > 0) {
            CoinCalculator.CoinBreakdown depBd = CoinCalculator.calculate(rent.depositCopper());
            source.sendSuccess(() -> Component.literal("  Kaution:    ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(depBd.toReadableString()).withStyle(ChatFormatting.YELLOW)), false);
        }
        source.sendSuccess(() -> Component.literal("  Schild-Pos: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(posStr).withStyle(ChatFormatting.DARK_GRAY)), false);

        if (rent.isRented()) {
            // Minutes until the next payment, integer-divided. Example: 5,400,000 ms left gives 90
            // minutes, shown green; under 60 it turns red, and an overdue payment (negative
            // remainder) is clamped to 0.
            long msLeft = rent.nextPaymentTime() - System.currentTimeMillis();
            final long minutesLeft = Math.max(0, msLeft / 60_000);
            source.sendSuccess(() -> Component.literal("  Status:     ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("VERMIETET").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)), false);
            source.sendSuccess(() -> Component.literal("  Mieter:     ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(rent.renterName()).withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.literal("  Nächste Zahlung: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("in " + minutesLeft + " Minuten")
                            .withStyle(minutesLeft < 60 ? ChatFormatting.RED : ChatFormatting.GREEN)), false);
        } else {
            source.sendSuccess(() -> Component.literal("  Status:     ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("FREI").withStyle(ChatFormatting.GRAY)), false);
        }

        return 1;
    }

    // ================================================================
    // ADMIN: RENT HISTORY
    // ================================================================

    private int executeRentHistory(CommandContext<CommandSourceStack> ctx) {
        // Prints the region's rent history newest first, at most ten entries, with the same
        // ten-entry window and footer as the purchase history; returns the full size.
        CommandSourceStack source = ctx.getSource();
        String regionName = StringArgumentType.getString(ctx, "region");
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        List<JalmeNoSavedData.RentHistoryEntry> history = shopData.getRentHistoryByRegion(regionName);

        if (history.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "[JalmeNo] Keine Miethistorie für Region '" + regionName + "'."), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        source.sendSuccess(() -> Component.literal("  Miethistorie: ")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .append(Component.literal(regionName + " (" + history.size() + ")").withStyle(ChatFormatting.AQUA)), false);
        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);

        int start = Math.max(0, history.size() - 10);
        for (int i = history.size() - 1; i >= start; i--) {
            JalmeNoSavedData.RentHistoryEntry h = history.get(i);
            CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(h.pricePerInterval());
            // The start and end fields are treated as milliseconds here; rent leave stores
            // startTime and the current wall-clock time in them. Example: 5,400,000 ms gives 90
            // Min, with partial minutes dropped by integer division.
            long durationMs = h.endTick() - h.startTick();
            long durationMinutes = durationMs / 60_000;

            source.sendSuccess(() -> Component.literal("  • ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(h.renterName()).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" mietete ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(bd.toReadableString() + "/" + h.interval().shortName)
                            .withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" | Dauer: " + durationMinutes + " Min")
                            .withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(" | Grund: ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(h.endReason())
                            .withStyle("PAYMENT_FAILED".equals(h.endReason()) ? ChatFormatting.RED : ChatFormatting.GRAY)), false);
        }
        if (history.size() > 10) {
            final int total = history.size();
            source.sendSuccess(() -> Component.literal(
                    "  ... und " + (total - 10) + " weitere Einträge.").withStyle(ChatFormatting.DARK_GRAY), false);
        }

        return history.size();
    }

    // ================================================================
    // SPIELER: MARKET (Marktplatz – alle aktiven Verkaufsangebote sortiert)
    // ================================================================

    private int executeMarket(CommandContext<CommandSourceStack> ctx) {
        // Open to all players: lists unsold shops ordered by price, cheapest first, ranked from
        // #1; returns the count or 0 with a grey notice when the market is empty.
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        // Sorting an ordered stream is stable, so shops with equal prices keep the order
        // getAllShops returned them in.
        List<JalmeNoSavedData.ShopEntry> activeShops = shopData.getAllShops().stream()
                .filter(s -> !s.sold())
                .sorted(Comparator.comparingLong(JalmeNoSavedData.ShopEntry::priceCopper))
                .toList();

        if (activeShops.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7[JalmeNo] Keine aktiven Angebote im Markt."), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        source.sendSuccess(() -> Component.literal("  Marktplatz ")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .append(Component.literal("– Aktive Angebote (" + activeShops.size() + ")")
                        .withStyle(ChatFormatting.GRAY)), false);
        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);

        int rank = 1;
        for (JalmeNoSavedData.ShopEntry shop : activeShops) {
            CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(shop.priceCopper());
            final int r = rank++;
            source.sendSuccess(() -> Component.literal("  #" + r + " ").withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(shop.regionName()).withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(" – ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(bd.toReadableString()).withStyle(ChatFormatting.GREEN))
                    .append(Component.literal(" (Konto: " + shop.ownerAccountName() + ")").withStyle(ChatFormatting.DARK_GRAY)), false);
        }

        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);

        return activeShops.size();
    }

    // ================================================================
    // ADMIN: SEARCH (Suche nach Kontoname)
    // ================================================================

    private int executeSearch(CommandContext<CommandSourceStack> ctx) {
        // Finds shops and rent signs whose owner account equals the given name ignoring case; it
        // is an exact match, so "staat" finds "Staat" but "Sta" finds nothing. Entries without an
        // owner name are skipped. Returns the combined number of hits.
        CommandSourceStack source = ctx.getSource();
        String kontoname = StringArgumentType.getString(ctx, "kontoname");
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        // Alle Shops + Miet-Schilder nach Kontoname durchsuchen
        List<JalmeNoSavedData.ShopEntry> matchingShops = shopData.getAllShops().stream()
                .filter(s -> s.ownerAccountName() != null && s.ownerAccountName().equalsIgnoreCase(kontoname))
                .toList();

        List<JalmeNoSavedData.RentEntry> matchingRents = shopData.getAllRentEntries().stream()
                .filter(r -> r.ownerAccountName() != null && r.ownerAccountName().equalsIgnoreCase(kontoname))
                .toList();

        if (matchingShops.isEmpty() && matchingRents.isEmpty()) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Keine Einträge für Konto '" + kontoname + "' gefunden."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        source.sendSuccess(() -> Component.literal("  Suche: ")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .append(Component.literal(kontoname).withStyle(ChatFormatting.AQUA)), false);
        source.sendSuccess(() -> Component.literal("================================")
                .withStyle(ChatFormatting.DARK_GRAY), false);

        if (!matchingShops.isEmpty()) {
            source.sendSuccess(() -> Component.literal("  Shops (" + matchingShops.size() + "):")
                    .withStyle(ChatFormatting.YELLOW), false);
            for (JalmeNoSavedData.ShopEntry s : matchingShops) {
                CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(s.priceCopper());
                String status = s.sold() ? "VERKAUFT an " + s.buyerName() : "AKTIV";
                source.sendSuccess(() -> Component.literal("    • ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(s.regionName()).withStyle(ChatFormatting.GREEN))
                        .append(Component.literal(" | " + bd.toReadableString()).withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal(" | " + status).withStyle(s.sold() ? ChatFormatting.RED : ChatFormatting.GREEN)), false);
            }
        }

        if (!matchingRents.isEmpty()) {
            source.sendSuccess(() -> Component.literal("  Miet-Schilder (" + matchingRents.size() + "):")
                    .withStyle(ChatFormatting.YELLOW), false);
            for (JalmeNoSavedData.RentEntry r : matchingRents) {
                CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(r.pricePerInterval());
                String status = r.isRented() ? "VERMIETET an " + r.renterName() : "FREI";
                source.sendSuccess(() -> Component.literal("    • ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(r.regionName()).withStyle(ChatFormatting.AQUA))
                        .append(Component.literal(" | " + bd.toReadableString() + "/" + r.interval().shortName)
                                .withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal(" | " + status)
                                .withStyle(r.isRented() ? ChatFormatting.GREEN : ChatFormatting.GRAY)), false);
            }
        }

        return matchingShops.size() + matchingRents.size();
    }

    // ================================================================
    // ADMIN: SETRESELL (Weiterverkauf-Steuer dynamisch setzen)
    // ================================================================

    private int executeSetResell(CommandContext<CommandSourceStack> ctx) {
        // Stores a new resale percentage and exports the data straight away. The argument type
        // limits the value to 0 to 100, so Brigadier rejects anything else before this runs. Only
        // later list previews and approvals use the new value; prices of existing shops are stored
        // values and stay as they are.
        CommandSourceStack source = ctx.getSource();
        int prozent = IntegerArgumentType.getInteger(ctx, "prozent");
        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        shopData.setResellTaxPercent(prozent);
        JsonExportHelper.export(shopData);

        source.sendSuccess(() -> Component.literal(
                "[JalmeNo] Weiterverkauf-Steuer gesetzt auf ")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(prozent + "%").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" (war: 10% hardcoded, jetzt dynamisch)").withStyle(ChatFormatting.DARK_GRAY)), true);

        JalmeNoMod.LOGGER.info("[JalmeNo] Weiterverkauf-Steuer auf {}% gesetzt von {}", prozent, source.getTextName());
        return 1;
    }

    // ================================================================
    // SPIELER: RENT EXTEND (Miete verlaengern – bezahlt eine Intervallperiode)
    // ================================================================

    private int executeRentExtend(CommandContext<CommandSourceStack> ctx) {
        // Lets the current renter pay one installment ahead of time, moving the due date one
        // interval further; for a rent-to-own contract the payment also counts toward the purchase
        // price.
        CommandSourceStack source = ctx.getSource();
        String regionName = StringArgumentType.getString(ctx, "region");

        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal("[JalmeNo] Nur für Spieler verfügbar."));
            return 0;
        }

        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        JalmeNoSavedData.RentEntry rent = shopData.findRentByRegion(regionName);
        if (rent == null) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Kein Miet-Schild für Region '" + regionName + "' gefunden."));
            return 0;
        }

        if (!rent.isRented()) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Region '" + regionName + "' ist nicht vermietet."));
            return 0;
        }

        // Compared by UUID, so only the player who holds the rental can extend it, even if another
        // player has the same display name.
        if (!rent.renterUUID().equals(player.getUUID())) {
            source.sendFailure(Component.literal(
                    "§c[JalmeNo] Du bist nicht der Mieter von '" + regionName + "'."));
            return 0;
        }

        // The amount due comes from the entry's nextInstallment(), used for the balance check, the
        // transfer, the rent-to-own progress and the message alike.
        long charge = rent.nextInstallment();

        // Pruefen ob Spieler genug Geld hat
        if (!LightmansBankHelper.hasEnoughMoney(player.getUUID(), charge)) {
            CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(charge);
            source.sendFailure(Component.literal(
                    "§c[JalmeNo] Nicht genug Geld! Benötigt: §e" + bd.toReadableString()));
            return 0;
        }

        // Zahlung vom Mieter zum Vermieter
        boolean success = LightmansBankHelper.transferMoneyToAccount(
                player.getUUID(), player.getName().getString(),
                rent.ownerAccountName(), charge);

        if (!success) {
            source.sendFailure(Component.literal(
                    "§c[JalmeNo] Zahlung fehlgeschlagen! Bitte versuche es erneut."));
            return 0;
        }

        // Naechste Zahlung verschieben
        long newNextPayment = rent.nextPaymentTime() + rent.interval().millis;

        // Mietkauf-Fortschritt aktualisieren
        JalmeNoSavedData.RentEntry updated;
        if (rent.isMietkauf()) {
            // Progress is capped at the total purchase price when that is positive. Example: 900
            // paid plus a 200 charge against a total of 1000 stores 1000, not 1100; a total of
            // zero or less means no cap.
            long rawNewPaid = rent.paidSoFar() + charge;
            long newPaid = rent.totalPurchasePrice() > 0
                    ? Math.min(rawNewPaid, rent.totalPurchasePrice())
                    : rawNewPaid;
            // Both branches also reset the warned flag, tying it to the new due time.
            updated = rent.withPaidSoFar(newPaid)
                          .withNextPayment(newNextPayment)
                          .withWarned(false);
        } else {
            updated = rent.withNextPayment(newNextPayment).withWarned(false);
        }

        // The updated entry is stored before the completion check, so completePurchasePublic
        // receives the entry with the final progress.
        shopData.updateRentEntry(updated);

        // Mietkauf abgeschlossen?
        if (updated.isMietkauf() && updated.isPurchaseComplete()) {
            RentTickHandler.completePurchasePublic(level, shopData, updated);
            JsonExportHelper.export(shopData);
            source.sendSuccess(() -> Component.literal(
                    "§6✓ [JalmeNo] Mietkauf abgeschlossen! §b" + regionName + "§a gehört dir jetzt!")
                    .withStyle(ChatFormatting.GREEN), false);
            return 1;
        }

        // Otherwise the sign is refreshed with false for the still-rented state and the data is
        // exported.
        RentTickHandler.updateRentSign(level, updated, false);
        JsonExportHelper.export(shopData);

        CoinCalculator.CoinBreakdown bd = CoinCalculator.calculate(charge);
        // Minutes until the new due time, integer-divided, computed after the transfer.
        long minutesLeft = (newNextPayment - System.currentTimeMillis()) / 60_000;
        source.sendSuccess(() -> Component.literal("§a[JalmeNo] Miete verlängert! ")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal("Region: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(regionName).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" | Bezahlt: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(bd.toReadableString()).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" | Nächste Zahlung in: " + minutesLeft + " Min")
                        .withStyle(ChatFormatting.GREEN)), false);

        JalmeNoMod.LOGGER.info("[JalmeNo] Miete verlängert: {} für Region '{}' (+{} ms)",
                player.getName().getString(), regionName, rent.interval().millis);
        return 1;
    }

    // ================================================================
    // ADMIN: ENTFERNEN (Schild eines Gebiets entfernen)
    // ================================================================

    private int executeEntfernen(CommandContext<CommandSourceStack> ctx) {
        // Player-only: only switches the caller into ChatInputHandler's sign-removal mode for this
        // level and returns 1 at once; no sign or data is changed by this method.
        CommandSourceStack source = ctx.getSource();

        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Nur für Spieler verfügbar."));
            return 0;
        }

        ServerLevel level = source.getLevel();

        ChatInputHandler.getInstance().startSignRemoveMode(player, level);
        return 1;
    }

    // ================================================================
    // ADMIN: SCHILD (Schild betrachten und ggf. zuruecksetzen)
    // ================================================================

    private int executeSchild(CommandContext<CommandSourceStack> ctx) {
        // Player-only: only starts ChatInputHandler's sign-click mode for this level and returns
        // 1; any reset happens later in that handler.
        CommandSourceStack source = ctx.getSource();

        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Nur für Spieler verfügbar."));
            return 0;
        }

        ServerLevel level = source.getLevel();

        ChatInputHandler.getInstance().startSignClickMode(player, level);
        return 1;
    }

    // ================================================================
    // SPIELER: RENT LEAVE (Vorzeitig aus Miete austreten)
    // ================================================================

    private int executeRentLeave(CommandContext<CommandSourceStack> ctx) {
        // Lets the current renter end a rental early: splits the deposit by the share of the
        // interval still unused, records the rental in history, frees the entry, refreshes the
        // sign and exports the data.
        CommandSourceStack source = ctx.getSource();
        String regionName = StringArgumentType.getString(ctx, "region");

        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal("[JalmeNo] Nur für Spieler verfügbar."));
            return 0;
        }

        ServerLevel level = source.getLevel();
        JalmeNoSavedData shopData = JalmeNoSavedData.get(level);

        JalmeNoSavedData.RentEntry rent = shopData.findRentByRegion(regionName);
        if (rent == null) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Kein Miet-Schild für Region '" + regionName + "' gefunden."));
            return 0;
        }

        if (!rent.isRented()) {
            source.sendFailure(Component.literal(
                    "[JalmeNo] Region '" + regionName + "' ist nicht vermietet."));
            return 0;
        }

        // Prüfen ob der Spieler tatsächlich der Mieter ist
        if (!rent.renterUUID().equals(player.getUUID())) {
            source.sendFailure(Component.literal(
                    "§c[JalmeNo] Du bist nicht der Mieter von '" + regionName + "'."));
            return 0;
        }

        // One timestamp is used for both the refund share and the history end time, so both
        // reflect the same moment.
        long nowMs = System.currentTimeMillis();

        // Anteilige Kaution zurückerstatten (verbleibende Zeit bis nächste Zahlung)
        long msLeft = Math.max(0, rent.nextPaymentTime() - nowMs);
        long intervalMs = rent.interval().millis;
        // The min keeps the refund at most the full deposit when more than one interval remains,
        // as after an extend: two intervals left would compute 2000 and is cut to 1000. The cast
        // truncates toward zero.
        long depositRefund = rent.depositCopper() > 0
                ? Math.min(rent.depositCopper(), (long)(rent.depositCopper() * ((double) msLeft / intervalMs)))
                : 0L;

        // Historie speichern
        shopData.addRentHistory(new JalmeNoSavedData.RentHistoryEntry(
                rent.regionName(), rent.renterUUID(), rent.renterName(),
                rent.ownerAccountName(), rent.pricePerInterval(), rent.interval(),
                rent.startTime(), nowMs, "SELF_LEAVE"));

        // Kaution zurückerstatten, Rest an den Vermieter
        if (depositRefund > 0) {
            LightmansBankHelper.depositToPlayer(rent.renterUUID(), depositRefund);
        }
        long depositForOwner = rent.depositCopper() - depositRefund;
        if (depositForOwner > 0) {
            LightmansBankHelper.depositToAccount(rent.ownerAccountName(), depositForOwner);
        }

        // Schild freigeben
        shopData.updateRentEntry(rent.withoutRenter());
        RentTickHandler.updateRentSign(level, rent, true);
        JsonExportHelper.export(shopData);

        // The refund breakdown is always computed, but it is shown only when something was
        // refunded.
        CoinCalculator.CoinBreakdown refundBd = CoinCalculator.calculate(depositRefund);
        final long minutesLeft = msLeft / 60_000;

        // Sent to the player directly rather than as command feedback, followed by a refund line
        // or a note that nothing was refunded.
        player.sendSystemMessage(Component.literal(
                "§e[JalmeNo] Du hast deinen Mietvertrag für §b" + regionName + "§e gekündigt."));
        if (depositRefund > 0) {
            player.sendSystemMessage(Component.literal(
                    "§7  Kaution anteilig zurück: §a" + refundBd.toReadableString() +
                    " §7(" + minutesLeft + " Min verbleibend)"));
        } else {
            player.sendSystemMessage(Component.literal(
                    "§7  Keine Kaution zurück (Intervall bereits abgelaufen)."));
        }

        JalmeNoMod.LOGGER.info("[JalmeNo] Selbstkündigung: {} verließ Region '{}'. Kaution zurück: {}C",
                player.getName().getString(), regionName, depositRefund);
        return 1;
    }
}
