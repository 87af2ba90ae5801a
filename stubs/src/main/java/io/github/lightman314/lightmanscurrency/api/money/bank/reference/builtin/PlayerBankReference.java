// Stand-in for Lightman's Currency's PlayerBankReference: points at a player's personal account.
package io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin;

import io.github.lightman314.lightmanscurrency.api.money.bank.BankAPI;
import io.github.lightman314.lightmanscurrency.api.money.bank.IBankAccount;
import io.github.lightman314.lightmanscurrency.api.money.bank.reference.BankReference;

import java.util.UUID;

public class PlayerBankReference extends BankReference {
    private final UUID player;

    private PlayerBankReference(UUID player) {
        this.player = player;
    }

    public static BankReference of(UUID player) {
        return new PlayerBankReference(player);
    }

    @Override
    public IBankAccount get() {
        return BankAPI.getApi().getPlayerAccount(player);
    }
}
