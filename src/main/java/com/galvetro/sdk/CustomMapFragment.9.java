package com.galvetro.sdk;
import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Tenant;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.sdk.data.model.Instruction;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.sdk.voice.PathInstructionVoice;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@SuppressLint({"NewApi", "CheckResult", "DefaultLocale"})
public class CustomMapFragment extends Fragment {

    private DataApi dataApi;


    private TextView statusText;
    private ImageButton locateButton;
    private float markerScale;
    private FeatureCollection markersCollection;
    private final String imageIdKey;
    private final String imageNameKey;
    private final String imageScaleKey;
    private final String imageZOrderKey;
    private int regainFollowDuringNavigationPeriodMsec;
    private boolean realignUserHeadingWhenAutoFollow;
    private io.reactivex.disposables.c_2 demonstrationDisposable;

    private AtomicReference<LinkedList<PolygonPoints>> pendingCallbacks;

    private PathInstructionVoice pathInstructionVoice;

    private TextView distanceLabel;
    private TextView distanceText3;

    private NavigationCallback navigationCallback;
    private NavigationDemonstrationCallback demonstrationCallback;
    private NavigationMode navigationMode;

    public interface NavigationDemonstrationCallback {
        void onStart(Object startPoint, Object endPoint);

        void onEnd();

        void onFailed();
    }

    public interface NavigationCallback {

        void onStart(Object endPoint);

        void onProgress(double progress, boolean itemSwitched, boolean itemFinished);

        void onArrive();

        void onFailed();

        void onEnd();
    }
    private enum NavigationMode {
        None,
        Demonstration,
        FromCurLocBegin,
        FromCurLocContinue
    }

    private void updateAnimatedLine(io.reactivex.schedulers.d_2 periodicUpdateTime) throws Exception {
        LinkedList<PolygonPoints> pendingCallback = pendingCallbacks.get();
        if (pendingCallback == null) {
            return;
        }

        // Each line grows by one point per tick and restarts once its route is exhausted
        List<List<Point>> currentList = new LinkedList<>();
        for (PolygonPoints pendingCallback1: pendingCallback) {
            // A line whose points are all shown is cleared and starts again from the first route
            // point. An empty route throws here, because get(0) is then out of range.
            if (pendingCallback1.index == pendingCallback1.route.size()) {
                pendingCallback1.boundary.clear();
                pendingCallback1.index = 0;
            }

            // Points are inserted at the front, so the newest point comes first. With a 3-point
            // route, successive ticks give lines of 1, 2 and 3 points, then 1 again.
            pendingCallback1.boundary.add(0, pendingCallback1.route.get(pendingCallback1.index));
            // The same boundary list is handed over on every tick, so it keeps growing until it is
            // reset.
            currentList.add(pendingCallback1.boundary);
            pendingCallback1.index ++;
        }

        setGeoJsonSourceData("animated-line-source",
                MultiLineString.fromLngLats(currentList));
    }

    private String validateRange(double value, String propertyName) {
        // NaN needs its own check because every comparison with NaN is false. Both bounds are
        // inclusive. Returns null when the value is valid, otherwise the message.
        if (Double.isNaN(value) || value < 0 || value > 25.5) {
            // The default locale is used, so the decimal separator may be a comma.
            return String.format("%s must be between %.1f and %.1f", propertyName, 0f, 25.5f);
        }
        return null;
    }

    private void stopNavigation() {
        // The mode is read before cleanup, so the choice of callback does not depend on what
        // cleanup does to navigationMode.
        NavigationMode mode = navigationMode;
        if (mode == NavigationMode.None) {
            return;
        }

        cleanUpNavigation();

        if (mode == NavigationMode.Demonstration) {
            // 触发演示回调
            if (demonstrationCallback != null) {
                demonstrationCallback.onEnd();
            }
        } else {
            // 触发导航回调
            if (navigationCallback != null) {
                navigationCallback.onEnd();
            }
        }
    }

    private void restartTimer(boolean cancel) {

        // Any running timer is always disposed first, so at most one exists. When cancel is true,
        // the method only stops the timer.
        if (demonstrationDisposable != null) {
            demonstrationDisposable.h();
        }
        demonstrationDisposable = null;
        if (cancel){
            return;
        }

        // A period of zero or less leaves no timer running.
        if (regainFollowDuringNavigationPeriodMsec > 0) {
            demonstrationDisposable = io.reactivex.b0_2.f3(regainFollowDuringNavigationPeriodMsec, TimeUnit.MILLISECONDS)
                    .A6()
                    .a4(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .D5(this::onRefreshTick);
        }
    }

    private void addMarker2(LatLng position, int level, int id) {
        // 先移除已有的 marker
        removeMarker2(id, false);
        Feature feature = Feature.fromGeometry(Point.fromLngLat(position.d(), position.c()));
        feature.addNumberProperty("level", level);
        feature.addStringProperty("image_name", "marker-image");
        feature.addNumberProperty("image_scale", markerScale);
        feature.addNumberProperty("image_id", id);
        markersCollection.features().add(feature);
        setGeoJsonSourceData("markers-source", markersCollection);
    }

    private void onRefreshTick(io.reactivex.schedulers.d_2 ticker) throws Exception {
        recenterOnVenue(true, realignUserHeadingWhenAutoFollow);
    }

    private void speakFirstInstruction(int firstTriggerLevelThreshold) {
        pathInstructionVoice.speakInstruction(0, true, null);
        statusText.setVisibility(View.VISIBLE);
        // Requires a non-empty instruction list; get(0) throws otherwise.
        statusText.setText(LocaleHelper.getName(getContext(), ((Instruction) pathInstructionVoice.getInstructionList().get(0)).getMessage()));
    }

    private void removeMarker2(int id, boolean notify) {
        Iterator<Feature> iterator = markersCollection.features().iterator();
        while (iterator.hasNext()) {
            Feature feature = iterator.next();
            // Only the first match is removed, which relies on addMarker2 keeping ids unique.
            if (feature.getNumberProperty("image_id").intValue() == id) {
                iterator.remove();
                break;
            }
        }

        // With notify false, the map source is left stale until the next push.
        if (notify) {
            setGeoJsonSourceData("markers-source", markersCollection);
        }
    }

    private static class DisplayInfo {
        Translatable description;
        Translatable name;
        Translatable address;
    }
    // Any other type yields a DisplayInfo with all fields null.
    private DisplayInfo toDisplayInfo(Object whatever){
        DisplayInfo o = new DisplayInfo();
        if (whatever instanceof Poi) {
            Poi poi = (Poi) whatever;
            Translatable location = poi.getDisplayAddress();
            Translatable fullLocation = poi.getFullLocation();
            o.name = poi.getName();
            // The full location is used only when its English text is non-empty. Otherwise the
            // display address is used, even if null.
            if (fullLocation != null && !TextUtils.isEmpty(fullLocation.getEn())) {
                o.address = fullLocation;
            } else {
                o.address = location;
            }
            String zone = poi.getZoneCode();
            int level = poi.getLevel();
            if (!TextUtils.isEmpty(zone)) {
                Level realLevel = dataApi.getLevelByZoneAndIntLevel(zone, level);
                if (realLevel != null) {
                    o.description = realLevel.getName();
                }
            }
        } else if (whatever instanceof Tenant) {
            Tenant tenant = (Tenant) whatever;
            Translatable location = tenant.getDisplayAddress();
            Translatable fullLocation = tenant.getFullLocation();
            o.name = tenant.getName();
            if (fullLocation != null && !TextUtils.isEmpty(fullLocation.getEn())) {
                o.address = fullLocation;
            } else {
                o.address = location;
            }
            // Tenants always get an empty English description rather than a level name.
            Translatable description = new Translatable();
            description.setEn("");
            o.description = description;
        } else if (whatever instanceof VenueLocation) {
            VenueLocation location = (VenueLocation) whatever;
            Translatable name = new Translatable();
            // Seven decimals, latitude first, for example "(22.3000000, 114.1700000)".
            name.setEn(String.format("(%.7f, %.7f)", location.latitude, location.longitude));
            o.name = name;
            String zone = location.zone;
            int level = location.level;
            if (!TextUtils.isEmpty(zone)) {
                Level realLevel = dataApi.getLevelByZoneAndIntLevel(zone, level);
                if (realLevel != null) {
                    o.address = realLevel.getName();
                    o.description = realLevel.getName();
                }
            }
        } else if (whatever instanceof NodeInPath) {
            NodeInPath node = (NodeInPath) whatever;
            Translatable name = new Translatable();
            name.setEn(String.format("(%.7f, %.7f)", node.realmGet$latitude(), node.realmGet$longitude()));
            o.name = name;
            if (!TextUtils.isEmpty(node.realmGet$section())) {
                // Section is "zone|level"
                String section = node.realmGet$section();
                // The bar is escaped because split takes a regex. For example, "B|2" gives zone
                // "B" and level 2, and any extra parts are ignored.
                String[] sectionParts = section.split("\\|");
                if (sectionParts.length >= 2) {
                    try {
                        String zone = sectionParts[0];
                        int level = Integer.parseInt(sectionParts[1]);
                        Level realLevel = dataApi.getLevelByZoneAndIntLevel(zone, level);
                        if (realLevel != null) {
                            o.address = realLevel.getName();
                            o.description = realLevel.getName();
                        }
                    } catch (Exception ignored) {}
                }
            }
        }
        return o;
    }
}
