/*
 * Base for services that react to the proximity sensor. startListening registers for the first
 * proximity sensor. onSensorChanged debounces readings through one pending ProximityCheck on the
 * main handler. A near reading that lasts 500 ms, with no lock current, calls the subclass's
 * onProximityTriggered. Per-type counters let subclasses limit how often they react, and
 * onStartCommand routes to onStart with START_NOT_STICKY.
 */
package com.quavinia.touchlock.lite.call;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.base.BaseService;
import com.quavinia.touchlock.lite.lock.LockManager;

import java.util.HashMap;
import java.util.List;

abstract class ProximityService extends BaseService implements SensorEventListener {
    /**
     * A far check only clears the pending slot; only a near check can trigger.
     */
    class ProximityCheck implements Runnable {
        boolean near;

        ProximityCheck(boolean near) {
            this.near = near;
        }

        @Override
        public void run() {
            pendingCheck = null;
            if (near) {
                if (!LockManager.getInstance().hasCurrent()) {
                    onProximityTriggered();
                }
            }
        }
    }

    private SensorManager sensorManager;
    private boolean listening;
    protected float threshold;
    /**
     * A missing key reads as 0 through getCount.
     */
    private HashMap<String, Integer> typeCounts = new HashMap<>();
    private ProximityCheck pendingCheck;

    protected int getCount(String type) {
        return typeCounts.containsKey(type) ? typeCounts.get(type) : 0;
    }

    protected int incrementCount(String type) {
        int nval = getCount(type) + 1;
        typeCounts.put(type, nval);
        return nval;
    }

    protected synchronized void startListening() {
        if (!listening) {
            listening = true;
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
            // Without a proximity sensor, listening is still set but no events arrive.
            if (sensors.size() > 0) {
                sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }

    protected void resetCount(String type) {
        typeCounts.remove(type);
    }

    protected synchronized void stopListening() {
        if (listening) {
            sensorManager.unregisterListener(this);
            listening = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // A distance below this value counts as near.
        threshold = RemoteConfigManager.getInstance().getPreferenceStore().getProximitySensorLockValue();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        boolean near;
        if (distance < threshold) {
            near = true;
        } else {
            near = false;
        }
        // A reading in the same direction keeps the existing timer; an opposite one cancels it.
        // Example: near at 0 ms schedules 500 ms; far at 300 ms cancels it and schedules 1300 ms;
        // near at 800 ms cancels that and fires at 1300 ms if nothing changes.
        if (pendingCheck != null) {
            if (pendingCheck.near == near) {
                return;
            } else {
                MainApplication.getInstance().getMainHandler().removeCallbacks(pendingCheck);
            }
        }
        pendingCheck = new ProximityCheck(near);
        MainApplication.getInstance().getMainHandler().postDelayed(pendingCheck, near ? 500 : 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Routes each start command to onStart, so subclasses handle actions there.
        onStart(intent, startId);
        return START_NOT_STICKY;
    }

    abstract void onProximityTriggered();

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
