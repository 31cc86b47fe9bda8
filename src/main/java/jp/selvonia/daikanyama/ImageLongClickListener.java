/*
 * Long-press handler for the WebView. It reads the hit-test type of the pressed spot and consumes
 * the press only on images, so other presses keep the WebView's default handling.
 */
package jp.selvonia.daikanyama;

import android.view.View;
import android.webkit.WebView;

import jp.selvonia.daikanyama.activity.MainActivity;

/**
 * 画像の長押しを消費し、画像保存メニューを出さないようにする.
 */
final class ImageLongClickListener implements View.OnLongClickListener {

    ImageLongClickListener(final MainActivity activity) {
    }

    @Override
    public boolean onLongClick(final View view) {
        // The view is cast to WebView, so the listener must only be set on a WebView.
        final int type = ((WebView) view).getHitTestResult().getType();
        return type == WebView.HitTestResult.IMAGE_TYPE
                || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
    }
}
