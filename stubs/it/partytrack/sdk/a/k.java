/*
 * Stand-in for the partytrack SDK's reporting thread (obfuscated name k): k() reports the app's
 * start, k(j) a sale. With no network here, run() records each event with d's settings.
 */
package it.partytrack.sdk.a;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class k extends Thread {
    /** The events reported so far, for the host to read. */
    public static final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final j sale;

    public k() {
        this(null);
    }

    public k(j sale) {
        this.sale = sale;
    }

    @Override
    public void run() {
        String event = "app=" + d.a + "&key=" + d.b + "&version=" + d.d;
        if (sale == null) {
            event += "&event=start";
        } else {
            event += "&event=payment&item=" + sale.productId + "&price=" + sale.amount
                    + "&currency=" + sale.currency;
        }
        events.add(event);
    }
}
