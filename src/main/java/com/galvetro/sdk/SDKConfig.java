package com.galvetro.sdk;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The options for the SDK to work.
 * Please use SDKConfig.Builder to set up the options.
 *
 * @see SDKConfig.Builder
 *
 */
public class SDKConfig {

    /**
     * Credentials for the server to authenticate.
     *
     */
    public static class ServerCredential {
        public final String username;
        public final String password;
        public final String clientId;
        public final String clientSecret;

        /**
         * Values are kept exactly as passed. getServerCredential passes the config fields, which
         * are "" unless the builder set them.
         */
        public ServerCredential(String username, String password, String clientId, String clientSecret) {
            this.username = username;
            this.password = password;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }
    }

    public enum MockLocationMode {
        /**
         * Mock current location will not be visible.
         */
        Disabled,
        /**
         * Mock current location will be shown on map and move randomly.
         */
        Random,
        /**
         * Mock current location will be shown on map and controlled manually.
         */
        Manual;
    }

    public enum OptionalApi {
        /**
         * Notification service.
         */
        Notification,

        /**
         * Device information service.
         */
        Device,

        /**
         * Allow the SDK to pull landmark information from the server.
         */
        Landmark,

        /**
         * Allow the SDK to pull office information from the server.
         */
        Office,

        /**
         * Allow the SDK to pull hotel information from the server.
         */
        Hotel,

        /**
         * Allow the SDK to pull service location information from the server.
         */
        Service,

        /**
         * Allow the SDK to pull "special" location information from the server.
         */
        Special,

        /** Allow the SDK to pull "special deals" information from the server */
        Deal,
    }

    /**
     * Builder class for SDKConfig
     *
     */
    public static class Builder {
        /**
         * Every builder call changes this one instance, and build() returns it as is. Calls made
         * after build() still change the returned config.
         */
        private SDKConfig config;

        public Builder() {
            config = new SDKConfig();
        }

        /**
         * The base URL of the server.
         * @param  baseUrl  The server URL; empty values are ignored
         * @return builder   The builder itself
         */
        public Builder withBaseHostUrl(String baseUrl) {
            // TextUtils.isEmpty is true for null and "". Such values keep the previous URL, so
            // once a URL is set it cannot be cleared.
            if (!TextUtils.isEmpty(baseUrl)) {
                config.baseHostUrl = baseUrl;
            }
            return this;
        }

        /**
         * The credentials for the server to authenticate the app.
         * Empty values are ignored.
         *
         * @param  username      User name
         * @param  password      Password
         * @param  clientId      The client ID of client application
         * @param  clientSecret  The secret associated with client ID
         * @return builder       The builder itself
         */
        public Builder withCredentials(String username, String password, String clientId, String clientSecret) {
            // Each field is checked on its own, so a call with some empty arguments overwrites
            // only the non-empty ones.
            if (!TextUtils.isEmpty(username)) {
                config.username = username;
            }
            if (!TextUtils.isEmpty(password)) {
                config.password = password;
            }
            if (!TextUtils.isEmpty(clientId)) {
                config.clientId = clientId;
            }
            if (!TextUtils.isEmpty(clientSecret)) {
                config.clientSecret = clientSecret;
            }
            return this;
        }

        public Builder withVenueCode(String venueCode) {
            if (!TextUtils.isEmpty(venueCode)) {
                config.venueCode = venueCode;
            }
            return this;
        }

        /**
         * Set up optional sdk service(s).
         * @see OptionalApi
         *
         * @param  services  One or more optional service(s).
         * @return builder   The builder itself.
         */
        public Builder withOptionalApis(OptionalApi... services) {
            // The values are added to a set, so duplicates collapse. Earlier calls are never
            // cleared, and calling with no arguments adds nothing.
            config.optionalApis.addAll(Arrays.asList(services));
            return this;
        }

        /**
         * Set up the apis that show the tenant information on the map.
         * @param enabled  Set to true to enable tenant APIs; set to false to disable them.
         * @return builder   The builder itself.
         */
        public Builder withTenantApisEnabled(boolean enabled) {
            // Only these five are switched. Notification, Device and Deal are left as they are.
            // When this is combined with withOptionalApis, the later call wins for these five.
            List<OptionalApi> apis = Arrays.asList(
                    OptionalApi.Hotel, OptionalApi.Landmark, OptionalApi.Office,
                    OptionalApi.Service, OptionalApi.Special);
            if (enabled) {
                config.optionalApis.addAll(apis);
            } else {
                config.optionalApis.removeAll(apis);
            }
            return this;
        }

        /**
         * Use custom map style.
         *
         * @param  customStyle  The customized map style
         * @return builder      The builder itself.
         */
        public Builder withCustomStyle(String customStyle) {
            // Stored as given, including null or empty, unlike the other string setters.
            config.customStyle = customStyle;
            return this;
        }

        /**
         * Use Bluetooth for the native SDK location engine which helps finding the device
         * location within the venue.
         *
         * @param enabled   Set to true to use ble for location engine; set to false otherwise.
         * @return builder  The builder itself.
         */
        public Builder withBleForLocationEngineEnabled(boolean enabled) {
            config.useBleForLocationEngine = enabled;
            return this;
        }

        /**
         * Enable Mock location feature.
         *
         * @param  mode  Mock location feature mode
         * @return builder  The builder itself
         */
        public Builder withMockLocationMode(MockLocationMode mode) {
            config.mockLocationMode = mode;
            return this;
        }

        /**
         * Build the configuration.
         *
         * @return sdkConfig  The SDKConfig object just built.
         */
        public SDKConfig build() {
            return config;
        }
    }

    /**
     * The string fields start as "", and the builder never stores null or empty into them. That
     * lets equals call .equals on them without null checks.
     */
    private String baseHostUrl = "";
    private String venueCode = "";

    private String username = "";
    private String password = "";
    private String clientId = "";
    private String clientSecret = "";

    private Set<OptionalApi> optionalApis = new HashSet<>();
    /**
     * customStyle may be null, and equals leaves it out.
     */
    private String customStyle = null;

    private boolean useBleForLocationEngine = false;
    private MockLocationMode mockLocationMode = MockLocationMode.Disabled;

    private SDKConfig() {
    }

    public String getBaseHostUrl() {
        return baseHostUrl;
    }

    public String getVenueCode() {
        return venueCode;
    }

    /**
     * Read-only view of the live set, so builder calls made after build() show through it.
     */
    public Set<OptionalApi> getEnabledOptionalApis() {
        return Collections.unmodifiableSet(optionalApis);
    }

    public String getCustomStyle() {
        return customStyle;
    }

    public boolean isUseBleForLocationEngineEnabled() {
        return useBleForLocationEngine;
    }

    public MockLocationMode getMockLocationMode() {
        return mockLocationMode;
    }

    /**
     * Returns a new holder on every call, filled with the current values.
     */
    public ServerCredential getServerCredential() {
        return new ServerCredential(username, password, clientId, clientSecret);
    }

    /**
     * customStyle is not compared, so two configs that differ only in style are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof SDKConfig)) {
            return false;
        }

        SDKConfig target = (SDKConfig) obj;

        return baseHostUrl.equals(target.baseHostUrl)
                && venueCode.equals(target.venueCode)
                && username.equals(target.username)
                && password.equals(target.password)
                && clientId.equals(target.clientId)
                && clientSecret.equals(target.clientSecret)
                && useBleForLocationEngine == target.useBleForLocationEngine
                && mockLocationMode == target.mockLocationMode
                && optionalApis.equals(target.optionalApis);
    }
}
