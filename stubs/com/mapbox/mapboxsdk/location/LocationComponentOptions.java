// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): location puck options.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {

    private final boolean accuracyAnimationEnabled;
    private final boolean enableStaleState;

    private LocationComponentOptions(Builder builder) {
        this.accuracyAnimationEnabled = builder.accuracyAnimationEnabled;
        this.enableStaleState = builder.enableStaleState;
    }

    /**
     * The context is unused here, while Mapbox takes the builder's defaults from the context's
     * theme attributes.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private boolean accuracyAnimationEnabled = true;
        private boolean enableStaleState = true;

        Builder() {
        }

        public Builder accuracyAnimationEnabled(boolean accuracyAnimationEnabled) {
            this.accuracyAnimationEnabled = accuracyAnimationEnabled;
            return this;
        }

        public Builder enableStaleState(boolean enabled) {
            this.enableStaleState = enabled;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
