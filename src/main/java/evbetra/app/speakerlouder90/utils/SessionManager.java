/*
 * Wraps one private SharedPreferences file per name behind typed getters and setters, cached in a
 * static map so callers that pass the same name share a manager. getInstance must come first.
 * After that, every read and write goes straight to the platform preferences, and each setter
 * applies its own one-key edit.
 */
package evbetra.app.speakerlouder90.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * One manager per preferences name over getSharedPreferences(name, MODE_PRIVATE). Absent keys
 * read as false, 0 and "" unless the caller gives its own default.
 */
public final class SessionManager {
    private static final Map<String, SessionManager> instances = new HashMap<>();
    private final Context context;
    private final SharedPreferences prefs;

    private SessionManager(Context context, String name) {
        this.context = context;
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The manager is kept per name and made again only for another application context.
     */
    public static synchronized SessionManager getInstance(Context context, String name) {
        // Keeping the application context means the static map never holds on to an activity
        // passed in by a caller.
        Context app = context.getApplicationContext();
        SessionManager manager = instances.get(name);
        // A different application context, such as the new Application each Robolectric test gets,
        // replaces the cached manager instead of reusing one bound to the old context.
        if (manager == null || manager.context != app) {
            manager = new SessionManager(app, name);
            instances.put(name, manager);
        }
        return manager;
    }

    public Context getContext() {
        return context;
    }

    public void putBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk later, so a get straight
        // after a put already sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }
}
