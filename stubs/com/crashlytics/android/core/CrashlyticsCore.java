// Stand-in for com.crashlytics.android.core.CrashlyticsCore (Fabric).
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
    public static class Builder {
        /**
         * The flag is ignored.
         */
        public Builder disabled(boolean isDisabled) { return this; }
        public CrashlyticsCore build() { return new CrashlyticsCore(); }
    }
}
