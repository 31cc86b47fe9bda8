/*
 * Stand-in for the partytrack SDK's sale: product id, amount and currency.
 */
package it.partytrack.sdk;

public final class Payment {
    final String productId;
    final float amount;
    final String currency;

    public Payment(String productId, float amount, String currency) {
        this.productId = productId;
        this.amount = amount;
        this.currency = currency;
    }
}
