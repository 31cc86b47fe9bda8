/*
 * Puts the app's logging entry points behind one static switch. Each method returns at once when
 * enabled is false; the switch starts as true.
 */
package jp.selvonia.daikanyama.tracking;

/**
* アプリで使用するデバッグログを一括制御する為のクラスです。
*/
public final class DebugLog {
	public static void logVerbose() {
		if (!enabled) return;
	}

	public static void logDebug() {
		if (!enabled) return;
	}

	public static void logStackTrace() {
		if (!enabled) return;

		new Throwable();
	}

	public static void logWarning() {
		if (!enabled) return;
	}

	public static void logInfo() {
		if (!enabled) return;
	}

	public static void logError() {
		if (!enabled) return;
	}

	private static boolean enabled = true;
}
