package util.log;

import android.util.Log;

/**
 * writes the app's log lines to Android's log.
 */
public class AppLog {

    private static final String TAG = "DNSChanger";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        // written at debug level, under DNSChanger unless another tag is given.
        Log.d(tag, msg);
    }
}
