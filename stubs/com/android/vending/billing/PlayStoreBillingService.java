/*
 * Stand-in for the Play Store's billing service, which a device binds through the intent
 * com.android.vending.billing.InAppBillingService.BIND. It answers unpaid: nothing is owned until
 * the host (a test or the launcher) calls pay(), which stands for the buyer's confirmation in the
 * Play Store's own purchase screen.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStoreBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> catalogue;
    /** Owned, unconsumed purchases by purchase token: the purchase data JSON. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private int orders;

    /** @param catalogue SKU to price text, such as "¥120" */
    public PlayStoreBillingService(Context context, Map<String, String> catalogue) {
        this.context = context;
        this.catalogue = catalogue;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                // Details carry only productId and price; the Play Store also gives type, title
                // and description.
                details.add(json("productId", sku, "price", catalogue.get(sku)).toString());
            }
        }
        Bundle reply = response(OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        // A SKU that is already owned and not yet consumed still gets a buy intent here; the Play
        // Store answers ITEM_ALREADY_OWNED (7).
        if (!catalogue.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle reply = response(OK);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen,
                PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    /**
     * The buyer pays for a SKU: the purchase is owned from now on, and the returned intent is
     * what the Play Store hands to onActivityResult.
     */
    public synchronized Intent pay(String sku, String developerPayload) {
        String token = UUID.randomUUID().toString();
        // The purchase data lacks the packageName, purchaseTime and purchaseState fields that the
        // Play Store includes.
        JSONObject data = json("orderId", "GPA." + (++orders), "productId", sku,
                "purchaseToken", token, "developerPayload", developerPayload);
        owned.put(token, data);
        return new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", data.toString())
                .putExtra("INAPP_DATA_SIGNATURE", sign(data.toString()));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        // The type and continuationToken arguments are ignored, and every owned purchase comes
        // back in one reply with no INAPP_CONTINUATION_TOKEN.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            skus.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add(sign(purchase.toString()));
        }
        Bundle reply = response(OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static JSONObject json(String... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /** A digest of the purchase data; the Play Store signs it with the developer's key. */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
