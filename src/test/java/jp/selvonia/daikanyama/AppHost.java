/*
 * Robolectric base for the app's tests. Before each test it fakes the device around the app, binds
 * a fake billing service, and starts a GameServer on the port of the app's API base URL. After
 * each test it stops that server. Subclasses call start() to run MainActivity through its
 * lifecycle and drain the main looper, then use the helpers to read the loaded URL, the current
 * token and the activities started.
 */
package jp.selvonia.daikanyama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.PlayStoreBillingService;

import gameserver.GameServer;

import java.util.Map;

import jp.selvonia.daikanyama.activity.ErrorActivity;
import jp.selvonia.daikanyama.activity.MainActivity;
import jp.selvonia.daikanyama.tracking.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The device's part around the app: a Google account, the push service's package, the Play Store
 * billing service answering its bind intent, and the game server where the resources point.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected Application app;
    protected GameServer server;
    protected PlayStoreBillingService store;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // One account of type "com.google" is registered with the shadow AccountManager before any
        // test starts the app.
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        // PageClientTest expects the push REGISTER service intent to name this package.
        shadowOf(app.getPackageManager()).installPackage(gsf);
        // The fake store offers one item, gem_100, with a price string; PurchaseTest expects that
        // item to be reported with price 120.0 and currency JPY.
        store = new PlayStoreBillingService(app, Map.of("gem_100", "\u00a5120"));
        // Bound before start so MainActivity connects to this store. A test may bind a different
        // binder before calling start, as PurchaseTest does.
        bindStore(store);
        // The port is taken from the app's own base URL, so the app's requests reach this server
        // unchanged.
        server = new GameServer(Uri.parse(ApiUrls.getBaseUrl(app)).getPort());
        // The app's background tasks run on the calling thread; their results wait in the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // Every test uses the same port, so each server is stopped before the next one starts.
        server.stop();
    }

    protected final void bindStore(android.os.IBinder binder) {
        // Robolectric hands the binder only to a bindService call whose intent has this action and
        // package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND")
                        .setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), binder);
    }

    /** Starts the app as the launcher does and lets everything it set off finish. */
    protected final MainActivity start() {
        // setup() drives create, start, post-create, resume and visible in order.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Flushes the main looper so that background-task results posted there are handled before
        // start returns.
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected final WebView webView() {
        return activity.getSessionController().getWebView();
    }

    protected final String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    protected final String token() {
        // Read from TokenStore at call time, so calling it after the step under test gives the
        // token current then.
        return TokenStore.getInstance().getToken().accessToken;
    }

    protected final void assertErrorScreenStarted() {
        // getNextStartedActivity removes the intent it returns, so repeated calls check successive
        // starts. MainActivity must also be finishing.
        assertEquals(ErrorActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    protected final String baseUrl() {
        return ApiUrls.getBaseUrl(app);
    }
}
