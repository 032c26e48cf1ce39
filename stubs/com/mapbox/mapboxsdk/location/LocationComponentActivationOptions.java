// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): location component activation options.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponentActivationOptions {

    final Style style;
    final LocationComponentOptions locationComponentOptions;
    final LocationEngine locationEngine;

    private LocationComponentActivationOptions(Builder builder) {
        this.style = builder.style;
        this.locationComponentOptions = builder.locationComponentOptions;
        this.locationEngine = builder.locationEngine;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder(style);
    }

    public static class Builder {

        private final Style style;
        private LocationComponentOptions locationComponentOptions;
        private LocationEngine locationEngine;

        Builder(Style style) {
            this.style = style;
        }

        public Builder locationComponentOptions(LocationComponentOptions locationComponentOptions) {
            this.locationComponentOptions = locationComponentOptions;
            return this;
        }

        public Builder locationEngine(LocationEngine locationEngine) {
            this.locationEngine = locationEngine;
            return this;
        }

        /**
         * Nothing is checked here, while Mapbox's build rejects a null style or one that is not
         * fully loaded.
         */
        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(this);
        }
    }
}
