// Stand-in for Lightman's Currency's CoinValue: copper on a coin chain; unknown chains give nothing.
package io.github.lightman314.lightmanscurrency.api.money.value.builtin;

import io.github.lightman314.lightmanscurrency.api.money.coins.CoinAPI;
import io.github.lightman314.lightmanscurrency.api.money.coins.data.ChainData;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;

public class CoinValue extends MoneyValue {
    public static final String MAIN_CHAIN = "main";

    private final String chain;
    private final long copper;

    private CoinValue(String chain, long copper) {
        this.chain = chain;
        this.copper = copper;
    }

    public static CoinValue fromNumber(ChainData chain, long copper) {
        return fromNumber(chain.chain, copper);
    }

    public static CoinValue fromNumber(String chain, long copper) {
        boolean known = CoinAPI.getApi().ChainData(chain) != null;
        return new CoinValue(chain, known ? Math.max(0, copper) : 0);
    }

    public String getChain() {
        return chain;
    }

    @Override
    public long getCoreValue() {
        return copper;
    }

    @Override
    public boolean isEmpty() {
        return copper <= 0;
    }

    @Override
    public String toString() {
        return copper + "C (" + chain + ")";
    }
}
