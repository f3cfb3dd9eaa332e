/*
 * Services extending this attach the context LocaleChangeHelper.wrap returns instead of the one
 * the system passes in.
 */
package com.quavinia.touchlock.lite.base;

import android.app.Service;
import android.content.Context;

public abstract class BaseService extends Service {

	@Override
	protected void attachBaseContext(final Context newBase) {
		super.attachBaseContext(LocaleChangeHelper.wrap(newBase));
	}

}
