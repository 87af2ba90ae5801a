/*
 * Wraps the Lightman's Currency bank and coin APIs in static helpers that work in copper amounts
 * and report failure as null or false instead of throwing. Personal accounts are looked up by
 * player UUID. Named accounts go through a four-stage name search that tries exact names, then
 * owner names, then prefixes, and finally substrings. Each money operation first turns the copper
 * amount into a MoneyValue through createCoinValue, which remembers the last working coin chain in
 * a static field. Where needed, it then checks the balance before it withdraws or deposits.
 */
package com.jalmeno.currency;

import com.jalmeno.JalmeNoMod;

import io.github.lightman314.lightmanscurrency.api.money.bank.BankAPI;
import io.github.lightman314.lightmanscurrency.api.money.bank.IBankAccount;
import io.github.lightman314.lightmanscurrency.api.money.bank.reference.BankReference;
import io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.PlayerBankReference;
import io.github.lightman314.lightmanscurrency.api.money.coins.CoinAPI;
import io.github.lightman314.lightmanscurrency.api.money.coins.data.ChainData;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;
import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public class LightmansBankHelper {

    /**
     * Ruft das Bankkonto eines Spielers ab (persönliches Konto, UUID-basiert).
     */
    public static IBankAccount getBankAccount(UUID playerUUID) {
        // Any exception from the currency mod during lookup is logged and turned into null, so
        // callers only have to handle null.
        try {
            BankReference ref = PlayerBankReference.of(playerUUID);
            if (ref == null) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] BankReference ist null für " + playerUUID);
                return null;
            }
            IBankAccount account = ref.get();
            // A missing account is logged but still returned as null, so callers must null-check.
            if (account == null) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] IBankAccount ist null für " + playerUUID);
            }
            return account;
        } catch (Exception e) {
            JalmeNoMod.LOGGER.error("[JalmeNo] Fehler beim Abrufen des Bankkontos für "
                    + playerUUID + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Sucht ein Bankkonto anhand des Namens.
     *
     * Matching-Reihenfolge:
     * 1. Exakter Kontoname (case-insensitive)
     * 2. Owner-Teil von "Owner's bank account" = Suchbegriff (case-insensitive, bester Score gewinnt)
     * 3. Kontoname startet mit "Suchbegriff's bank account" (bester Score gewinnt)
     * 4. Kontoname enthält "Suchbegriff" (Fallback)
     */
    public static IBankAccount getBankAccountByName(String accountName) {
        // Null or blank names return null without touching the bank API; the trimmed name is used
        // for matching, the untrimmed one only in log messages.
        if (accountName == null || accountName.isBlank()) return null;
        String searchName = accountName.trim();

        try {
            BankAPI api = BankAPI.getApi();
            if (api == null) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] BankAPI nicht verfügbar!");
                return null;
            }
            // The list is fetched once and scanned up to four times, one pass per stage. Each
            // stage returns as soon as it has a winner, so a later stage runs only when all
            // earlier ones found nothing.
            List<IBankAccount> allAccounts = api.GetAllBankAccounts(false);

            // ── 1. Exakter Kontoname (case-insensitiv) ────────────────────────
            for (IBankAccount account : allAccounts) {
                // Stage 1 returns the first account in list order that has any name variant equal
                // to the search, ignoring case, e.g. "alex's bank account" finds "Alex's bank
                // account".
                try {
                    String[] names = getNamesFromAccount(account);
                    for (String name : names) {
                        if (name == null) continue;
                        if (searchName.equalsIgnoreCase(name)) {
                            JalmeNoMod.LOGGER.info(
                                    "[JalmeNo] Exakter Treffer für '{}': '{}'", searchName, name);
                            return account;
                        }
                    }
                } catch (Exception ex) {
                    // If reading one account's names fails, that account is skipped and the rest
                    // of the stage still runs.
                    JalmeNoMod.LOGGER.warn("[JalmeNo] Fehler beim Lesen eines Kontos: {}",
                            ex.getMessage());
                }
            }

            // ── 2. Owner-Kernteil exakt trifft Suchbegriff ────────────────────
            IBankAccount bestAccount = null;
            // bestScore starts at -1 so the first hit is taken even when it scores 0.
            int bestScore = -1;
            String bestMatchedName = null;

            for (IBankAccount account : allAccounts) {
                try {
                    String[] names = getNamesFromAccount(account);
                    for (String name : names) {
                        if (name == null) continue;
                        String ownerPart = extractOwnerPart(name);
                        // The owner part must equal the search ignoring case, so both have the
                        // same length and the score counts the positions whose case also matches.
                        // Searching "Alex" scores 4 against "Alex's bank account" and 3 against
                        // "alex's bank account", so the first wins.
                        if (ownerPart != null && ownerPart.equalsIgnoreCase(searchName)) {
                            int score = caseSensitiveSimilarity(searchName, ownerPart);
                            JalmeNoMod.LOGGER.info(
                                    "[JalmeNo] Owner-Treffer für '{}': '{}' (Owner='{}', Score={})",
                                    searchName, name, ownerPart, score);
                            // Strict greater-than keeps the earliest account when two scores tie.
                            if (score > bestScore) {
                                bestScore = score;
                                bestAccount = account;
                                bestMatchedName = name;
                            }
                        }
                    }
                } catch (Exception ex) {
                    JalmeNoMod.LOGGER.warn("[JalmeNo] Fehler beim Lesen eines Kontos: {}",
                            ex.getMessage());
                }
            }

            if (bestAccount != null) {
                JalmeNoMod.LOGGER.info(
                        "[JalmeNo] Bester Owner-Treffer für '{}': '{}' (Score={})",
                        searchName, bestMatchedName, bestScore);
                return bestAccount;
            }

            // ── 3. Prefix: "SearchName's bank account" ────────────────────────
            bestAccount = null;
            // Best-tracking values are reset so stage 3 ranks only its own hits.
            bestScore = -1;
            bestMatchedName = null;

            for (IBankAccount account : allAccounts) {
                try {
                    String[] names = getNamesFromAccount(account);
                    for (String name : names) {
                        if (name == null) continue;
                        String nameLower   = name.toLowerCase();
                        String searchLower = searchName.toLowerCase();
                        // Accepts names that start with the search followed by "'s bank account"
                        // or "s bank account", ignoring case, so text after the suffix is allowed.
                        // Names that end right at the suffix with a matching owner were already
                        // taken in stage 2, so hits here usually carry extra text such as "Alex's
                        // bank account 2".
                        if (nameLower.startsWith(searchLower + "'s bank account")
                                || nameLower.startsWith(searchLower + "s bank account")) {
                            // Owner-Teil extrahieren (im echten Namen, nicht im lowercased!)
                            String ownerPart = extractOwnerPart(name);
                            // For such names extractOwnerPart returns null, so the score is taken
                            // against the full name and only its first search-length characters
                            // count, e.g. "Alex" against "Alex's bank account 2" scores 4.
                            String compareStr = ownerPart != null ? ownerPart : name;
                            int score = caseSensitiveSimilarity(searchName, compareStr);
                            JalmeNoMod.LOGGER.info(
                                    "[JalmeNo] Prefix-Treffer für '{}': '{}' (Score={})",
                                    searchName, name, score);
                            if (score > bestScore) {
                                bestScore = score;
                                bestAccount = account;
                                bestMatchedName = name;
                            }
                        }
                    }
                } catch (Exception ex) {
                    JalmeNoMod.LOGGER.warn("[JalmeNo] Fehler beim Lesen eines Kontos: {}",
                            ex.getMessage());
                }
            }

            if (bestAccount != null) {
                JalmeNoMod.LOGGER.info(
                        "[JalmeNo] Bester Prefix-Treffer für '{}': '{}' (Score={})",
                        searchName, bestMatchedName, bestScore);
                return bestAccount;
            }

            // ── 4. Fallback: Kontoname enthält Suchbegriff (case-insensitive) ─
            for (IBankAccount account : allAccounts) {
                try {
                    String[] names = getNamesFromAccount(account);
                    for (String name : names) {
                        if (name == null) continue;
                        // Stage 4 takes the first account in list order whose name contains the
                        // search, ignoring case, without any scoring, so a short term such as "Al"
                        // resolves to whichever containing account comes first.
                        if (name.toLowerCase().contains(searchName.toLowerCase())) {
                            JalmeNoMod.LOGGER.info(
                                    "[JalmeNo] Contains-Treffer für '{}': '{}'", searchName, name);
                            return account;
                        }
                    }
                } catch (Exception ex) {
                    JalmeNoMod.LOGGER.warn("[JalmeNo] Fehler beim Lesen eines Kontos: {}",
                            ex.getMessage());
                }
            }

            // Reached only when no stage matched.
            JalmeNoMod.LOGGER.warn("[JalmeNo] Kein Bankkonto mit Name '{}' gefunden.", accountName);
            return null;

        } catch (Exception e) {
            JalmeNoMod.LOGGER.error("[JalmeNo] Fehler bei getBankAccountByName('{}'): {}",
                    accountName, e.getMessage());
            return null;
        }
    }

    // ── Hilfsfunktionen ───────────────────────────────────────────────────

    /** Extrahiert den Owner-Teil aus "Owner's bank account" */
    private static String extractOwnerPart(String fullName) {
        // The apostrophe form must be checked first, because a name ending in "'s bank account"
        // also ends in "s bank account" and the second branch would leave the apostrophe on the
        // owner. Matching ignores case but the cut keeps the original case, e.g. "ALEX'S BANK
        // ACCOUNT" gives "ALEX" and "Jamess bank account" gives "James".
        if (fullName == null) return null;
        String lower = fullName.toLowerCase();
        if (lower.endsWith("'s bank account")) {
            return fullName.substring(0, fullName.length() - "'s bank account".length());
        }
        if (lower.endsWith("s bank account")) {
            return fullName.substring(0, fullName.length() - "s bank account".length());
        }
        return null;
    }

    /**
     * Case-sensitiver Ähnlichkeits-Score.
     * Zählt Zeichen, die an gleicher Position mit identischem Case übereinstimmen.
     * "Abc" vs "Abc" → 3 | "ABC" vs "Abc" → 1
     */
    private static int caseSensitiveSimilarity(String searchTerm, String candidate) {
        // Only positions up to the shorter length are compared, so extra characters in either
        // string add nothing; null on either side scores 0.
        if (searchTerm == null || candidate == null) return 0;
        int len = Math.min(searchTerm.length(), candidate.length());
        int score = 0;
        for (int i = 0; i < len; i++) {
            if (searchTerm.charAt(i) == candidate.charAt(i)) score++;
        }
        return score;
    }

    /**
     * Liest die Namens-Varianten aus einem Bankkonto aus
     * (Rohname und Name ohne Formatierungscodes).
     */
    private static String[] getNamesFromAccount(IBankAccount account) {
        // Collects the trimmed raw name and the name without formatting codes, if that differs.
        // The second block adds the plain string only when it is not already listed, so the array
        // holds no repeats. A failure in either block just leaves fewer names, and an empty array
        // is possible.
        List<String> names = new ArrayList<>();

        try {
            String raw = account.getName().getString();
            if (raw != null && !raw.isBlank()) {
                names.add(raw.trim());
                // Removes a section sign plus one colour or format code character, e.g. "§6Alex"
                // becomes "Alex", so formatted names still match a plain search.
                String clean = raw.replaceAll("§[0-9a-fk-orA-FK-OR]", "").trim();
                if (!clean.equals(raw.trim())) names.add(clean);
            }
        } catch (Exception ignored) {}

        try {
            Component comp = account.getName();
            String plain = comp.getString();
            if (plain != null && !plain.isBlank() && !names.contains(plain.trim())) {
                names.add(plain.trim());
            }
        } catch (Exception ignored) {}

        return names.toArray(new String[0]);
    }

    /**
     * Gibt alle verfügbaren Bankkonten-Namen ins Log aus.
     * Wird automatisch beim Serverstart aufgerufen.
     */
    public static void logAllAccountNames() {
        // Logs each account's variants from getNamesFromAccount, which are the strings the name
        // search compares against.
        try {
            BankAPI api = BankAPI.getApi();
            if (api == null) { JalmeNoMod.LOGGER.warn("[JalmeNo] BankAPI null beim Auflisten"); return; }
            List<IBankAccount> all = api.GetAllBankAccounts(false);
            JalmeNoMod.LOGGER.info("[JalmeNo] === Alle Bankkonten ({}) ===", all.size());
            for (IBankAccount acc : all) {
                try {
                    String[] names = getNamesFromAccount(acc);
                    JalmeNoMod.LOGGER.info("[JalmeNo]   Namen: {}", Arrays.toString(names));
                } catch (Exception e) {
                    JalmeNoMod.LOGGER.info("[JalmeNo]   Fehler: {}", e.getMessage());
                }
            }
        } catch (Exception e) {
            JalmeNoMod.LOGGER.error("[JalmeNo] logAllAccountNames Fehler: {}", e.getMessage());
        }
    }

    /**
     * Prüft, ob ein Bankkonto mit dem gegebenen Namen existiert.
     * Nutzt fuzzy matching (getBankAccountByName findet auch Varianten).
     */
    public static boolean accountExists(String accountName) {
        // Because the search falls through to substring matching, true only means some account
        // name contains the term, not that an account with exactly this name exists.
        return getBankAccountByName(accountName) != null;
    }

    /**
     * Prüft, ob ein Spieler genug Geld hat.
     */
    public static boolean hasEnoughMoney(UUID playerUUID, long amountCopper) {
        // false covers four cases: no account, no usable coin value, an exception, or a balance
        // below the amount; only the last means the player is short of money.
        try {
            IBankAccount account = getBankAccount(playerUUID);
            if (account == null) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] hasEnoughMoney: Kein Konto für " + playerUUID);
                return false;
            }
            MoneyValue price = createCoinValue(amountCopper);
            if (price == null || price.isEmpty()) {
                JalmeNoMod.LOGGER.error("[JalmeNo] hasEnoughMoney: Konnte MoneyValue nicht erstellen für " + amountCopper + " Copper");
                return false;
            }
            boolean hasEnough = account.getMoneyStorage().containsValue(price);
            JalmeNoMod.LOGGER.info("[JalmeNo] hasEnoughMoney für " + playerUUID
                    + ": benötigt=" + amountCopper + " Copper, hatGenug=" + hasEnough);
            return hasEnough;
        } catch (Exception e) {
            JalmeNoMod.LOGGER.error("[JalmeNo] Fehler beim Prüfen des Kontostands: " + e.getMessage());
            return false;
        }
    }

    /**
     * Überweist Geld vom persönlichen Konto eines Spielers direkt auf ein benanntes Konto.
     * Findet das Zielkonto per Fuzzy-Suche über alle Bankkonten.
     */
    public static boolean transferMoneyToAccount(
            UUID payerUUID,
            String payerName,
            String targetAccountName,
            long amountCopper) {
        try {
            // Both accounts are looked up before either is checked, so the name search and its
            // logging run even when the payer has no account.
            IBankAccount payerAccount = getBankAccount(payerUUID);
            IBankAccount targetAccount = getBankAccountByName(targetAccountName);

            if (payerAccount == null) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] Zahler hat kein Bankkonto: " + payerUUID);
                return false;
            }
            if (targetAccount == null) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] Zielkonto nicht gefunden: '" + targetAccountName + "'");
                return false;
            }

            MoneyValue price = createCoinValue(amountCopper);
            if (price == null || price.isEmpty()) {
                JalmeNoMod.LOGGER.error("[JalmeNo] Konnte MoneyValue nicht erstellen für " + amountCopper + " Copper");
                return false;
            }
            // The balance is checked before withdrawing, so a payer who is short is refused with
            // nothing taken.
            if (!payerAccount.getMoneyStorage().containsValue(price)) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] Zahler hat nicht genug Geld: " + payerUUID);
                return false;
            }

            // The value actually withdrawn, not the requested price, is what gets deposited, so
            // the target receives what left the payer.
            MoneyValue withdrawn = payerAccount.withdrawMoney(price);
            if (withdrawn == null || withdrawn.isEmpty()) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] Abheben fehlgeschlagen für " + payerUUID + " (withdrawn=" + withdrawn + ")");
                return false;
            }
            JalmeNoMod.LOGGER.info("[JalmeNo] Abgehoben: {} (Typ: {})", withdrawn, withdrawn.getClass().getSimpleName());
            targetAccount.depositMoney(withdrawn);
            JalmeNoMod.LOGGER.info("[JalmeNo] depositMoney aufgerufen auf Konto: {}", targetAccount.getName().getString());

            JalmeNoMod.LOGGER.info("[JalmeNo] Transaktion erfolgreich: " + amountCopper
                    + " Copper von " + (payerName != null ? payerName : payerUUID)
                    + " an Konto '" + targetAccountName + "'"
                    + " (gefunden als: '" + targetAccount.getName().getString() + "')");
            return true;
        } catch (Exception e) {
            JalmeNoMod.LOGGER.error("[JalmeNo] Fehler bei transferMoneyToAccount: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Überweist Geld von einem persönlichen Konto auf ein persönliches Konto.
     */
    @Deprecated
    public static boolean transferMoney(UUID buyerUUID, UUID ownerUUID, long amountCopper) {
        // Same flow as transferMoneyToAccount, but both sides are personal accounts looked up by
        // UUID, and both are marked dirty after the deposit.
        try {
            IBankAccount buyerAccount = getBankAccount(buyerUUID);
            IBankAccount ownerAccount = getBankAccount(ownerUUID);
            if (buyerAccount == null) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] Käufer hat kein Bankkonto: " + buyerUUID);
                return false;
            }
            if (ownerAccount == null) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] Eigentümer hat kein Bankkonto: " + ownerUUID);
                return false;
            }
            MoneyValue price = createCoinValue(amountCopper);
            if (price == null || price.isEmpty()) {
                JalmeNoMod.LOGGER.error("[JalmeNo] Konnte MoneyValue nicht erstellen für " + amountCopper + " Copper");
                return false;
            }
            if (!buyerAccount.getMoneyStorage().containsValue(price)) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] Käufer hat nicht genug Geld: " + buyerUUID);
                return false;
            }
            MoneyValue withdrawn = buyerAccount.withdrawMoney(price);
            if (withdrawn == null || withdrawn.isEmpty()) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] Abheben fehlgeschlagen für Käufer " + buyerUUID);
                return false;
            }
            ownerAccount.depositMoney(withdrawn);
            buyerAccount.markDirty();
            ownerAccount.markDirty();
            JalmeNoMod.LOGGER.info("[JalmeNo] Transaktion erfolgreich: " + amountCopper + " Copper von " + buyerUUID + " an " + ownerUUID);
            return true;
        } catch (Exception e) {
            JalmeNoMod.LOGGER.error("[JalmeNo] Fehler bei der Transaktion: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Zahlt Geld auf das Konto eines Spielers aus.
     */
    public static boolean depositToPlayer(UUID playerUUID, long amountCopper) {
        try {
            // No balance check is needed here; it fails only when there is no account, no usable
            // coin value, or an exception.
            IBankAccount account = getBankAccount(playerUUID);
            if (account == null) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] depositToPlayer: Kein Konto für " + playerUUID);
                return false;
            }
            MoneyValue value = createCoinValue(amountCopper);
            if (value == null || value.isEmpty()) {
                JalmeNoMod.LOGGER.error("[JalmeNo] depositToPlayer: Konnte MoneyValue nicht erstellen für " + amountCopper);
                return false;
            }
            account.depositMoney(value);
            JalmeNoMod.LOGGER.info("[JalmeNo] depositToPlayer: " + amountCopper + " Copper an " + playerUUID + " ausgezahlt.");
            return true;
        } catch (Exception e) {
            JalmeNoMod.LOGGER.error("[JalmeNo] Fehler bei depositToPlayer: " + e.getMessage());
            return false;
        }
    }

    /**
     * Zahlt Geld auf ein benanntes Konto aus.
     */
    public static boolean depositToAccount(String accountName, long amountCopper) {
        try {
            // The target is resolved by the fuzzy name search, so the money goes to whichever
            // account wins its stages, e.g. a substring match when nothing closer exists.
            IBankAccount account = getBankAccountByName(accountName);
            if (account == null) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] depositToAccount: Kein Konto mit Name '" + accountName + "'");
                return false;
            }
            MoneyValue value = createCoinValue(amountCopper);
            if (value == null || value.isEmpty()) {
                JalmeNoMod.LOGGER.error("[JalmeNo] depositToAccount: Konnte MoneyValue nicht erstellen für " + amountCopper);
                return false;
            }
            account.depositMoney(value);
            JalmeNoMod.LOGGER.info("[JalmeNo] depositToAccount: " + amountCopper + " Copper an Konto '" + accountName + "' eingezahlt.");
            return true;
        } catch (Exception e) {
            JalmeNoMod.LOGGER.error("[JalmeNo] Fehler bei depositToAccount: " + e.getMessage());
            return false;
        }
    }

    /**
     * Zieht Geld von einem Spielerkonto ab.
     */
    public static boolean withdrawFromPlayer(UUID playerUUID, long amountCopper) {
        try {
            IBankAccount account = getBankAccount(playerUUID);
            if (account == null) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] withdrawFromPlayer: Kein Konto für " + playerUUID);
                return false;
            }
            MoneyValue value = createCoinValue(amountCopper);
            if (value == null || value.isEmpty()) {
                JalmeNoMod.LOGGER.error("[JalmeNo] withdrawFromPlayer: Konnte MoneyValue nicht erstellen für " + amountCopper);
                return false;
            }
            // Same check-then-withdraw order as the transfer methods; the withdrawn money is not
            // deposited anywhere here, so what happens to it is up to the caller.
            if (!account.getMoneyStorage().containsValue(value)) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] withdrawFromPlayer: Nicht genug Geld für " + playerUUID);
                return false;
            }
            MoneyValue withdrawn = account.withdrawMoney(value);
            if (withdrawn == null || withdrawn.isEmpty()) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] withdrawFromPlayer: Abheben fehlgeschlagen für " + playerUUID);
                return false;
            }
            JalmeNoMod.LOGGER.info("[JalmeNo] withdrawFromPlayer: " + amountCopper + " Copper von " + playerUUID + " abgehoben.");
            return true;
        } catch (Exception e) {
            JalmeNoMod.LOGGER.error("[JalmeNo] Fehler bei withdrawFromPlayer: " + e.getMessage());
            return false;
        }
    }

    // ── CoinValue-Erstellung mit passender ChainData ───────────────────────
    
    private static String cachedChainId = null;
    
    /**
     * Tries sources in a fixed order and stops at the first non-empty value: the cached chain ID,
     * the "main" chain, each chain from AllChainData, then a list of string IDs. The winning ID
     * goes into the static cachedChainId, shared by all callers, so later calls skip the search.
     * An empty value counts as a failure at every step.
     */
    public static MoneyValue createCoinValue(long amountCopper) {
        try {
            CoinAPI api = CoinAPI.getApi();
            if (api == null) {
                JalmeNoMod.LOGGER.error("[JalmeNo] CoinAPI nicht verfügbar!");
                return null;
            }
            
            // Versuche zuerst gecachte ChainId
            if (cachedChainId != null) {
                try {
                    ChainData chain = api.ChainData(cachedChainId);
                    if (chain != null) {
                        MoneyValue value = CoinValue.fromNumber(chain, amountCopper);
                        if (value != null && !value.isEmpty()) {
                            return value;
                        }
                    }
                } catch (Exception ignored) {}
                // Any failure with the cached ID, including an empty value, clears the cache so
                // the search below runs and can store a new ID.
                cachedChainId = null;
            }
            
            // Versuch mit der Haupt-Chain-ID als String
            String mainChainId = "main";
            ChainData mainChain = api.ChainData(mainChainId);
            if (mainChain != null) {
                MoneyValue value = CoinValue.fromNumber(mainChain, amountCopper);
                if (value != null && !value.isEmpty()) {
                    cachedChainId = mainChainId;
                    JalmeNoMod.LOGGER.info("[JalmeNo] CoinValue erstellt via MAIN_CHAIN '{}'", mainChainId);
                    return value;
                }
            }
            
            // Suche über alle verfügbaren Chains
            for (ChainData chain : api.AllChainData()) {
                MoneyValue value = CoinValue.fromNumber(chain, amountCopper);
                if (value != null && !value.isEmpty()) {
                    // chain.chain is stored so the next call can fetch this chain again by ID
                    // through api.ChainData.
                    cachedChainId = chain.chain;
                    JalmeNoMod.LOGGER.info("[JalmeNo] CoinValue erstellt via Chain '{}'", chain.chain);
                    return value;
                }
            }
            
            // Fallback: Versuche mit verschiedenen String-IDs
            for (String chainId : new String[]{"lightmanscurrency:main", 
                                                "lightmanscurrency:coin_copper", 
                                                "main", 
                                                "lightmanscurrency"}) {
                // This last pass uses the String overload of fromNumber, with each ID in its own
                // try so one throwing does not stop the rest.
                try {
                    MoneyValue value = CoinValue.fromNumber(chainId, amountCopper);
                    if (value != null && !value.isEmpty()) {
                        cachedChainId = chainId;
                        JalmeNoMod.LOGGER.info("[JalmeNo] CoinValue erstellt via String-ID '{}'", chainId);
                        return value;
                    }
                } catch (Exception ignored) {}
            }
            
            // Every caller in this class treats null as failure, logs it and returns false.
            JalmeNoMod.LOGGER.error("[JalmeNo] Konnte keinen gültigen CoinValue für {} Copper erstellen!", amountCopper);
            return null;
            
        } catch (Exception e) {
            JalmeNoMod.LOGGER.error("[JalmeNo] Konnte CoinValue nicht erstellen: {}", e.getMessage());
            return null;
        }
    }
}
