package com.quavinia.touchlock.lite;

import com.android.billingclient.api.BillingClient;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.database.TouchLockDbHelper;
import com.quavinia.touchlock.lite.lock.LockManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of the tests: Robolectric gives each test a new application and files folder but keeps
 * the app's static singletons, so each test starts from a fresh database, no lock session, a
 * fresh event bus, no purchases known, no overlays or float ball and empty permission caches, as
 * a newly started process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshProcess() throws Exception {
        TouchLockDbHelper db = (TouchLockDbHelper) set(TouchLockDbHelper.class, "instance", null);
        if (db != null) db.close();
        LockManager.getInstance().release();
        BillingClient.clearPurchasesForTest();
        Field purchases = PurchaseManager.class.getDeclaredField("purchasesBySku");
        purchases.setAccessible(true);
        ((java.util.Map<?, ?>) purchases.get(PurchaseManager.getInstance())).clear();
        set(EventBus.class, "defaultInstance", null);
        for (String cache : new String[]{"sNavBarExists", "accessibilityCache", "usageAccessCache", "callProtectCache"}) {
            set(TouchLockCommons.class, cache, null);
        }
        Field overlays = TouchLockCommons.class.getDeclaredField("overlayViews");
        overlays.setAccessible(true);
        ((java.util.Map<?, ?>) overlays.get(null)).clear();
        set(com.quavinia.touchlock.lite.floatball.FloatBallManager.class, "instance", null);
    }

    /** Sets a static field and returns its old value. */
    protected static Object set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
