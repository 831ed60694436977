package app.util;

import android.content.SharedPreferences;
import android.util.Patterns;

public class AppUtils {

    public static void savePreference(String key, String value, SharedPreferences prefs) {
        prefs.edit().putString(key, value).apply();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Sleeps without throwing.
     *
     * @param millis Time to sleep
     * @return true when the sleep was interrupted
     */
    public static boolean sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return true;
        }
    }
}
