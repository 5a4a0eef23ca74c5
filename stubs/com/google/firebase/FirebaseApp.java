// Stand-in for Firebase's FirebaseApp (an outside reporting service, not served here): keeps the apps
// initialized in this process so that callers can ask whether one exists.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();

    private FirebaseApp() {
    }

    /**
     * Always succeeds and ignores the context in this stub, unlike Firebase, which returns null
     * when the app has no Firebase options.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (APPS.isEmpty()) {
            APPS.add(new FirebaseApp());
        }
        return APPS.get(0);
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return Collections.unmodifiableList(new ArrayList<>(APPS));
    }
}
