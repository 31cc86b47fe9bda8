/*
 * Starts binding the activity to the Play billing service with the BillingManager's
 * ServiceConnection, so purchase recovery begins when the service connects. If bindService returns
 * false, the error screen opens.
 */
package jp.selvonia.daikanyama.tracking;

import android.content.Context;
import android.content.Intent;

import jp.selvonia.daikanyama.activity.ErrorActivity;
import jp.selvonia.daikanyama.activity.MainActivity;
import jp.selvonia.daikanyama.billing.BillingManager;

public class BillingServiceBinder {
    private static final String tag = BillingServiceBinder.class.getSimpleName();

    public static void bind(MainActivity activity) {
        BillingManager billing = activity.getBilling();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // bind only to the Play Store's billing service
        intent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE creates the service if it is not running. A true result means only that
        // the bind was requested; the service arrives later in onServiceConnected.
        boolean bound = activity.bindService(intent, billing.getConnection(), Context.BIND_AUTO_CREATE);
        if (bound) DebugLog.logDebug();
        else {
            DebugLog.logError();
            ErrorActivity.launch(activity);
        }
    }

    private BillingServiceBinder() {
        // no instantiation
    }
}
