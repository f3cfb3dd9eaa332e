/*
 * Base class for call protection tests. Before each test it empties TouchLockCommons' static
 * overlay map, grants overlay and phone state permissions, enables telephony and installs a
 * proximity sensor. phoneState replays the system's phone state broadcast and passes every service
 * start it causes to deliver. deliver keeps one ServiceController per service class in services,
 * so later starts reach the running instance, and service returns that instance. proximity feeds
 * sensor readings and advances the clock, and overlay finds an attached view by type.
 */
package com.quavinia.touchlock.lite.call;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.quavinia.touchlock.lite.AppTest;
import com.quavinia.touchlock.lite.TouchLockCommons;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** A phone with telephony, a proximity sensor, the phone state and overlay permissions, as call protection needs. */
abstract class CallHarness extends AppTest {
    Application app;
    SensorManager sensors;
    Sensor proximity;
    /**
     * Keyed by service class name; an entry is replaced only when its service has stopped itself
     * and a new start arrives.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void phoneWithProximitySensor() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The overlay map is a private static field, so it can still hold views from an earlier
        // test; it is emptied through reflection so each test starts without them.
        Field views = TouchLockCommons.class.getDeclaredField("overlayViews");
        views.setAccessible(true);
        ((Map<?, ?>) views.get(null)).clear();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        sensors = app.getSystemService(SensorManager.class);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
    }

    /** The system's PHONE_STATE broadcast; returns the intent it sent CallProtectService, or null. */
    Intent phoneState(String state, String number) throws Exception {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        ShadowLooper.idleMainLooper();
        Intent callIntent = null;
        // Drains every started service intent and delivers each one, whatever its target. If
        // several intents target CallProtectService, the last one is returned.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (CallProtectService.class.getName().equals(intent.getComponent().getClassName())) callIntent = intent;
            deliver(intent);
        }
        return callIntent;
    }

    /** Starts the intent's service as the system does: a new instance unless one runs. */
    void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // A service that called stopSelf is destroyed and rebuilt, as the system would create a
        // new instance for the next start.
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            if (controller != null) controller.destroy();
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        // Every start uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    Service service(Class<? extends Service> type) {
        // Throws NullPointerException if no intent for that type has been delivered yet.
        return services.get(type.getName()).get();
    }

    /** A proximity reading in cm, then the time passing. */
    void proximity(float cm, long millis) {
        // The event carries the current elapsed clock as its timestamp, and idling the looper then
        // moves the clock forward by millis. Two successive calls with millis 500 therefore give
        // readings 500 ms apart.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                .setValues(new float[]{cm}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    <T extends View> T overlay(Class<T> type) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            // Returns the first attached view of the type, or null when none is attached.
            if (type.isInstance(v)) return type.cast(v);
        }
        return null;
    }
}
