/*
 * Base for plugins bound to a CustomMapFragment and a view, holding both for subclasses.
 * Subclasses implement the hooks for views, colors, location updates, reach checks, button
 * visibility, labels, map layers, level filtering, configuration and stopping AR.
 */
package com.galvetro.sdk;

import android.view.View;

import com.galvetro.sdk.data.model.VenueLocation;

import java.util.Map;

abstract class FragmentPlugin {

    /**
     * Tag under which a subclass puts its child fragment into the fragment manager.
     */
    protected static final String FRAGMENT_TAG = "com.galvetro.fragmentar";

    protected CustomMapFragment fragment;
    protected View view;
    protected final boolean visible = true;

    public FragmentPlugin(CustomMapFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    abstract void initViews(int textColor, int backgroundTint);
    abstract void setHostVisible(boolean visible);
    abstract void setupButtonListener();
    abstract void setTextColor(int color);
    abstract void setBackgroundTint(int color);
    abstract void updateLocation(VenueLocation location);
    abstract boolean isWithinReachDistance(double distanceMeters);
    abstract void setButtonVisible(boolean visible);
    abstract void updateDestinationLabel();
    abstract void applyConfiguration(Map<String, Object> config);
    abstract void addMapLayers();
    abstract void filterAlarmLevel(Integer level);
    abstract void stopAr();

}
