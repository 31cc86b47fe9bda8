/*
 * Stand-in for the partytrack SDK's reporting thread: ReportThread() reports the app's start,
 * ReportThread(Payment) a sale. With no network here, run() records each event with Config's
 * settings.
 */
package it.partytrack.sdk;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class ReportThread extends Thread {
    /** The events reported so far, for the host to read. */
    public static final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final Payment sale;

    public ReportThread() {
        this(null);
    }

    public ReportThread(Payment sale) {
        this.sale = sale;
    }

    @Override
    public void run() {
        String event = "app=" + Config.appId + "&key=" + Config.appKey + "&version="
                + Config.versionCode;
        if (sale == null) {
            event += "&event=start";
        } else {
            event += "&event=payment&item=" + sale.productId + "&price=" + sale.amount
                    + "&currency=" + sale.currency;
        }
        events.add(event);
    }
}
