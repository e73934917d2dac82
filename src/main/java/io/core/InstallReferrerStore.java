/*
 * Keeps the install referrer in private shared preferences, file "install_referrer" and key
 * "referrer", behind one lazily created instance per process.
 */
package io.core;

import android.content.Context;
import android.content.SharedPreferences;

public class InstallReferrerStore {

    private static InstallReferrerStore instance;

    private final SharedPreferences preferences;

    private InstallReferrerStore(Context context) {
        // The application context keeps the singleton from holding on to the Activity that created
        // it.
        preferences = context.getApplicationContext().getSharedPreferences("install_referrer", Context.MODE_PRIVATE);
    }

    public static synchronized InstallReferrerStore getInstance(Context context) {
        if (instance == null) {
            instance = new InstallReferrerStore(context);
        }
        return instance;
    }

    public void saveReferrer(String referrer) {
        // apply writes to disk asynchronously, while the in-memory value is visible at once.
        preferences.edit().putString("referrer", referrer).apply();
    }
}
