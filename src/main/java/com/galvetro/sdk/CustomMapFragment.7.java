package com.galvetro.sdk;
import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import annotation.Nullable;

import com.galvetro.sdk.data.db.realm.Bounding;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.sdk.views.CustomSpinner;
import com.galvetro.sdk.voice.PathInstructionVoice;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.plugins.markerview.MarkerView;
import com.mapbox.mapboxsdk.plugins.markerview.MarkerViewManager;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressLint({"NewApi", "CheckResult", "DefaultLocale"})
public class CustomMapFragment extends Fragment {
	private static final String TAG = "CustomMapFragment";

	/**
	 * Bundle arguments
	 */
	private static final String BUNDLE_KEY_CAMERA_MIN_ZOOM = "cameraMinZoom";
	private static final String BUNDLE_KEY_CAMERA_MAX_ZOOM = "cameraMaxZoom";

	private static final FeatureCollection EMPTY_COLLECTION = FeatureCollection.fromFeatures(new Feature[0]);

	private Expression levelFilter;
	private Expression routeLevelFilter;
	private PathInstructionVoice pathInstructionVoice;

	private View overlayView;

	private ImageButton locateButton;
	private TextView titleText;
	private CustomSpinner levelSpinner;
	private MapView mapView;

	/**
	 * Data API
	 */
	private DataApi dataApi;
	private DataLoadCallback dataUpdateCallback;

	/**
	 * Data API Sections by zone id
	 */
	private Map<String, Section> sectionsByZone;

	ViewGroup bottomPanel;

	private TextView statusText;

	private TextView distanceText3;

	private Button actionButton;
	private ViewGroup bottomPanel2;
	private ArViewPlugin arViewPlugin;

	/**
	 * Data API Polygons by zone id
	 */
	private Map<String, Polygon> polygonsByZone;

	/**
	 * Data API Levels by zone id
	 */
	private Map<String, List<Level>> levelsByZone;

	/*
	 *  Easier lookup to find level with id
	 * */
	Map<String, Map<Integer, Level>> levelsByZoneAndId;

	private LatLngBounds displayBounds;
	private LatLngBounds cameraBounds;

	/**
	 * Map Box Objects
	 */
	private Style mapStyle;
	private MapboxMap mapboxMap;
	private MarkerViewManager markerViewManager;
	private MarkerView markerView;

	private enum RouteStatus {
		NOT_STARTED,
		ONGOING,
		SUCCESS,
		FAILED,
	}

	private final String imageIdKey;
	private final String imageNameKey;
	private final String imageScaleKey;
	private final String imageZOrderKey;
	private final String imageLevelKey;
	private final int textColor;
	private final int textHaloColor;
	private final int iconSize;
	private int currentRequestId;

	private String styleUrl;
	private String currentStepId;
	private boolean autoFollow;	

	/**
	 * Camera and UI preferences
	 */
	private double minZoom;
	private double maxZoom;
	private double minTilt;
	private double maxTilt;
	private boolean compassEnabled;
	private boolean tiltGestureEnabled;
	private boolean rotateGestureEnabled;

	private int compassGravity;
	private boolean zoneLabelEnabled;
	private boolean toggleLocationButtonEnabled;
	private boolean floorSelectorEnabled;
	private int locationButtonGroupGravity;
	private int zoneLabelGravity;

	Translatable currentMiddle;
	Translatable arrivalMessage;
	private Drawable demoMarker;
	private float demoMarkerScaleFactor;
	private int navigationLineColor;
	private int navigationInstructionOverlayStyle;
	private int levelSpinnerGravity;

	boolean navigationBannerEnabled;
	
	private NavigationCallback navigationCallback;
	private NavigationDemonstrationCallback demonstrationCallback;

	private io.reactivex.disposables.c_2 loadSubscription;
	private FeatureCollection customMarkers;

	private final Style.OnStyleLoaded styleListener;
	private final MapboxMap.e_2 cameraIdleListener;
	private final MapboxMap.r_2 moveListener;
	private final MapboxMap.o_3 mapClickHandler;

	public interface NavigationDemonstrationCallback {
		void onStart(Object start, Object destination);
		void onEnd();
		void onFailed();
	}

	public interface NavigationCallback {
		void onStart(Object destination);
        void onProgress(double bearing, boolean isAutoFollow, boolean shouldSpeak);
		void onArrive();
		void onFailed();
		void onEnd();
	}

	@SuppressLint("DefaultLocale")
	private void applyMapOptions() {
		Resources r = getResources();
		Bundle args = getArguments();
        if (zoneLabelEnabled) {
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.INVISIBLE);
        }
        applyGravityLayout(zoneLabelGravity, titleText, r.getDimensionPixelSize(R.dimen.cpn_txtzone_margin));

        if (floorSelectorEnabled) {
            levelSpinner.setVisibility(View.VISIBLE);
        } else {
            levelSpinner.setVisibility(View.INVISIBLE);
        }

        mapView.setVisibility(View.VISIBLE);
		overlayView.setVisibility(View.VISIBLE);
		applyGravityLayout(locationButtonGroupGravity, overlayView, r.getDimensionPixelSize(R.dimen.cpn_buttons_column_margin));

		if (toggleLocationButtonEnabled) {
			locateButton.setVisibility(View.VISIBLE);
		} else {
			locateButton.setVisibility(View.INVISIBLE);
		}


		UiSettings uiSettings = mapboxMap.r0();
		uiSettings.E0(false);
		uiSettings.m0(false);
		uiSettings.r0(compassEnabled);

		uiSettings.t0(compassGravity);
		uiSettings.N0(tiltGestureEnabled);
		uiSettings.J0(rotateGestureEnabled);

		// The camera is confined to the venue bounds only while auto-follow is on; null lifts the
		// limit.
		if (autoFollow) {
			cameraBounds = displayBounds;
		} else {
			cameraBounds = null;
		}
		mapboxMap.u1(cameraBounds);


		String minTiltFieldName;
		// NaN marks an unset preference. The resource value is written back into the field, so a
		// later call treats it as set and names it "minTiltPreference" in errors.
		if (Double.isNaN(minTilt)) {
			minTiltFieldName = "cpn_mapview_camera_min_tilt";
			minTilt = readDoubleDimension(r, R.dimen.cpn_mapview_camera_min_tilt);
		} else {
			minTiltFieldName = "minTiltPreference";
		}
		// validate value
		String errMsg = validateTilt(minTilt, minTiltFieldName);
		if (errMsg != null) {
			throw new IllegalArgumentException(errMsg);
		}


		String maxTiltFieldName;
		if (Double.isNaN(maxTilt)) {
			maxTiltFieldName = "cpn_mapview_camera_max_tilt";
			maxTilt = readDoubleDimension(r, R.dimen.cpn_mapview_camera_max_tilt);
		} else {
			maxTiltFieldName = "maxTiltPreference";
		}

		// validate value
		errMsg = validateTilt(maxTilt, maxTiltFieldName);
		if (errMsg != null) {
			throw new IllegalArgumentException(errMsg);
		}

		if (minTilt > maxTilt) {
			throw new IllegalArgumentException(String
					.format("%s must not be larger than %s", minTiltFieldName, maxTiltFieldName));
		}

		mapboxMap.x1(minTilt);
		mapboxMap.v1(maxTilt);

		// Read camera zoom limits: preference, then bundle argument, then resource

		String minZoomFieldName;
		if (Double.isNaN(minZoom)) {
			if (args.containsKey(BUNDLE_KEY_CAMERA_MIN_ZOOM)) {
				minZoom = args.getDouble(BUNDLE_KEY_CAMERA_MIN_ZOOM);
				minZoomFieldName = "BUNDLE_KEY_CAMERA_MIN_ZOOM";
			} else {
				// Resource zoom limits are integers, so only whole zoom levels come from there;
				// preferences and bundle arguments may be fractional.
				minZoom = r.getInteger(R.integer.cpn_mapview_camera_min_zoom);
				minZoomFieldName = "cpn_mapview_camera_min_zoom";
			}
		} else {
			minZoomFieldName = "minZoomPreference";
		}

		// validate value
		errMsg = validateRange(minZoom, minZoomFieldName);
		if (errMsg != null) {
			throw new IllegalArgumentException(errMsg);
		}


		String maxZoomFiedName;
		if (Double.isNaN(maxZoom)) {
			if (args.containsKey(BUNDLE_KEY_CAMERA_MAX_ZOOM)) {
				maxZoom = args.getDouble(BUNDLE_KEY_CAMERA_MAX_ZOOM);
				maxZoomFiedName = "BUNDLE_KEY_CAMERA_MAX_ZOOM";
			} else {
				maxZoom = r.getInteger(R.integer.cpn_mapview_camera_max_zoom);
				maxZoomFiedName = "cpn_mapview_camera_max_zoom";
			}
		} else {
			maxZoomFiedName = "maxZoomPreference";
		}

		errMsg = validateRange(maxZoom, maxZoomFiedName);
		if (errMsg != null) {
			throw new IllegalArgumentException(errMsg);
		}

		// A zoom error thrown here leaves the tilt limits already applied above in place.
		if (minZoom > maxZoom) {
			throw new IllegalArgumentException(String
					.format("%s must not be larger than %s", minZoomFieldName, maxZoomFiedName));
		}

		mapboxMap.y1(minZoom);

		mapboxMap.w1(maxZoom);

	}

	/**
	 * Split data into respective zones
	 */

	@SuppressLint("ClickableViewAccessibility")
	private void buildZoneData() {
		// Build Sections
	    List<Section> roomList = dataApi.getSections();
		// The maps are cleared first so a rebuild replaces the old zones. A zone code seen twice
		// keeps the last section.
		sectionsByZone.clear();
		polygonsByZone.clear();
		LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
		for (Section s : roomList) {
			List<List<Point>> polygons = new ArrayList<List<Point>>();
			boolean useBounding = true;
			try {
				Bounding bounding = s.getBounding();
				if (bounding.getType().equals("Polygon")) {
					List<Point> polygon = new ArrayList<Point>();
					// Coordinates are a flat [lng, lat, ...] list. An odd count or a non-Double
					// entry throws here, and the catch switches to the WSEN rectangle. The polygon
					// is added only after the loop, so a partial outline is never kept.
					for (int i = 0; i < bounding.getCoordinates().size(); i = i+2) {
						Double lng = (Double)bounding.getCoordinates().get(i);
						Double lat = (Double)bounding.getCoordinates().get(i+1);
						polygon.add(Point.fromLngLat(lng, lat));
					}
					polygons.add(polygon);
					useBounding = true;
				} else {
					useBounding = false;
					Log.e(TAG, String.format(
							"Section %s: Cannot use polygon bounding because bounding.type is not 'Polygon'. Fallback to WSEN",
							s.getZoneCode()));
				}
			} catch (Exception ex) {
				useBounding = false;
				Log.e(TAG, String.format(
						"Section %s: Cannot use polygon bounding due to corrupted processing. Fallback to WSEN",
						s.getZoneCode()));
				ex.printStackTrace();
			}

			// WSEN is read outside the try, so every section needs four numeric entries in west,
			// south, east, north order even when its polygon is usable.
			Double left = (Double) s.getWsen().get(0);
			Double bottom = (Double)s.getWsen().get(1);
			Double right = (Double)s.getWsen().get(2);
			Double top = (Double) s.getWsen().get(3);
			Point leftTop = Point.fromLngLat(left, top);
			Point rightTop = Point.fromLngLat(right, top);
			Point rightBottom = Point.fromLngLat(right, bottom);
			Point leftBottom = Point.fromLngLat(left, bottom);
			if (!useBounding) {
				polygons = new ArrayList<List<Point>>();
				// leftTop is repeated at the end to close the ring, as GeoJSON polygons require.
				polygons.add(Arrays.asList(leftTop, rightTop, rightBottom, leftBottom, leftTop));
			}

			this.sectionsByZone.put(s.getZoneCode(), s);
			this.polygonsByZone.put(s.getZoneCode(), Polygon.fromLngLats(polygons));
			// Display bounds grow from each section's WSEN corners, not from its polygon outline.
			latLngBoundsBuilder.b(new LatLng(leftTop.latitude(), leftTop.longitude()));
			latLngBoundsBuilder.b(new LatLng(rightBottom.latitude(), rightBottom.longitude()));
		}
		displayBounds = latLngBoundsBuilder.a();


		levelsByZone.clear();
		levelsByZoneAndId.clear();

		for (Level level : dataApi.getLevels()) {
			String zoneId = level.getZoneCode();
			if (!levelsByZone.containsKey(zoneId)) {
				levelsByZone.put(zoneId, new ArrayList<>());
				levelsByZoneAndId.put(zoneId, new HashMap<>());
			}
			levelsByZone.get(zoneId).add(level);
			// A repeated level number within a zone stays twice in the list, but only the last one
			// is found by id.
			levelsByZoneAndId.get(zoneId).put(level.getLevel(), level);
		}

		for (List<Level> levels : levelsByZone.values()) {
			Collections.sort(levels, (level1, level2) -> {
				return compareLevels(level1, level2);
			});
		}
	}

    /**
     *Update distance text UI and notify AR view if available.
     */
    private void updateDistanceText() {
        // The value shown is `bearing` rounded to whole meters, for example 12.5 becomes "13m".
        // NaN or infinity blanks the text instead of showing "NaNm".
        if (Double.isNaN(bearing) || Double.isInfinite(bearing)) {
            distanceText3.setText("");
        } else {
            long dist = Math.round(bearing);
            distanceText3.setText(dist + "m");
        }
        if (arViewPlugin != null) {
            arViewPlugin.updateDestinationLabel();
        }
    }

	private RouteStatus navigationState;

	// The same padding is used on all four sides.
	public void fitCameraInBoundingBox(List<Double> coordinates, int padding, MapboxMap.CancelableCallback callback) {
		fitCameraInBoundingBox(coordinates, padding, padding, padding, padding, callback);
	}

	public void fitCameraInBoundingBox(List<Double> coordinates, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, MapboxMap.CancelableCallback callback) {
		LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
		// Coordinates alternate lng, lat while LatLng takes latitude first, hence the swapped
		// order. An odd size throws.
		for (int i = 0; i < coordinates.size(); i = i + 2) {
			double lng = coordinates.get(i);
			double lat = coordinates.get(i + 1);
			latLngBoundsBuilder.b(new LatLng(lat, lng));
		}
		LatLngBounds latLngBounds = latLngBoundsBuilder.a();
		mapboxMap.v(CameraUpdateFactory.g(latLngBounds, paddingLeft, paddingTop, paddingRight, paddingBottom), callback);
	}

	public void setMarkerView(View view, LatLng at, MarkerView.a_2 clickEvent) {
		if (getContext().getResources().getBoolean(R.bool.cpn_enable_marker_view)) {
			// Only one marker view exists at a time, so the previous one is removed before the new
			// one is added. When cpn_enable_marker_view is false the call does nothing.
			if (markerView != null) {
				markerViewManager.c(markerView);
			}
			markerView = new MarkerView(at, view);
			if (clickEvent != null) {
				markerView.c(clickEvent);
			}
			markerViewManager.a(markerView);
		}
	}

	public void setPoiMarker(Drawable drawable, float scale) {
		this.demoMarker = drawable;
		this.demoMarkerScaleFactor = scale;
	}

	@Deprecated
	public void navigateFromCurrentLocation(Poi poi) {
		navigateFromCurrentLocation(poi, false);
	}

	@Deprecated
	public void navigateFromCurrentLocation(Poi poi, boolean disabledPath) {
		Map<String, Object> options = new HashMap<>();
		options.put("disabledPath", disabledPath);
		navigateFromCurrentLocation(poi, options);
	}

	private void runNavigationInBackground(NavigationSession session) {
		Schedulers.a().f(() ->
				startNavigationFromLocation(session)
		);
	}

	private void notifyNavigationFailed(NavigationSession session) {
		// Demonstration failures go only to demonstrationCallback; navigationCallback never hears
		// of them.
		if (session.mode == NavigationMode.Demonstration) {
			if (demonstrationCallback != null) {
				demonstrationCallback.onFailed();
			}
			return;
		}
		if (navigationCallback != null) {
			navigationCallback.onFailed();
		}
	}

	// Nulling the field makes a second call a no-op.
	private void disposeRouteSubscription() {
		if (loadSubscription != null) {
			loadSubscription.h();
		}
		loadSubscription = null;
	}

	// Every marker whose image_name matches is removed, not just the first. The source is
	// refreshed only when something was removed, and a null or empty name returns false.
	public boolean removeCustomMarker(String imageName) {
		boolean empty = TextUtils.isEmpty(imageName);
		boolean removed = false;
		if (empty) {
			return false;
		}
		Iterator<Feature> iterator = customMarkers.features().iterator();
		while (iterator.hasNext()) {
			if (imageName.equals(iterator.next().getStringProperty("image_name"))) {
				iterator.remove();
				removed = true;
			}
		}
		if (removed) {
			updateSourceData("customer-markers-source", customMarkers);
		}
		return removed;
	}

	@Deprecated
	public void demonstrateNavigation(Poi from, Poi to) {
		Map<String, Object> options = new HashMap<>();
		options.put("disabledPath", false);
		demonstrateNavigation(from, to, options);
	}

	@Deprecated
	public void demonstrateNavigation(Poi from, Poi to, boolean disabledPath) {
		// This overload throws while navigationMode is anything but None.
		if (navigationMode != NavigationMode.None) {
			throw new RuntimeException("You need to cancel ongoing navigation first");
		}
		Map<String, Object> options = new HashMap<>();
		options.put("disabledPath", disabledPath);
		demonstrateNavigation(from, to, options);
	}

	private void runDemonstrationInBackground(NavigationSession session) {
		Schedulers.a().f(() ->
				startDemonstration(session)
		);
	}

	private void onFollowButtonClick(View v) {
		// Auto-follow toggles only once a route has succeeded. Clicks during NOT_STARTED, ONGOING
		// or FAILED are ignored.
		if (navigationState == RouteStatus.SUCCESS) {
			setAutoFollowState(!autoFollowEnabled);
		}
	}

	private boolean autoFollowEnabled;

	private Map loadIcons(int id) throws Exception {
		Map<String, Bitmap> result = new HashMap<>();
		// && binds tighter than ||, so icons load only when the id still matches the latest
		// request and the route is ONGOING or SUCCESS. Otherwise an empty map is returned, for
		// example for request id 3 when currentRequestId is 4.
		if (currentRequestId != id || navigationState != RouteStatus.SUCCESS && navigationState != RouteStatus.ONGOING) {
			return result;
		}

		for (Map.Entry<String, File> image : dataApi.getAllCategoryIconFile().entrySet()) {
			Bitmap bitmap = BitmapFactory.decodeFile(image.getValue().getPath());
			// Files that fail to decode are logged and left out rather than aborting the whole
			// load.
			if (bitmap != null) {
				result.put(image.getKey(), bitmap);
			} else {
				Log.e(TAG, "Failed to load category icon " + image.getKey());
			}
		}

		// POI icons go in after category icons, so a POI icon with the same key replaces the
		// category one.
		for (Map.Entry<String, File> image : dataApi.getPoiIconFiles().entrySet()) {
			Bitmap bitmap = BitmapFactory.decodeFile(image.getValue().getPath());
			if (bitmap != null) {
				result.put(image.getKey(), bitmap);
			} else {
				Log.e(TAG, "Failed to load POI icon " + image.getKey());
			}
		}
		return result;
	}

	@Deprecated
	public void goToPosition(VenueLocation venue, int bearing, int durationInMs) {
		// The int bearing is boxed to Double, so a negative value is ignored just like null.
		goToPosition(venue, Double.valueOf(bearing), null, null, null, durationInMs);
	}


	/**
	 * Move the camera with the default animation.
	 */
	public void goToPosition(@Nullable VenueLocation venue, @Nullable Double bearing, @Nullable  Double tilt,  @Nullable Double zoom, @Nullable double[] padding) {
		goToPosition(venue, bearing, tilt, zoom, padding, -1);
	}

	/**
	 * Move the camera. A negative duration uses the default animation, zero moves without animation.
	 */
	public void goToPosition(@Nullable VenueLocation venue, @Nullable Double bearing, @Nullable  Double tilt,  @Nullable Double zoom, @Nullable double[] padding, int duration) {
		CameraPosition.Builder b = new CameraPosition.Builder();
		if (venue != null) b.e(venue.getLatLng());
		// A null or negative bearing or tilt leaves the current value unchanged, while zoom is
		// applied whenever it is given. Null padding resets to zero on all sides instead of
		// keeping the current padding.
		if (bearing != null && bearing >= 0) b.g(bearing);
		if (tilt != null && tilt >= 0) b.f(tilt);
		if (zoom != null) b.a(zoom);
		if (padding != null) b.d(padding);
		else b.d(new double[] {0, 0, 0, 0});

		if (duration < 0) {
			mapboxMap.s(CameraUpdateFactory.b(b.b()));
		} else if (duration == 0) {
			mapboxMap.p1(b.b());
		} else {
			mapboxMap.t(CameraUpdateFactory.b(b.b()), duration);
		}

		// The shown floor follows the venue only after the camera call is issued; without a venue
		// the level stays as it is.
		if (venue != null) {
			setLevelInMap(venue.zone, venue.level);
		}
	}

	Layer findLayerById(String layerId) {
		return mapStyle == null ? null : mapStyle.D(layerId);
	}

	/**
	 * Build data for route to render
	 * @param routes
	 */
	private VenueData buildRouteFeatures(List<NavigationPath> routes) {
	    // A null route list renders nothing: empty lines, empty labels and no level locations.
	    if (routes == null) {
	        return new VenueData(EMPTY_COLLECTION, EMPTY_COLLECTION, new HashMap<>());
        }

        final Resources r = LocaleHelper.getResources(getContext());

        final boolean detailedGuide = this.navigationInstructionOverlayStyle == 1;

        Map<String, VenueLocation>dang = new HashMap<>(); // first location on each zone and level
        LinkedList<Feature> features = new LinkedList<>();
        LinkedList<Feature> labels = new LinkedList<>();
        NavigationPath lastPath = null;
        List<Point> lastPoints = null;
        for (NavigationPath path: routes) {
            List<Point> points = new ArrayList<>();

            // lnglats is flat as [lng, lat, lng, lat, ...]; an odd length throws when the last lat
            // is read.
            for (int index = 0; index < path.lnglats.length; index += 2) {
                double lng = path.lnglats[index];
                double lat = path.lnglats[index + 1];
                points.add(Point.fromLngLat(lng, lat));
            }

            String key = path.zone + "|" + path.level;
            if (!dang.containsKey(key)) {
                // Only the first path seen for each zone and level records a location, taken from
                // its first coordinate pair. lnglats holds lng then lat, so index 1 is the
                // latitude.
                dang.put(key, new VenueLocation(path.lnglats[1], path.lnglats[0], path.level, path.zone));
            }

            // Each path either starts a new line feature (first path or a level change) or extends
            // the previous one when its level number matches. Zone is not compared, so equal level
            // numbers in different zones also join into one line.
            if (lastPath == null) {
                Feature routeSegment = Feature.fromGeometry(LineString.fromLngLats(points));
                routeSegment.addNumberProperty("level", path.level);
                features.add(routeSegment);
                lastPoints = points;
            } else if (lastPath.level == path.level) {
                // If last path.level is as same as current path level,
                // merge the two lines to get a smooth line
                List<Point> combinedPoints = new ArrayList<>();
                combinedPoints.addAll(lastPoints);
                combinedPoints.addAll(points);
                Feature routeSegment = Feature.fromGeometry(LineString.fromLngLats(combinedPoints));
                routeSegment.addNumberProperty("level", path.level);
                // Remove last segment because now lastPath.level == path.level
                features.removeLast();
                features.add(routeSegment);
                lastPoints = combinedPoints;

            } else {
                Feature routeSegment = Feature.fromGeometry(LineString.fromLngLats(points));
                routeSegment.addNumberProperty("level", path.level);
                features.add(routeSegment);
                // The transition label sits on the last point of the previous line and carries the
                // next path's first point, zone and level.
                Feature fromFeature = Feature.fromGeometry(lastPoints.get(lastPoints.size() - 1));
                fromFeature.addNumberProperty("level", lastPath.level);
				// Both the previous and the next zone must already be indexed by buildZoneData and
				// hold the path's level number; otherwise a lookup yields null and this line
				// throws.
				Level lele = levelsByZoneAndId.get(lastPath.zone).get(lastPath.level);
                Level pele = levelsByZoneAndId.get(path.zone).get(path.level);
                // With overlay style 1 the label says up or down by comparing level numbers, a
                // higher number meaning up. Any other style uses the neutral "go to" text.
                String text = detailedGuide ? pele.getLevel() > lele.getLevel() ?
                        r.getString(R.string.cpn_up_to) : r.getString(R.string.cpn_down_to) : r.getString(R.string.cpn_go_to);
                fromFeature.addStringProperty("text",
                        levelSpinnerGravity == 0 ?
								( text + LocaleHelper.getName(getContext(), pele.getName()))
						        :( text + LocaleHelper.getName(getContext(), pele.getShortName()))
						);
                fromFeature.addNumberProperty("nextLng", points.get(0).longitude());
                fromFeature.addNumberProperty("nextLat", points.get(0).latitude());
                fromFeature.addStringProperty("nextZone", path.zone);
                fromFeature.addNumberProperty("nextLevel", path.level);

                labels.add(fromFeature);
                lastPoints = points;
            }
            lastPath = path;
        }

        return new VenueData(FeatureCollection.fromFeatures(features), FeatureCollection.fromFeatures(labels), dang);
	}

	private static class NavigationSession {
		/**
		 * New sessions start as Waiting.
		 */
		PendingStatus status = PendingStatus.Waiting;
		NavigationMode mode;
		Object firstArg = null;
		Object destination = null;
		DataApi.MapOptions fetchResult;
	}




	private static enum NavigationMode {
		None, Demonstration, FromCurLocBegin, FromCurLocContinue
	}

	private NavigationMode navigationMode;
	private Object navigationOrigin;
	Object navigationDestination;
	private Translatable demoStart;
	private Translatable demoEnd;

	private static class DisplayInfo {
		Translatable name;
		Translatable address;
		Translatable description;
	}

	private Translatable currentEnd;
	double bearing;

    private void updateSelectedTranslatables() {
        DisplayInfo info;
        // In demonstration mode the origin's name and address become the start and end labels. The
        // destination's name, address and description are always taken.
        if (this.navigationMode == NavigationMode.Demonstration) {
            info = this.toDisplayInfo(this.navigationOrigin);
            this.demoStart = info.name;
            this.demoEnd = info.address;
        } else {
            this.arrivalMessage = null;
            this.demoEnd = null;
        }

        info = this.toDisplayInfo(this.navigationDestination);
        this.arrivalMessage = info.name;
        this.currentEnd = info.address;
        this.currentMiddle = info.description;
    }

	private void setupMap(Resources r, MapboxMap map) {
		this.mapboxMap = map;
		map.f(cameraIdleListener);
		this.mapboxMap.k(moveListener);
		this.mapboxMap.i(mapClickHandler);
		// The manager exists only when marker views are enabled; setMarkerView checks the same
		// flag before using it.
		if (getResources().getBoolean(R.bool.cpn_enable_marker_view)) {
			this.markerViewManager = new MarkerViewManager(mapView, this.mapboxMap);
		}

		// A style string in currentStepId wins over the URL. The default style resource is used
		// only when both are empty, and it is stored in styleUrl.
		if (!TextUtils.isEmpty(currentStepId)) {
			Log.d(TAG,  String.format("%s. Load style from style string", "onCreateView"));
			map.N1(
					new Style.Builder().f(this.currentStepId),
					styleListener);
		} else {
			// Fall back to the default style URL
			if (TextUtils.isEmpty(styleUrl)) {
				styleUrl = r.getString(R.string.cpn_mapbox_streetstyle);
			}

			Log.d(TAG,  String.format("%s. Load style from style URL", "onCreateView"));
			map.N1(
					new Style.Builder().g(this.styleUrl),
					styleListener);
		}
	}

	private void setNavigationControlsVisible(boolean flag) {

		// The banner shows only when requested and enabled. Hiding it also drops the end-button
		// listener.
		if (flag == true && navigationBannerEnabled) {
			this.bottomPanel.setVisibility(View.VISIBLE);
			bottomPanel2.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener(v -> onEndButtonClicked(v));
		}  else {
			this.bottomPanel.setVisibility(View.GONE);
			bottomPanel2.setVisibility(View.GONE);
			actionButton.setOnClickListener(null);
		}
	}

}
