/*
 * Calls the PageClient and the other listeners set on MainActivity's WebView directly with events,
 * after start() has run the app against the fake device and GameServer. Each test checks a visible
 * outcome: whether a URL load is overridden, which intent or service starts, which URL the WebView
 * loaded last, the token in TokenStore, or which Messages a main-looper Handler received. Tests
 * that trigger a server call idle the looper before checking, because the reply is posted there.
 */
package jp.selvonia.daikanyama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import jp.selvonia.daikanyama.tracking.ApiUrls;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** What the WebView's client does with the pages' events. */
public class PageClientTest extends AppHost {

    /**
     * The client is read back from the shadow WebView, so start() must have run first.
     */
    private PageClient client() {
        return (PageClient) shadowOf(webView()).getWebViewClient();
    }

    /**
     * Removes the next started activity from the queue and checks its action and data URI.
     */
    private void assertStarted(String action, String data) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }


    @Test
    public void ownHostsStayOtherLinksLeaveAndErrorsOpenTheErrorScreen() {
        start();
        WebView view = webView();
        // A URL under the app's base URL returns false, so the WebView loads it itself.
        assertFalse(client().shouldOverrideUrlLoading(view, baseUrl() + "/app/mypage"));
        // Another host returns true and the link goes to an ACTION_VIEW intent instead; a mailto
        // link is handled the same way.
        assertTrue(client().shouldOverrideUrlLoading(view, "http://example.com/news"));
        assertStarted(Intent.ACTION_VIEW, "http://example.com/news");
        assertTrue(client().shouldOverrideUrlLoading(view, "mailto:support@example.com"));
        assertStarted(Intent.ACTION_VIEW, "mailto:support@example.com");

        // Finishing the launch page starts push registration. The newest started service is
        // checked because start() may have started others before it.
        client().onPageFinished(view, ApiUrls.getLaunchUrl(app));
        List<Intent> services = shadowOf(app).getAllStartedServices();
        Intent register = services.get(services.size() - 1);
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gsf", register.getPackage());

        // A load error on one of the app's own pages opens the error screen and finishes
        // MainActivity.
        client().onReceivedError(view, -2, "host lookup", baseUrl() + "/app/mypage");
        assertErrorScreenStarted();
    }

    @Test
    public void purchaseStartLinkOpensTheBuyIntentAndRefusalsLoadThePurchaseErrorPage() {
        start();
        client().shouldOverrideUrlLoading(webView(),
                "application://app?func=purchase_start&itemId=gem_100&developerPayload=p1");
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        // The request code is 1001, the same code PurchaseTest uses to deliver purchase results to
        // onActivityResult.
        assertEquals(1001, buy.requestCode);
        // Sending the request fires the fake store's buy intent; the extras of the started screen
        // show which sku and payload reached the store.
        buy.send();
        Intent buyScreen = shadowOf(app).getNextStartedActivity();
        assertEquals("gem_100", buyScreen.getStringExtra("sku"));
        assertEquals("p1", buyScreen.getStringExtra("developerPayload"));

        // Expected error page: no orderId, and the unchanged token. Both refused links below must
        // load exactly this URL.
        String errorPage = baseUrl() + "/api/googleplay/purchase/error?access_token=" + token();
        client().shouldOverrideUrlLoading(webView(),
                "application://app?func=purchase_start&itemId=unknown_item&developerPayload=p2");
        // An item the store does not know is refused and loads the purchase error page.
        assertEquals(errorPage, loadedUrl());
        // Loading another page first shows that the second refusal loads the error page again,
        // rather than leaving the earlier URL in place.
        webView().loadUrl(baseUrl() + "/app/shop");
        // A link without itemId is refused in the same way.
        client().shouldOverrideUrlLoading(webView(), "application://app?func=purchase_start&developerPayload=p3");
        assertEquals(errorPage, loadedUrl());
    }

    @Test
    public void dataTransferLinkReplacesTheUserAndLoadsTheFinishPage() throws Exception {
        start();
        // A second account is created on the server to transfer to.
        JSONObject other = server.createUser();
        client().shouldOverrideUrlLoading(webView(), "application://app?func=dataTransfer_start&username="
                + other.getString("username") + "&password=" + other.getString("password"));
        // Idling delivers the login reply to LoginResultCallback, which stores the token and loads
        // the finish page.
        idle();
        // restore returns true only when both name and password are in the stored preferences, so
        // this shows the transferred user reached storage, not only memory.
        assertTrue(UserSession.getInstance().restore(app));
        assertEquals(other.getString("username"), UserSession.getInstance().getUserName());
        // The finish page carries the token of the transferred user.
        assertEquals(baseUrl() + "/api/dataTransfer/finish?access_token=" + token(), loadedUrl());
    }

    @Test
    public void brokenLinksOpenTheErrorScreen() {
        start();
        // A transfer link with no password opens the error screen.
        client().shouldOverrideUrlLoading(webView(), "application://app?func=dataTransfer_start&username=u");
        assertErrorScreenStarted();
        // An unknown func value opens the error screen too.
        client().shouldOverrideUrlLoading(webView(), "application://app?func=unknown");
        assertErrorScreenStarted();
        // A link that java.net.URI refuses opens the error screen instead of crashing.
        assertTrue(client().shouldOverrideUrlLoading(webView(), baseUrl() + "/app/search?q=a b"));
        assertErrorScreenStarted();
        // Each assertErrorScreenStarted removes one start, so this page start must open the error
        // screen on its own, as each of the three refusals above did.
        client().onPageStarted(webView(), baseUrl() + "/app/search?q=a b", null);
        assertErrorScreenStarted();
    }

    private void authRequest(String realm) {
        // The realm names why the page was refused. Idling lets the refresh or login reply be
        // handled before the caller checks the result.
        client().onReceivedHttpAuthRequest(webView(), new HttpAuthHandler(), "localhost", realm);
        idle();
    }

    @Test
    public void expiredTokenIsRefreshedAndThePageReloadedWithTheNewToken() {
        start();
        String old = token();
        webView().loadUrl(baseUrl() + "/app/quest?stage=3&access_token=" + old);
        // The argument says whether the refresh is refused, as PurchaseTest's loop variable name
        // shows; false lets the refresh succeed.
        server.expireTokens(false);
        authRequest("expired_token");
        Uri reloaded = Uri.parse(loadedUrl());
        assertEquals(Uri.parse(baseUrl()).getAuthority(), reloaded.getAuthority());
        assertEquals("/app/quest", reloaded.getPath());
        assertEquals("3", reloaded.getQueryParameter("stage"));
        // Exactly one access_token remains, and it is the new one, so the old parameter was
        // replaced rather than added to.
        assertEquals(List.of(token()), reloaded.getQueryParameters("access_token"));
        assertNotEquals(old, token());

        // With the refresh refused, the stored user logs in again; the page still reloads with the
        // new token and keeps its other parameters.
        server.expireTokens(true);
        authRequest("expired_token");
        assertEquals(token(), Uri.parse(loadedUrl()).getQueryParameter("access_token"));
        assertEquals("3", Uri.parse(loadedUrl()).getQueryParameter("stage"));

        // A page without a query is reloaded too.
        webView().loadUrl(baseUrl() + "/app/mypage");
        server.expireTokens(false);
        authRequest("expired_token");
        // A page without a query gets one: ".../app/mypage" reloads as
        // ".../app/mypage?access_token=" followed by the new token.
        assertEquals(baseUrl() + "/app/mypage?access_token=" + token(), loadedUrl());

        String before = token();
        // The invalid_token realm also replaces the token and reloads the page with it.
        authRequest("invalid_token");
        assertNotEquals(before, token());
        assertEquals(token(), Uri.parse(loadedUrl()).getQueryParameter("access_token"));
    }

    @Test
    public void refusedRefreshAndRefusedLoginOpenTheErrorScreen() {
        start();
        webView().loadUrl(baseUrl() + "/app/quest?access_token=" + token());
        server.expireTokens(true);
        // A wrong stored password makes the fallback login fail as well, which must end on the
        // error screen.
        UserSession.getInstance().save(app, 1, "user1", "not the password");
        authRequest("expired_token");
        assertErrorScreenStarted();
    }

    @Test
    public void formResubmissionDialogResendsOrNot() {
        start();
        List<Integer> sent = new ArrayList<>();
        // The handler records each Message's what: 0 for the do-not-resend Message and 1 for
        // resend, in the order onFormResubmission takes them.
        Handler handler = new Handler(Looper.getMainLooper(), message -> sent.add(message.what));
        client().onFormResubmission(webView(), handler.obtainMessage(0), handler.obtainMessage(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the form_resubmission_dlg_title string as its message.
        assertEquals(app.getString(R.string.form_resubmission_dlg_title),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Messages arrive through the main looper, so the test idles before reading the list.
        idle();
        assertEquals(List.of(1), sent);

        client().onFormResubmission(webView(), handler.obtainMessage(0), handler.obtainMessage(1));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button adds 0 after the earlier 1 and leaves the dialog closed.
        assertEquals(List.of(1, 0), sent);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void touchFocusesTheWebViewLongPressOnImagesIsConsumedAndConsoleIsLogged() {
        start();
        WebView view = webView();
        // Robolectric's WebView has no renderer to take focus: the listener is tried on a plain view.
        View plain = new Button(activity);
        activity.addContentView(plain, new ViewGroup.LayoutParams(100, 50));
        // onTouch returns false, so the touch still reaches the view. After the ACTION_UP at (1,
        // 1) the view holds focus.
        assertFalse(shadowOf(view).getOnTouchListener()
                .onTouch(plain, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0)));
        assertTrue(plain.hasFocus());

        shadowOf(view).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "a.png"));
        // A press on an image is consumed.
        assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));
        shadowOf(view).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "b"));
        // SRC_ANCHOR_TYPE is not consumed, so long-pressing a plain link keeps the WebView's
        // default handling.
        assertFalse(shadowOf(view).getOnLongClickListener().onLongClick(view));

        // The chrome client returns true, marking the console message as handled.
        assertTrue(shadowOf(view).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "page.js", 3, ConsoleMessage.MessageLevel.LOG)));
    }
}
