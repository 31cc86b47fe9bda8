/*
 * Holds one owned purchase as returned by the billing service: its SKU, the raw purchase JSON and
 * its signature, plus the manager that created it.
 */
package jp.selvonia.daikanyama.billing;

final class PurchaseItem {
    final BillingManager owner;
    final String signature;
    final String sku;
    final String purchaseData;

    public PurchaseItem(BillingManager owner, String sku, String purchaseData, String signature) {
        this.owner = owner;
        this.sku = sku;
        this.purchaseData = purchaseData;
        this.signature = signature;
    }
}
