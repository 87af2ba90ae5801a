// Stand-in for Lightman's Currency's IBankAccount: a named account holding money.
package io.github.lightman314.lightmanscurrency.api.money.bank;

import io.github.lightman314.lightmanscurrency.api.money.value.MoneyStorage;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;

import net.minecraft.network.chat.MutableComponent;

public interface IBankAccount {
    MutableComponent getName();

    MoneyStorage getMoneyStorage();

    /** Takes the value if the account holds it and returns what was taken (empty otherwise). */
    MoneyValue withdrawMoney(MoneyValue value);

    void depositMoney(MoneyValue value);

    void markDirty();
}
