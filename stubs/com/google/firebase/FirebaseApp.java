// Stand-in for Firebase's FirebaseApp (push needs Google's servers). The default app belongs to
// the Application it was initialized with, as one process holds one Application; Robolectric
// starts a new one for each test.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context application;
    private final FirebaseOptions options;

    private FirebaseApp(Context application, FirebaseOptions options) {
        this.application = application;
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return defaultApp != null && defaultApp.application == context.getApplicationContext()
            ? Collections.singletonList(defaultApp) : Collections.emptyList();
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        return defaultApp = new FirebaseApp(context.getApplicationContext(), options);
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return defaultApp;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
