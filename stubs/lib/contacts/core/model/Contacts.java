// Stand-in for the Contacts library's entry point (lib.contacts.core.model): hands out queries over the application's contacts.
package lib.contacts.core.model;

import android.content.Context;

public class Contacts {
    public static Query getQuery() {
        return new Query(currentApplication());
    }

    // The library is used without an init call, so it finds the application itself.
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
