package com.galvetro.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of DataApi and LocationEngine. Changes to the instance and config go through
 * instanceLock.
 */
public class SDK {
    private static SDK instance;
    private static final Object instanceLock = new Object();
    private static SDKConfig currentConfig;
    private static boolean allowReinitialization;

    private static final List<NavigationResetListener> initListeners = new ArrayList<NavigationResetListener>();

    /**
     * The data api.
     */
    private DataApi dataApi;

    /**
     * The location engine.
     */
    private LocationEngine locationEngine;

    private SDK(Context context, SDKConfig config) {
        dataApi = new DataApi(context,config);
        locationEngine = new LocationEngine(context,dataApi,config.isUseBleForLocationEngineEnabled(),config.getMockLocationMode());
    }

    // A trivial mechanism that gets notified when the SDK singleton instance changes (due to re-initialization)
    static void registerInitListener(NavigationResetListener listener) {
        if (listener == null)
            return;
        // Duplicates are ignored, so each listener is called once per initialization.
        synchronized (initListeners) {
            if (initListeners.contains(listener))
                return;
            initListeners.add(listener);
        }
    }

    static void unregisterInitListener(NavigationResetListener listener) {
        if (listener == null)
            return;
        synchronized (initListeners) {
            initListeners.remove(listener);
        }
    }

    /**
     * Gets current app configuration
     * @return Null if the app has not been initialized. Otherwise the configuration passed to initialize()
     */
    @Nullable
    public static SDKConfig getCurrentConfig() {
        synchronized (instanceLock) {
            return currentConfig;
        }
    }

    /**
     * Return a singleton instance of SDK for application.
     *
     * @return the instance
     */
    public static SDK getInstance() {
        synchronized (instanceLock) {
            if (null == instance) {
                // ExceptionInInitializerError is an Error, so callers catching Exception will not
                // catch it.
                throw new ExceptionInInitializerError("SDK not initialized. Run SDK.initialize() before getting an SDK instance");
            }
            return instance;
        }
    }

    /**
     * Returns the existing instance unchanged when config equals the current one and
     * re-initialization is not allowed. Listeners are then not signalled.
     */
    public static SDK initialize(@NonNull Context context, @NonNull SDKConfig config) {
        boolean signalListeners = false;
        SDK sdk;
        synchronized (instanceLock) {
            if (context == null)
                throw new IllegalArgumentException("context must not be null");
            if (config == null)
                throw new IllegalArgumentException("config must not be null");

            if (currentConfig == null || allowReinitialization || !currentConfig.equals(config)) {
                // The old engine is stopped before it is replaced, otherwise its positioning
                // engine would keep running with nothing left to stop it.
                if (instance != null)
                    instance.locationEngine.stopImmediately();
                instance = new SDK(context,config);
                currentConfig = config;

                // Force initialization of components by explicitly calling their initialization API
                instance.dataApi.initialize();
                instance.locationEngine.initialize();

                signalListeners = true;
            }
            sdk = instance;
        }

        // Listeners run outside instanceLock, so one that calls getInstance() or initialize() does
        // not wait on it.
        if (signalListeners) {
            synchronized (initListeners) {
                    for (NavigationResetListener listener : initListeners)
                        listener.onInitialized();
            }
        }

        return sdk;
    }

    /**
     * Check to determine if re-initialization is allowed if configuration does not change.
     *
     * @return the flag
     */
    public static boolean isAllowReinitialization() {
        return allowReinitialization;
    }

    /**
     * Set flag to allow re-initialization if configuration does not change.
     *
     * @param flag the flag
     */
    public static void setAllowReinitialization(boolean flag) {
        allowReinitialization = flag;
    }

    /**
     * Get the Data API.
     *
     * @return Data API
     */
    public DataApi getDataApi() {
        return dataApi;
    }

    /**
     * Get the Location Engine.
     *
     * @return Location Engine.
     */
    public LocationEngine getLocationEngine() {
        return locationEngine;
    }

    interface NavigationResetListener {
        void onInitialized();
    }
}
