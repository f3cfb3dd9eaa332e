// Stand-in for Crashlytics' core kit: only its builder is called.
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public static class Builder {
        public Builder disabled(boolean disabled) {
            // Ignored; in Crashlytics it turns crash reporting off.
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
