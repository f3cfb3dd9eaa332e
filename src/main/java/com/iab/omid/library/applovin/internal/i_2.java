/*
 * Keeps the last reported device volume and passes each new value to the ad-session state
 * publisher of every session that a() returns, and it pauses or resumes TreeWalker when the
 * app-active flag changes. c() creates one shared instance on its first call and returns it after
 * that. a(Context) must run before d() or e(), because both of them call methods on the object
 * that a(Context) stores in d.
 */
package com.iab.omid.library.applovin.internal;

import android.content.Context;
import android.os.Handler;

import com.iab.omid.library.applovin.walking.TreeWalker;

public class i_2 implements com.iab.omid.library.applovin.devicevolume.c, d.a {
    private static i_2 f;
    private float a = 0.0f;
    private final com.iab.omid.library.applovin.devicevolume.e_2 b_3;
    private com.iab.omid.library.applovin.devicevolume.d d;
    private final com.iab.omid.library.applovin.devicevolume.b c_3;
    private c e;

    public i_2(com.iab.omid.library.applovin.devicevolume.e_2 observerFactory, com.iab.omid.library.applovin.devicevolume.b configProvider) {
        this.b_3 = observerFactory;
        this.c_3 = configProvider;
    }

    /**
     * Calls c.c() only on the first use and reuses the cached result on every later call.
     */
    private c a() {
        if (e == null) {
            e = c.c();
        }

        return e;
    }

    public static i_2 c() {
        if (f == null) {
            com.iab.omid.library.applovin.devicevolume.b configProvider = new com.iab.omid.library.applovin.devicevolume.b();
            com.iab.omid.library.applovin.devicevolume.e_2 observerFactory = new com.iab.omid.library.applovin.devicevolume.e_2();
            f = new i_2(observerFactory, configProvider);
        }

        return f;
    }

    @Override
    public void a(float volume) {
        // The value is stored before the loop, so b() already returns the new level while the
        // sessions are being updated.
        a = volume;
        for (com.iab.omid.library.applovin.adsession.a session : a().a()) {
            session.getAdSessionStatePublisher().a(volume);
        }
    }

    public void a(Context context) {
        com.iab.omid.library.applovin.devicevolume.a config = c_3.a();
        d = b_3.a(new Handler(), context, config, this);
    }

    @Override
    public void a(boolean appActive) {
        if (appActive) {
            TreeWalker.getInstance().h();
        } else {
            TreeWalker.getInstance().g();
        }
    }

    public float b() {
        return a;
    }

    public void d() {
        b.g().a(this);
        b.g().e();
        TreeWalker.getInstance().h();
        // d stays null until a(Context) has run, so calling this method first throws a
        // NullPointerException.
        d.c();
    }

    public void e() {
        TreeWalker.getInstance().j();
        b.g().f();
        // Same precondition as d(): a(Context) must already have set d.
        d.d();
    }
}
