/*
 * Turns the fingerprint JSON into per-floor arrays of AccessPoint. load parses a VenueFile with
 * Moshi, attaches each reference point to the Floor whose id matches, and converts its BSSID map
 * into a fingerprint keyed by parsed MAC. Floor overrides neither equals nor hashCode, so the map
 * is keyed by the very Floor objects in floors. Lookups must pass those objects, such as ones from
 * getFloors, findFloor or AccessPoint.floor.
 */
package com.galvetro.sdk.corelocation;

import android.util.LongSparseArray;

import com.squareup.moshi.Json;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The venue's Wi-Fi fingerprints by floor, with the settings of the Wi-Fi and BLE sources, as
 * loaded from the fingerprint file.
 */
public class VenueModel {
    public List<Floor> floors = new ArrayList<>();
    /**
     * After load, every listed floor has an entry, which is an empty array when no reference point
     * lies on it.
     */
    public Map<Floor, AccessPoint[]> accessPoints = new HashMap<>();
    /**
     * Holds the file's wifi_settings.
     */
    public ScanSettings2 scanSettings;
    public ScanSettings2 beaconSettings;

    public Iterable<Floor> getFloors() {
        return floors;
    }

    public AccessPoint[] getAccessPoints(Floor floor) {
        // Returns null for a Floor object not taken from this model, even one with the same id.
        return accessPoints.get(floor);
    }

    public ScanSettings2 getScanSettings() {
        return scanSettings;
    }

    public ScanSettings2 getBeaconSettings() {
        return beaconSettings;
    }

    /**
     * The floor of a beacon, or null when the file lists no such zone and level.
     */
    public Floor findFloor(String zoneCode, int level) {
        for (Floor floor : floors) {
            // The first floor that matches both zone code and level is returned.
            if (floor.zoneCode.equals(zoneCode) && floor.level == level) {
                return floor;
            }
        }
        return null;
    }

    public static class VenueFile {
        public List<Floor> floors;

        @Json(name = "wifi_settings")
        public ScanSettings2 wifiSettings;

        @Json(name = "beacon_settings")
        public ScanSettings2 beaconSettings;

        @Json(name = "reference_points")
        public List<ReferencePoint> referencePoints;
    }

    public static class ReferencePoint {
        // Floor id
        public String floor;
        public double latitude;
        public double longitude;
        // BSSID ("aa:bb:cc:dd:ee:ff") to level (dBm)
        public Map<String, Integer> signals;
    }

    /**
     * Reads a VenueFile. A reference point on a floor the file does not list is skipped.
     */
    public static VenueModel load(InputStream inputStream) throws IOException {
        VenueFile file = new com.squareup.moshi.Moshi.Builder().build().adapter(VenueFile.class)
                .fromJson(okio.Okio.buffer(okio.Okio.source(inputStream)));

        VenueModel model = new VenueModel();
        model.floors.addAll(file.floors);
        model.scanSettings = file.wifiSettings;
        model.beaconSettings = file.beaconSettings;

        Map<Floor, List<AccessPoint>> byFloor = new HashMap<>();
        for (Floor floor : model.floors) {
            byFloor.put(floor, new ArrayList<>());
        }
        for (ReferencePoint point : file.referencePoints) {
            Floor floor = null;
            for (Floor f : model.floors) {
                // The loop has no break, so when two floors share an id the last one gets the
                // point.
                if (f.id.equals(point.floor)) {
                    floor = f;
                }
            }
            if (floor == null) {
                continue;
            }
            AccessPoint accessPoint = new AccessPoint();
            accessPoint.floor = floor;
            accessPoint.reading = new AccessPoint.Reading();
            accessPoint.reading.latitude = point.latitude;
            accessPoint.reading.longitude = point.longitude;
            // The level comes from the matched floor, since a reference point in the file carries
            // none.
            accessPoint.reading.level = floor.level;
            accessPoint.fingerprint = new LongSparseArray<>();
            for (Map.Entry<String, Integer> signal : point.signals.entrySet()) {
                // "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff" and then 0xAABBCCDDEEFF; a key that
                // is not 12 hex digits once the colons are removed parses to -1 and is dropped.
                long mac = SignalUtils.parseMac(signal.getKey().replace(":", ""));
                if (mac != -1) {
                    // A reading of -60 dBm is stored as 40; -100 and weaker are stored as 0 but
                    // still kept in the fingerprint.
                    accessPoint.fingerprint.put(mac, SignalUtils.toSignal(signal.getValue()));
                }
            }
            byFloor.get(floor).add(accessPoint);
        }
        for (Floor floor : model.floors) {
            model.accessPoints.put(floor, byFloor.get(floor).toArray(new AccessPoint[0]));
        }
        return model;
    }
}
