package com.galvetro.sdk.corelocation;

import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Arrays;

import scan.WifiScanBatch;
import scan.WifiScanResult;

/**
 * An instance of the LocationEstimator class scores every access point of the
 * given VenueModel against a Wifi scan, using the cosine similarity of the
 * signal readings.
 * <pre><code>
 *     LocationEstimator estimator = new LocationEstimator(model)
 *     LocationResult2 result = estimator.locate(batch)
 *
 * </code></pre>
 */
public class LocationEstimator {
    public VenueModel model;
    /**
     * Total number of access points over all floors, counted once here. locate sizes its score
     * array by it, so it must match the model's current access points.
     */
    public int apCount;

    /**
     * A new LocationEstimator instance need an existing venue model
     * @param model the venue model whose access points are scored
     */
    public LocationEstimator(VenueModel model) {
        this.model = model;

        this.apCount = 0;
        // Sums the access points of every floor so each one gets a slot in locate.
        for (Floor floor: model.getFloors()) {
            this.apCount += model.getAccessPoints(floor).length;
        }
    }

    /**
     * Estimates the current position using Wifi {@link WifiScanBatch} as input.
     * The result holds the access points sorted by score, best first, keeping
     * only those at or above the minimum score and at most the configured count.
     *
     * @param batch a wifi scan {@link WifiScanBatch}
     * @return the result with the scored {@link ScoredAccessPoint}s and the best score
     */
    public LocationResult2 locate(WifiScanBatch batch) {
        LongSparseArray<Double> scanVector = buildScanVector(batch);
        // An empty scan, whether it had no readings or all were filtered out, returns no access
        // points and a best score of 0.0 without scoring anything. So does a model without access
        // points, such as a venue located by beacons alone.
        if (scanVector.size() == 0 || this.apCount == 0) {
            return new LocationResult2(batch.elapsedMillis, batch.wallTimeMillis, new ArrayList<ScoredAccessPoint>(), 0.0);
        }

        // One slot per access point; the nested loops below fill every slot in floor order.
        ScoredAccessPoint[] scoredAccessPoints = new ScoredAccessPoint[this.apCount];

        int index = 0;
        for (Floor floor: model.getFloors()) {
            for (AccessPoint accessPoint: model.getAccessPoints(floor)) {
                double similarity  = cosineSimilarity(scanVector, accessPoint.fingerprint);
                scoredAccessPoints[index++] = new ScoredAccessPoint(similarity, accessPoint);
            }
        }

        // Best score first; NaN and infinite scores go last, ties are ordered by level
        Arrays.sort(scoredAccessPoints, (ScoredAccessPoint sp1, ScoredAccessPoint sp2) -> {
            boolean isNaN1 = Double.isNaN(sp1.score) || Double.isInfinite(sp1.score);
            boolean isNaN2 = Double.isNaN(sp2.score) || Double.isInfinite(sp2.score);
            // Only one of the two scores is non-finite, and that one sorts after the finite one.
            if (isNaN1 != isNaN2) return (isNaN1 ? 1 : 0) - (isNaN2 ? 1 : 0);
            // signum keeps only the sign of the difference, so the higher score sorts first. Two
            // non-finite scores count as equal, so they too are ordered by level.
            double difference = isNaN1 ? 0 : Math.signum(sp2.score - sp1.score);
            if (difference != 0) return (difference < 0.0) ? -1 : 1;
            // For equal scores, the lower reading level comes first.
            return sp1.accessPoint.reading.level - sp2.accessPoint.reading.level;
        });

        ScanSettings2 scanSettings = model.getScanSettings();
        ArrayList<ScoredAccessPoint> sortedResults = new ArrayList<>(scanSettings.maxResults);
        for (ScoredAccessPoint scoredAccessPoint: scoredAccessPoints) {
            // The array is sorted best first, so the first score under minScore ends the loop. A
            // maxResults of 0 yields an empty list.
            if (scoredAccessPoint.score < scanSettings.minScore || sortedResults.size() == scanSettings.maxResults) break;
            sortedResults.add(scoredAccessPoint);
        }

        // The best score comes from the full sorted array, so it is reported even when no access
        // point reached minScore.
        return new LocationResult2(batch.elapsedMillis, batch.wallTimeMillis, sortedResults, scoredAccessPoints[0].score);
    }

    /**
     * Builds a scan vector of {@code MAC -> signal} from the results in the
     * scan batch, skipping readings that are too old and, if configured,
     * readings at 3000 MHz or above.
     * @param batch the wifi scan batch
     */
    public LongSparseArray<Double> buildScanVector(WifiScanBatch batch) {
        ScanSettings2 scanSettings = model.getScanSettings();
        LongSparseArray<Double> scanVector = new LongSparseArray<>();
        long currentTimeMillis = batch.elapsedMillis;
        for (WifiScanResult reading: batch.results) {
            // Readings older than maxAge relative to the batch are dropped; a reading exactly
            // maxAge old is kept.
            if (currentTimeMillis - reading.timestampMillis > scanSettings.maxAge) continue;
            // 3000 MHz separates the 2.4 GHz band from the 5 GHz band. Readings at or above it are
            // dropped only when skip5GHz is set.
            if (reading.frequency >= 3000 && scanSettings.skip5GHz) continue;
            // Colons are stripped before parsing. A result of -1 marks a BSSID that could not be
            // parsed, and it is skipped. A repeated BSSID overwrites the earlier reading.
            long apId = SignalUtils.parseMac(reading.bssid.replace(":", ""));
            if (apId != -1) scanVector.put(apId, SignalUtils.toSignal(reading.level));
        }
        return scanVector;
    }

    /**
     * Returns the cosine similarity between the two signal vectors.
     * Fingerprint entries missing from the scan only count when they are at
     * or above the noise floor.
     * @param scanVector the signals of the current scan
     * @param fingerprint the signals of an access point
     * @return the cosine similarity, or 0.0 if either vector is empty
     */
    public double cosineSimilarity(LongSparseArray<Double> scanVector, LongSparseArray<Double> fingerprint) {
        if (scanVector.size() == 0 || fingerprint.size() == 0) return 0.0;

        ScanSettings2 scanSettings = model.getScanSettings();
        double scale = scanSettings.scale;
        // The noise floor is converted and scaled like the fingerprint values so the two can be
        // compared below.
        double missingRSSI = SignalUtils.toSignal(scanSettings.noiseFloorDbm) * scale;

        double mag1 = 0.0;
        double mag2 = 0.0;
        double dot = 0.0;
        // mag1 covers every scan entry, while dot only sums the access points the fingerprint also
        // holds.
        for (int i = 0; i < scanVector.size(); i++) {
            double signal1 = scanVector.valueAt(i) * scale;
            mag1 += signal1 * signal1;

            int fingerprintIndex = fingerprint.indexOfKey(scanVector.keyAt(i));
            if (fingerprintIndex >= 0) {
                double signal2 = fingerprint.valueAt(fingerprintIndex) * scale;
                dot += signal1 * signal2;
            }
        }

        for (int i = 0; i < fingerprint.size(); i++) {
            double signal2 = fingerprint.valueAt(i) * scale;
            int scanVectorIndex = scanVector.indexOfKey(fingerprint.keyAt(i));
            if (scanVectorIndex >= 0 || (scanVectorIndex < 0 && signal2 >= missingRSSI)) {
                mag2 += signal2 * signal2;
            }
        }

        // Example with scale 1: scan {A: 2, B: 1} and fingerprint {A: 2} give dot 4, mag1 5 and
        // mag2 4, so 4 / (2.236 * 2) = 0.894. A zero magnitude gives NaN or infinity instead of an
        // exception, and locate sorts such scores last.
        return dot / (Math.sqrt(mag1) * Math.sqrt(mag2));
    }
}
