/*
 * Checks the order in which LightmansBankHelper prefers bank accounts found by name, and that a
 * player's transfer moves nothing when money or target is missing.
 */
package com.jalmeno;

import com.jalmeno.currency.LightmansBankHelper;

import io.github.lightman314.lightmanscurrency.api.money.bank.BankAPI;
import io.github.lightman314.lightmanscurrency.api.money.bank.BankAccount;
import io.github.lightman314.lightmanscurrency.api.money.bank.IBankAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Reihenfolge der Kontosuche nach Namen und Ueberweisungen zwischen Konten. */
class BankHelperTest {
    /**
     * Replaces the whole BankAPI account list with owner-less accounts in the order given, so each
     * search sees only these names; returns null when nothing matched.
     */
    static String find(String search, String... accountNames) {
        List<BankAccount> accounts = new ArrayList<>();
        for (String name : accountNames) accounts.add(new BankAccount(name, null));
        BankAPI.getApi().setAccounts(accounts);
        IBankAccount found = LightmansBankHelper.getBankAccountByName(search);
        return found == null ? null : found.getName().getString();
    }

    @Test
    void exactThenOwnerPartThenPrefixThenContains() {
        // Each case lists the weaker match first, so a search that kept its first hit would fail;
        // here the exact name beats the prefix "Stadtkasse".
        assertEquals("Stadt", find("stadt", "Stadtkasse", "Stadt"));
        assertEquals("Stadt", find("Stadt", "Stadt's Bank Account", "Stadt"));
        assertEquals("Bob's Bank Account", find("bob", "Bob's Bank Account (alt)", "Bobby's Bank Account", "Bob's Bank Account"));
        // Both names match "Bob" ignoring case; the expected result needs the one that also
        // matches in case to win, though it comes second.
        assertEquals("Bob's Bank Account", find("Bob", "BOB's Bank Account", "Bob's Bank Account"));
        assertEquals("Bob's Bank Account (alt)", find("bob", "Alice Bobs Laden", "Bob's Bank Account (alt)"));
        assertEquals("Hauptkasse Nord", find("kasse", "Staat", "Hauptkasse Nord"));
        assertNull(find("Bahn", "Staat"));
        assertNull(find("  ", "Staat"));
    }

    @Test
    void transferTakesNothingWithoutEnoughMoneyOrTarget() {
        UUID bob = UUID.randomUUID();
        BankAPI.getApi().setAccounts(new ArrayList<>());
        BankAccount bobs = BankAPI.getApi().createAccount("Bob's Bank Account", bob);
        BankAccount staat = BankAPI.getApi().createAccount("Staat", null);
        LightmansBankHelper.depositToPlayer(bob, 300);

        // 301 is one copper more than the 300 deposited; neither this call nor the one with an
        // unknown target may take money.
        assertFalse(LightmansBankHelper.transferMoneyToAccount(bob, "Bob", "Staat", 301));
        assertFalse(LightmansBankHelper.transferMoneyToAccount(bob, "Bob", "Niemand", 100));
        assertEquals(300, bobs.getBalance());
        // The target is matched ignoring case: 300 - 120 leaves 180 for Bob and 120 for Staat.
        LightmansBankHelper.transferMoneyToAccount(bob, "Bob", "staat", 120);
        assertEquals(180, bobs.getBalance());
        assertEquals(120, staat.getBalance());
    }
}
