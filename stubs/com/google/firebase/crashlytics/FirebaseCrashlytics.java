// Stand-in for Firebase Crashlytics (an outside crash-reporting service, not served here): what would be
// reported goes to the Android log instead.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded exception", throwable);
    }

    /**
     * Does nothing in this stub, unlike Crashlytics, which uploads reports held back while
     * automatic collection is off.
     */
    public void sendUnsentReports() {
    }

    public void setUserId(String id) {
        Log.i(TAG, "user id " + id);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "custom key " + key + " = " + value);
    }
}
