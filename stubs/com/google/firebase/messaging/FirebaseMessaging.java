// Stand-in for Firebase Cloud Messaging (push needs Google's servers): each initialized app gets a
// registration token of its own, made up of its sender id and a random installation id.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final FirebaseApp app;
    private final String token;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
        token = app.getOptions().getGcmSenderId() + ":" + UUID.randomUUID();
    }

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseMessaging(app);
        return instance;
    }

    public Task<String> getToken() {
        return new Task<>(token);
    }
}
