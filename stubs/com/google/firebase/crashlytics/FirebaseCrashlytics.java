/* Stand-in for Firebase Crashlytics (not served here): log messages are kept in a list for a
   report and written to Logcat; nothing is sent. */
package com.google.firebase.crashlytics;

import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final List<String> messages = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        messages.add(message);
        Log.d("FirebaseCrashlytics", message);
    }

    /** The messages logged so far, oldest first. */
    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }
}
