/*
 * Shows an error layout whose image, when tapped, restarts the main screen through
 * RetryClickListener; launch starts this screen and finishes the calling activity.
 */
package jp.selvonia.daikanyama.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.selvonia.daikanyama.R;

public final class ErrorActivity extends Activity {

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, ErrorActivity.class));
        activity.finish();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        findViewById(R.id.errorImageView).setOnClickListener(new RetryClickListener(this));
    }
}
