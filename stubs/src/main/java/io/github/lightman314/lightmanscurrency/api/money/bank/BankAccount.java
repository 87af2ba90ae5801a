// Stand-in for Lightman's Currency's bank account: a name, an optional owner and a copper balance on chain "main".
package io.github.lightman314.lightmanscurrency.api.money.bank;

import io.github.lightman314.lightmanscurrency.api.money.value.MoneyStorage;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;
import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;

import java.io.Serializable;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class BankAccount implements IBankAccount, Serializable {
    private final String name;
    private final UUID owner;
    private long balance;

    public BankAccount(String name, UUID owner) {
        this.name = name;
        this.owner = owner;
    }

    public UUID getOwner() {
        return owner;
    }

    public long getBalance() {
        return balance;
    }

    @Override
    public MutableComponent getName() {
        return Component.literal(name);
    }

    @Override
    public MoneyStorage getMoneyStorage() {
        return new MoneyStorage(balance);
    }

    @Override
    public MoneyValue withdrawMoney(MoneyValue value) {
        if (!getMoneyStorage().containsValue(value)) return CoinValue.fromNumber(CoinValue.MAIN_CHAIN, 0);
        balance -= value.getCoreValue();
        return value;
    }

    @Override
    public void depositMoney(MoneyValue value) {
        // Only a CoinValue on chain main is added and anything else is dropped, where the mod's
        // account keeps money of any kind.
        if (value instanceof CoinValue coins && CoinValue.MAIN_CHAIN.equals(coins.getChain())) {
            balance += coins.getCoreValue();
        }
    }

    /** The stand-in server saves every account on stop. */
    @Override
    public void markDirty() {
    }
}
