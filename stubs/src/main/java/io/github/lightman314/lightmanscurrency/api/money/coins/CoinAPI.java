// Stand-in for Lightman's Currency's CoinAPI: the stand-in knows the one chain "main".
package io.github.lightman314.lightmanscurrency.api.money.coins;

import io.github.lightman314.lightmanscurrency.api.money.coins.data.ChainData;
import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;

import java.util.List;

public class CoinAPI {
    private static final CoinAPI API = new CoinAPI();
    private static final ChainData MAIN = new ChainData(CoinValue.MAIN_CHAIN);

    public static CoinAPI getApi() {
        return API;
    }

    /** The chain of this id, or null if there is none. */
    public ChainData ChainData(String chain) {
        return MAIN.chain.equals(chain) ? MAIN : null;
    }

    public List<ChainData> AllChainData() {
        return List.of(MAIN);
    }
}
