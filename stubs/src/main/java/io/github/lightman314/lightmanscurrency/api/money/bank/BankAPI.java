// Stand-in for Lightman's Currency's BankAPI: all bank accounts of the world.
package io.github.lightman314.lightmanscurrency.api.money.bank;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BankAPI {
    private static final BankAPI API = new BankAPI();

    private final List<BankAccount> accounts = new ArrayList<>();

    public static BankAPI getApi() {
        return API;
    }

    public List<IBankAccount> GetAllBankAccounts(boolean isClient) {
        return new ArrayList<>(accounts);
    }

    /** The personal account of a player, or null if the player has none. */
    public BankAccount getPlayerAccount(UUID player) {
        return accounts.stream().filter(a -> player.equals(a.getOwner())).findFirst().orElse(null);
    }

    /** The account of exactly this name, or null. */
    public BankAccount getAccount(String name) {
        return accounts.stream().filter(a -> a.getName().getString().equals(name)).findFirst().orElse(null);
    }

    public BankAccount createAccount(String name, UUID owner) {
        BankAccount account = new BankAccount(name, owner);
        accounts.add(account);
        return account;
    }

    public List<BankAccount> getAccounts() {
        return new ArrayList<>(accounts);
    }

    /** Replaces all accounts, as when a world is loaded. */
    public void setAccounts(List<BankAccount> loaded) {
        accounts.clear();
        accounts.addAll(loaded);
    }
}
