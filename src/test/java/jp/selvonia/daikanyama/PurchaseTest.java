/*
 * Tests the purchase flow from end to end against the fake store and GameServer. A purchase is
 * made in the store, and its result is delivered to MainActivity as activity result 1001. The
 * tests then check that the order reached the server, that the store no longer lists the purchase
 * as owned, which page the WebView loaded, and the payment report. Tests that pay before start()
 * exercise the restore of unconsumed purchases at launch.
 */
package jp.selvonia.daikanyama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import it.partytrack.sdk.ReportThread;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/** The purchase result, the restore of unconsumed purchases and their token chains. */
public class PurchaseTest extends AppHost {

    private String orderId(Intent result) throws Exception {
        // The orderId is read from the purchase-data JSON that the store puts in the result
        // intent.
        return new JSONObject(result.getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
    }

    private void deliver(int resultCode, Intent data) {
        // Uses request code 1001, the code checked on the buy request in PageClientTest. Idling
        // lets the server replies be handled.
        shadowOf(activity).callOnActivityResult(1001, resultCode, data);
        idle();
    }

    private String finishPage() {
        // Built at call time, so after a token change it expects the new token.
        return baseUrl() + "/api/googleplay/purchase/finish?itemId=gem_100&access_token=" + token();
    }

    private String errorPage(String orderId) {
        // The orderId comes first when present: errorPage("GPA.77") gives
        // ".../purchase/error?orderId=GPA.77&access_token=" plus the token, while errorPage(null)
        // gives ".../purchase/error?access_token=" plus the token.
        return baseUrl() + "/api/googleplay/purchase/error?" + (orderId == null ? "" : "orderId=" + orderId + "&")
                + "access_token=" + token();
    }

    private boolean nothingOwned() throws Exception {
        // Asks the store for owned in-app items with API version 3; an empty list means every
        // purchase was consumed.
        return store.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
    }

    @Test
    public void paidPurchaseIsReportedSentConsumedAndFinished() throws Exception {
        start();
        Intent paid = store.pay("gem_100", "p1");
        // Clearing the report queue leaves only this purchase's event to read.
        ReportThread.events.clear();
        deliver(Activity.RESULT_OK, paid);
        assertTrue(server.orders.contains(orderId(paid)));
        assertTrue(nothingOwned());
        assertEquals(finishPage(), loadedUrl());
        // Waits up to five seconds for the event, which must end with the payment event, the item,
        // and gem_100's price and currency.
        assertTrue(ReportThread.events.poll(5, TimeUnit.SECONDS)
                .endsWith("&event=payment&item=gem_100&price=120.0&currency=JPY"));

        // The same purchase delivered again is refused as a repeated order, and the error page
        // carries its orderId.
        deliver(Activity.RESULT_OK, paid);
        assertEquals("a repeated order is refused", errorPage(orderId(paid)), loadedUrl());
    }

    @Test
    public void expiredTokenIsRefreshedOrLoggedInAgainAndThePurchaseSentAgain() throws Exception {
        start();
        // The first pass lets the refresh succeed; the second refuses it, forcing a new login. In
        // both passes the order must be sent again and accepted.
        for (boolean refreshRefused : new boolean[] {false, true}) {
            String old = token();
            server.expireTokens(refreshRefused);
            Intent paid = store.pay("gem_100", "p");
            deliver(Activity.RESULT_OK, paid);
            assertNotEquals(old, token());
            assertTrue(server.orders.contains(orderId(paid)));
            assertEquals(finishPage(), loadedUrl());
        }
        // Both purchases were consumed once both passes were done.
        assertTrue(nothingOwned());
    }

    @Test
    public void cancelledPurchaseLoadsThePurchaseErrorPage() {
        start();
        deliver(Activity.RESULT_CANCELED,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.77\"}"));
        assertEquals(errorPage("GPA.77"), loadedUrl());
        // A cancel with only a response code gives the error page without an orderId.
        deliver(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(errorPage(null), loadedUrl());
    }

    @Test
    public void unconsumedPurchasesAreSentInTurnAndTheChainEndsOnTheLaunchPage() throws Exception {
        // Paying before start leaves two unconsumed purchases for the launch to find.
        Intent first = store.pay("gem_100", "a");
        Intent second = store.pay("gem_100", "b");
        start();
        assertTrue(server.orders.contains(orderId(first)));
        assertTrue(server.orders.contains(orderId(second)));
        assertTrue(nothingOwned());
        // After both are sent in turn, the chain ends on the launch page with the current token.
        assertEquals(baseUrl() + "/app/launch?access_token=" + token(), loadedUrl());
    }

    @Test
    public void restoreWithAStaleTokenLogsInAgainAndSendsThePurchase() throws Exception {
        JSONObject user = server.createUser();
        UserSession.getInstance().save(app, user.getInt("id"), user.getString("username"),
                user.getString("password"));
        // The saved user comes with a stale token, so sending the restored purchase needs a new
        // login with that user; the token must be replaced.
        TokenStore.getInstance().saveToken(app, new AccessToken("bearer", "stale", 3600, "stale"));
        Intent paid = store.pay("gem_100", "a");
        start();
        assertTrue(server.orders.contains(orderId(paid)));
        assertTrue(nothingOwned());
        assertNotEquals("stale", token());
        assertEquals(baseUrl() + "/app/launch?access_token=" + token(), loadedUrl());
    }

    @Test
    public void billingServiceRefusingTheListOpensTheErrorScreen() {
        // A stub replaces the fake store before start. Its getPurchases returns response code 6
        // and no purchase list, and the launch must end on the error screen.
        bindStore(new IInAppBillingService.Stub() {
            public Bundle getPurchases(int version, String pkg, String type, String token) {
                Bundle reply = new Bundle();
                reply.putInt("RESPONSE_CODE", 6);
                return reply;
            }

            public Bundle getSkuDetails(int version, String pkg, String type, Bundle skus) {
                return null;
            }

            public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload) {
                return null;
            }

            public int consumePurchase(int version, String pkg, String token) {
                return 8;
            }
        });
        start();
        assertErrorScreenStarted();
    }
}
