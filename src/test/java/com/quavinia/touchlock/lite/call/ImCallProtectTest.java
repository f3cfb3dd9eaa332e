/*
 * Checks how IM call notifications reach CallProtectIMService. MyNotificationListenerService turns
 * a posted call notification into an "action_im_call" service start and its removal into
 * "action_im_idle". The tests hand those intents to the service with deliver() to see the
 * face-touch guard come and go. Only the named package with the matching call id counts, and only
 * while the IM setting is on. The setting refuses to turn on unless such an app is installed, so
 * each test installs the package first.
 */
package com.quavinia.touchlock.lite.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.lock.layout.CallProtectLayout;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ImCallProtectTest extends CallHarness {
    /** The call notification id that IMCallProtectSettings names for WhatsApp. */
    static final int WHATSAPP_CALL = 2131755088;
    MyNotificationListenerService listener;
    PreferenceStore prefs;

    @Before
    public void listenerBound() {
        // A fresh listener service for each test, whose callbacks the tests call directly.
        listener = Robolectric.setupService(MyNotificationListenerService.class);
        prefs = RemoteConfigManager.getInstance().getPreferenceStore();
    }

    /**
     * Registers a minimal package with the shadow package manager, so the install check finds the
     * app.
     */
    void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Builds a posted notification whose title, "Alice", is the name the guard later shows; only
     * the package and id vary.
     */
    @SuppressWarnings("deprecation")
    StatusBarNotification notification(String pkg, int id) {
        Notification n = new Notification.Builder(app, "calls").setContentTitle("Alice")
                .setSmallIcon(android.R.drawable.sym_call_incoming).build();
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, n, Process.myUserHandle(), 0);
    }

    @Test
    public void imCallNotificationStartsFaceTouchGuardUntilItIsRemoved() throws Exception {
        install("com.whatsapp");
        prefs.setPreventFaceTouchingForIm(true);
        listener.onNotificationPosted(notification("com.whatsapp", WHATSAPP_CALL));
        // The listener only records the start, and the test takes that intent and delivers it
        // itself.
        Intent call = shadowOf(app).getNextStartedService();
        assertEquals("action_im_call", call.getAction());
        deliver(call);

        proximity(0f, 600);
        CallProtectLayout guard = overlay(CallProtectLayout.class);
        assertEquals(app.getString(R.string.call_protect_layout_subtitle_face_touching),
                ((TextView) guard.findViewById(R.id.subtitle)).getText().toString());
        // The notification title becomes the guard's extra info line.
        assertEquals("Alice", ((TextView) guard.findViewById(R.id.extra_info_text)).getText().toString());

        // Removing the same package and id ends the IM call.
        listener.onNotificationRemoved(notification("com.whatsapp", WHATSAPP_CALL));
        Intent idle = shadowOf(app).getNextStartedService();
        assertEquals("action_im_idle", idle.getAction());
        deliver(idle);
        assertNull("the guard goes with the call", overlay(CallProtectLayout.class));
        // After idle the IM service has stopped itself.
        assertTrue(shadowOf(service(CallProtectIMService.class)).isStoppedBySelf());
    }

    @Test
    public void onlyTheNamedAppsCallNotificationCountsAndOnlyWhileEnabled() {
        prefs.setPreventFaceTouchingForIm(true);
        // With no named app installed, the set call is refused and the flag still reads false.
        assertFalse("no named IM app installed: it cannot be enabled", prefs.isPreventFaceTouchingForIm());

        install("com.whatsapp");
        install("com.example.chat");
        prefs.setPreventFaceTouchingForIm(true);
        // The right package with another id is not a call.
        listener.onNotificationPosted(notification("com.whatsapp", 7));
        // The call id from a package that isn't named is ignored.
        listener.onNotificationPosted(notification("com.example.chat", WHATSAPP_CALL));
        assertNull("a message or an unnamed app is no call", shadowOf(app).getNextStartedService());

        prefs.setPreventFaceTouchingForIm(false);
        listener.onNotificationPosted(notification("com.whatsapp", WHATSAPP_CALL));
        // With the setting off, a posted call starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        listener.onNotificationRemoved(notification("com.whatsapp", WHATSAPP_CALL));
        // Removal still sends idle while the setting is off.
        assertEquals("removal still ends a call", "action_im_idle", shadowOf(app).getNextStartedService().getAction());
    }
}
