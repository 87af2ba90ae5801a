// Stand-in for Lightman's Currency's ChainData: a coin chain, known by its id.
package io.github.lightman314.lightmanscurrency.api.money.coins.data;

public class ChainData {
    public final String chain;

    public ChainData(String chain) {
        this.chain = chain;
    }
}
