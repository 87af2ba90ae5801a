// Stand-in for Lightman's Currency's MoneyValue: an amount of money.
package io.github.lightman314.lightmanscurrency.api.money.value;

public abstract class MoneyValue {
    public abstract boolean isEmpty();

    /** The amount in the chain's smallest unit (copper). */
    public abstract long getCoreValue();
}
