/*
 * Activities extending this attach the context LocaleChangeHelper.wrap returns instead of the raw
 * one.
 */
package com.quavinia.touchlock.lite.base;

import android.app.Activity;
import android.content.Context;

public abstract class BaseActivity extends Activity {

	@Override
	protected void attachBaseContext(final Context newBase) {
		super.attachBaseContext(LocaleChangeHelper.wrap(newBase));
	}

}
