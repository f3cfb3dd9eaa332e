// Stand-in for Firebase's FirebaseApp: there is no Firebase project here, so initializing only hands back the app object.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        // Never null here, unlike Firebase when no options can be loaded.
        return INSTANCE;
    }
}
