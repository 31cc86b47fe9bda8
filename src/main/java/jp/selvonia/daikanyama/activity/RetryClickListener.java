/*
 * Restarts the main screen when the error image is tapped, finishing the error screen so it does
 * not stay behind it.
 */
package jp.selvonia.daikanyama.activity;

import android.content.Intent;
import android.view.View;

final class RetryClickListener implements View.OnClickListener {
    final ErrorActivity activity;

    RetryClickListener(ErrorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
