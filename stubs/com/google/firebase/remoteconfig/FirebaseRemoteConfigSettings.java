// Stand-in for Firebase Remote Config's settings: the code builds them with defaults only.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    /**
     * No setters here, unlike Firebase's builder.
     */
    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
