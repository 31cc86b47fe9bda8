package jp.selvonia.daikanyama.api;

/**
 * Receives the reply of a server call made by ServiceCallTask.
 */
public interface ResultCallback {
    /**
     * @param result the server's reply, or null when the request was cancelled
     * @param cancelled true when the request was cancelled; the callback then opens the launch page
     */
    void onFinish(String result, boolean cancelled);
}
