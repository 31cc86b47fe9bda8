/*
 * Receives bind and unbind events for the billing service and keeps BillingManager.service in step
 * with them. On connect it wraps the binder and immediately starts purchase recovery through
 * queryPurchases; on disconnect it clears the reference.
 */
package jp.selvonia.daikanyama.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import jp.selvonia.daikanyama.tracking.DebugLog;

public final class BillingServiceConnection implements ServiceConnection {
    final BillingManager manager;

    public BillingServiceConnection(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        new StringBuilder("onServiceConnected:").append(className);
        DebugLog.logDebug();

        manager.service = IInAppBillingService.Stub.asInterface(service);
        manager.queryPurchases();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        new StringBuilder("onServiceDisconnected:").append(className);
        DebugLog.logDebug();
        manager.service = null;
    }
}
