/*
 * AppCompat activities extending this attach the context returned by LocaleChangeHelper.wrap
 * rather than the one the system supplies.
 */
package com.quavinia.touchlock.lite.base;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseAppCompatActivity extends AppCompatActivity {

	@Override
	protected void attachBaseContext(final Context newBase) {
		super.attachBaseContext(LocaleChangeHelper.wrap(newBase));
	}

}
