// Stand-in for Lightman's Currency's MoneyStorage: the money an account holds.
package io.github.lightman314.lightmanscurrency.api.money.value;

import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;

public class MoneyStorage {
    private final long copper;

    public MoneyStorage(long copper) {
        this.copper = copper;
    }

    public boolean containsValue(MoneyValue value) {
        return value instanceof CoinValue coins && CoinValue.MAIN_CHAIN.equals(coins.getChain())
                && copper >= coins.getCoreValue();
    }
}
