// Stand-in for Firebase Installations: the id is made once per process, there is no server to register it.
package com.google.firebase.installations;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();
    private final String id = UUID.randomUUID().toString();

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public String getId() {
        return id;
    }
}
