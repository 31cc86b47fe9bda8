/*
 * Makes the WebView take focus on every touch press or release without consuming the event.
 */
package jp.selvonia.daikanyama;

import android.view.MotionEvent;
import android.view.View;

final class TouchFocusListener implements View.OnTouchListener {

    final WebViewController controller;

    TouchFocusListener(final WebViewController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // ACTION_UPと同じ処理を行う
        case MotionEvent.ACTION_UP:
            if (!view.hasFocus()) {
                view.requestFocus();
            }
            break;
        default:
        }
        // Returning false leaves the event unconsumed, so the WebView still gets the touch for
        // scrolling and clicks.
        return false;
    }
}
