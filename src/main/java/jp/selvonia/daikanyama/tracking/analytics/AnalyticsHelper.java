/*
 * Sets up Google Analytics when an AnalyticsHelper is constructed. It takes the app-wide
 * GoogleAnalytics instance, leaves app opt-out off, and opens a tracker for the tracking id from
 * resources. It then stamps the tracker with this package's version name and a sample rate. The
 * result is left in the public gaInstance and gaTracker fields for callers to use.
 */
package jp.selvonia.daikanyama.tracking.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import jp.selvonia.daikanyama.R;
import jp.selvonia.daikanyama.tracking.DebugLog;

/**
 * Every instance runs the setup again, but all instances share the GoogleAnalytics instance bound
 * to the application.
 */
public final class AnalyticsHelper
{
	/* private constants =========================================================== */

	private final int sampleRate = 10;

	/* variables =================================================================== */

	public GoogleAnalytics gaInstance = null;

	/**
	 * Set only when getTracker succeeds; stays null if anything before it throws.
	 */
	public Tracker gaTracker = null;

	/**
	 * Passed to setAppOptOut; false means the instance is not opted out.
	 */
	private final boolean trackingDisabled = false;

	/* public constructors ========================================================= */

	public AnalyticsHelper(final Activity activity)
	{
		// Any exception is only logged, which can leave gaInstance or gaTracker null or half set
		// up, so callers must check them.
		try
		{
			// On a new object gaInstance is still null, so the setup block runs once for each
			// construction.
			if (gaInstance == null)
			{
				// Constrcut googel analytics tracker
				gaInstance = GoogleAnalytics.getInstance(activity.getApplication());
				gaInstance.setAppOptOut(trackingDisabled);
				// The tracking id comes from the ga_trackingId string resource.
				gaTracker = gaInstance.getTracker(activity.getString(R.string.ga_trackingId));
				gaTracker.setAppVersion(getVersionName(activity));
				// On n'oublie de definir le sampling rate
				gaTracker.setSampleRate(sampleRate);
			}
		}
		catch (Exception e)
		{
			new StringBuilder("Google Analytics Error: ").append(e.getMessage());
			DebugLog.logError();
		}
	}

	/* private static methods ===================================================== */

	private static String getVersionName(final Context context)
	{
		String versionName;
		try
		{
			// Flag 0 asks only for the basic PackageInfo of this app's own package, which includes
			// versionName.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			DebugLog.logError();
			// The "N/F" fallback keeps the reported version non-null when the package lookup
			// fails.
			versionName = "N/F";
		}
		return versionName;
	}
}
