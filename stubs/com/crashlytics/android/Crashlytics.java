// Stand-in for Crashlytics: a kit object handed to Fabric; no crash is reported anywhere.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    public static class Builder {
        /**
         * Ignores the core kit, which Crashlytics uses to enable or disable reporting.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
