/*
 * Stand-in for the partytrack SDK's sale (obfuscated name j): product id, amount and currency.
 */
package it.partytrack.sdk.a;

public final class j {
    final String productId;
    final float amount;
    final String currency;

    public j(String productId, float amount, String currency) {
        this.productId = productId;
        this.amount = amount;
        this.currency = currency;
    }
}
