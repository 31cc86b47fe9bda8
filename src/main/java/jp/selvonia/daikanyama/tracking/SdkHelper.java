package jp.selvonia.daikanyama.tracking;

import android.content.Context;
import android.content.pm.PackageManager;

import it.partytrack.sdk.Config;
import it.partytrack.sdk.Payment;
import it.partytrack.sdk.ReportThread;

/**
 * Utility helper class allowing access into the partytrack SDK.
 */
public final class SdkHelper
{
	/* private variables ===================================================== */

	private static final String tag = SdkHelper.class.getSimpleName();

	/* constructors ========================================================== */

	/**
	 * Prevent from creating instances.
	 */
	private SdkHelper()
	{
	}

	/* public methods ======================================================== */

	/**
	 * Method responsible for initializing the party track SDK
	 */
	public static void init(final Context context)
	{
		DebugLog.logDebug();

		// Init partytrack SDK
		Config.appId = 0;
		Config.appKey = "YOUR_PARTYTRACK_APP_KEY";
		// Only the application context goes into the static field, so a passed-in Activity is not
		// kept alive by it.
		Config.context = context.getApplicationContext();
		try
		{
			// If the package lookup fails, the trace is printed, Config.versionCode keeps its previous
			// value, and the command below still starts.
			Config.versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		// Started only after all the fields above are assigned.
		final ReportThread command = new ReportThread();
		command.start();
	}

	/**
	 * Method responsible for publishing an in-app purchase.
	 */
	public static void trackPurchase(final String orderId, final String productId, final float amount)
	{
		DebugLog.logDebug();

		new StringBuilder("paymentComplete : orderID=").append(orderId);
		DebugLog.logDebug();
		new StringBuilder("paymentComplete : productID=").append(productId);
		DebugLog.logDebug();
		new StringBuilder("paymentComplete : price=").append(amount);
		DebugLog.logDebug();

		// The currency is always "JPY", so amount must already be in yen.
		final ReportThread command = new ReportThread(new Payment(productId, amount, "JPY"));
		command.start();
	}
}
