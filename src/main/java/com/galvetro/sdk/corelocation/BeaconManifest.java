/*
 * Keeps manifest beacons keyed by the "UUID/major/minor" string and loads them from a GeoJSON
 * feature collection with Moshi. A BeaconManifestLoader is built from either a File or an open
 * stream. Its load method parses the JSON into the nested mapping classes, turns each feature into
 * a Beacon, validates it, and stores it under its key. When two features share a key, the later
 * one replaces the earlier.
 */
package com.galvetro.sdk.corelocation;

import android.text.TextUtils;
import android.util.Log;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.ToJson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconManifest {
	public static final String LOG_TAG = "BcnMnfst";

	/**
	 * Keys come from BeaconUtils.beaconKey, so the UUID part is always uppercase; the loader fills
	 * this map directly.
	 */
	public Map<String, Beacon>     beacons = new HashMap<>();

	public Collection<Beacon> getBeacons() {
		// Returns a read-only view that reflects the map's current contents rather than a
		// snapshot.
		return Collections.unmodifiableCollection(this.beacons.values());
	}

	public Beacon findBeacon(String uuid, int major, int minor) {
		// The UUID must not be null, because beaconKey uppercases it; lookups therefore ignore the
		// UUID's letter case.
		String key = BeaconUtils.beaconKey(uuid, major, minor);
		return this.beacons.get(key);
	}

	public Beacon findBeaconByKey(String beaconKey) {
		// No normalisation happens here, so the key must already have the uppercase
		// "UUID/major/minor" form.
		return this.beacons.get(beaconKey);
	}


	public static class BeaconFeatureCollection {
		@com.squareup.moshi.Json(name = "features")
		public List<BeaconFeature>                 features;
	}

	public static class BeaconFeature {
		@com.squareup.moshi.Json(name = "properties")
		public BeaconProperties                    properties;

		@com.squareup.moshi.Json(name = "geometry")
		public BeaconGeometry                      geometry;
	}

	public static class BeaconProperties {
		@com.squareup.moshi.Json(name = "name")
		public String                              name;

		@com.squareup.moshi.Json(name = "beacon_uuid")
		public String                              beaconUuid;

		/**
		 * The qualifier sends this field through StringOrIntAdapter, so both 3 and "3" are
		 * accepted.
		 */
		@com.squareup.moshi.Json(name = "beacon_major")
		@StringOrIntJsonQualifier
		public int                                 beaconMajor;

		@com.squareup.moshi.Json(name = "beacon_minor")
		@StringOrIntJsonQualifier
		public int                                 beaconMinor;

		@com.squareup.moshi.Json(name = "zone_code")
		public String                              zoneCode;

		@com.squareup.moshi.Json(name = "level")
		@StringOrIntJsonQualifier
		public int                                 level;
	}

	public static class BeaconGeometry {
		@com.squareup.moshi.Json(name = "coordinates")
		public List<Double>                        coordinates;
	}

	// Reads numbers (also given as strings) and floors them to int
	public static class StringOrIntAdapter {
		/**
		 * Moshi's nextDouble also parses a string token as a number, which is how quoted values
		 * get accepted. Flooring turns 3.9 into 3 and -0.5 into -1, and a value outside int range
		 * is clamped by the cast.
		 */
		@FromJson
		@StringOrIntJsonQualifier
		public int fromJson(JsonReader reader) throws IOException
		{
			double value = reader.nextDouble();
			return (int)java.lang.Math.floor(value);
		}

		@ToJson
		public int toJson(@StringOrIntJsonQualifier int value) {
			return value;
		}
	}

	/**
	 * Runtime retention lets Moshi find the qualifier by reflection and route the marked int
	 * fields to StringOrIntAdapter.
	 */
	@JsonQualifier
	@Retention(RetentionPolicy.RUNTIME)
	public @interface StringOrIntJsonQualifier{

	}

	public static class BeaconManifestLoader {

		public final String                                LOADER_TAG = "BcnMnfst_Ldr";

		public final com.squareup.moshi.Moshi                        moshi;
		public final com.squareup.moshi.JsonAdapter<BeaconFeatureCollection> featureCollectionAdapter;
		public File file = null;
		public FileInputStream inputStream = null;

		/**
		 * Both constructors build the same Moshi setup; exactly one of file or inputStream ends up
		 * non-null.
		 */
		public BeaconManifestLoader(File file) {
			this.moshi =
				new com.squareup.moshi.Moshi.Builder()
					.add(new StringOrIntAdapter())
					.build();
			this.featureCollectionAdapter =
				moshi.adapter(BeaconFeatureCollection.class);
			
			if (file == null) {
				throw new IllegalArgumentException("file is null");
			}
			this.file = file;
		}

		public BeaconManifestLoader(FileInputStream fileInputStream) {
			this.moshi =
				new com.squareup.moshi.Moshi.Builder()
					.add(new StringOrIntAdapter())
					.build();
			this.featureCollectionAdapter =
				moshi.adapter(BeaconFeatureCollection.class);
			
			if (fileInputStream == null) {
				throw new IllegalArgumentException("fileInputStream is null");
			}
			this.inputStream = fileInputStream;
		}

		public BeaconManifest load() throws Exception{
			okio.BufferedSource source;
			// Only the File constructor sets file, so a non-null file decides which source is
			// read.
			if (file != null) {
				source = okio.Okio.buffer(okio.Okio.source(file));
			} else {
				source = okio.Okio.buffer(okio.Okio.source(inputStream));
			}

			final BeaconFeatureCollection      featureCollection =
				featureCollectionAdapter.fromJson(source);

			BeaconManifest  result = new BeaconManifest();

			// JSON with no features, or an empty list, yields an empty manifest rather than an
			// error.
			if ((featureCollection != null) &&
				(featureCollection.features != null) &&
				(!featureCollection.features.isEmpty()))
			{
				int cntBeacon   = 0;

				for (BeaconManifest.BeaconFeature feature: featureCollection.features) {
					// Coordinates follow GeoJSON order, with longitude at index 0 and latitude at
					// index 1.
					Beacon beacon =
						new Beacon(
							feature.properties.beaconUuid,
							feature.properties.beaconMajor,
							feature.properties.beaconMinor,
							feature.properties.zoneCode,
							feature.properties.level,
							feature.geometry.coordinates.get(0).doubleValue(),
							feature.geometry.coordinates.get(1).doubleValue());
					beacon.displayName = feature.properties.name;
					if (TextUtils.isEmpty(beacon.displayName)) {
						beacon.displayName = "";
					}

					// An empty UUID means the JSON had none or an empty one. Throwing stops the
					// whole load, so no partial manifest is returned.
					if (TextUtils.isEmpty(beacon.uuid)) {
						throw new Exception("Invalid beacon UUID found");
					}

					// NaN or infinite coordinates fail the load, because later distance grouping
					// depends on them.
					if ((!java.lang.Double.isFinite(beacon.longitude)) ||
						(!java.lang.Double.isFinite(beacon.latitude)))
					{
						throw new Exception("Invalid beacon coordinates found");
					}

					String beaconKey = BeaconUtils.beaconKey(beacon.uuid, beacon.major, beacon.minor);

					// A repeated key overwrites the earlier beacon, yet cntBeacon still counts
					// both, so the logged count can exceed the map's size.
					result.beacons.put(beaconKey, beacon);

					++cntBeacon;
				}

				Log.d(BeaconManifest.LOG_TAG, String.format("%s. CntBcn=%d", LOADER_TAG+"_load", cntBeacon));
			}

			return result;
		}
	}
}
