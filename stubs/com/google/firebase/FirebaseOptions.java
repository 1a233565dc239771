// Stand-in for Firebase's FirebaseOptions (push needs Google's servers): the options an app is
// initialized with.
package com.google.firebase;

public final class FirebaseOptions {
    /**
     * Unlike Firebase's FirebaseOptions, this stub has no getters for the project id, application
     * id or API key.
     */
    private final String projectId, senderId, applicationId, apiKey;

    private FirebaseOptions(Builder b) {
        projectId = b.projectId;
        senderId = b.senderId;
        applicationId = b.applicationId;
        apiKey = b.apiKey;
    }

    public String getGcmSenderId() {
        return senderId;
    }

    public static final class Builder {
        private String projectId, senderId, applicationId, apiKey;

        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setGcmSenderId(String value) { senderId = value; return this; }
        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setApiKey(String value) { apiKey = value; return this; }
        public FirebaseOptions build() { return new FirebaseOptions(this); }
    }
}
