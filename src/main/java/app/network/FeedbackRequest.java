package app.network;

import org.json.JSONObject;

/**
 * Sends a report to the service, off the main thread.
 */
public class FeedbackRequest {

    public interface Callback {
        void onFinished(String result);
    }

    private final Callback callback;

    public FeedbackRequest(Callback callback) {
        this.callback = callback;
    }

    /**
     * Calls back with "SUCCESS", or with what went wrong.
     */
    public void submitFeedback(String url, String utoken, String mail, String message, String version) {
        new Thread(() -> {
            String result;
            try {
                JSONObject answer = ConfigRequest.post(url, "utoken", utoken, "email", mail, "message", message, "version", version);
                result = answer.optString("status");
                if (!result.equals("SUCCESS")) {
                    result = answer.optString("error", result);
                }
            } catch (Exception e) {
                result = e.toString();
            }
            callback.onFinished(result);
        }).start();
    }
}
