/*
 * Picks the group of nearby manifest beacons that the device is most likely close to, from a
 * stream of BLE samples. rebuildGroups clusters beacons on the same level within
 * config.maxDistance into numbered, possibly overlapping groups. addSample appends each accepted
 * sample to the time-ordered window of every group containing that beacon. getEstimate prunes each
 * window by age and gaps, scores it by smoothed RSSI, and keeps the best candidate that passes the
 * thresholds. The sample windows, latestTime, dirty and estimate are accessed under lock in
 * addSample, getEstimate and reset.
 */
package com.galvetro.sdk.corelocation;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scan.BleBeacon;

public class BeaconPositionApprox {
	public static final String LOG_TAG = "BcnPosApprx";

	/**
	 * groupId indexes into groups, and beaconKeys is that same list object.
	 */
	public static class Candidate {
		public int                  groupId;
		public List<String> beaconKeys;
		public double               score;
		public int                  sampleCount;
		public long                 latestTime;
	}

	public static class SampleWindow {
		public List<BleBeacon> samples = new ArrayList<>();
	}

	public final Object                lock = new Object();

	/**
	 * Newest timestamp over all accepted samples; windows are aged against this, not against the
	 * wall clock.
	 */
	public long latestTime = -1;
	public BeaconManifest manifest;
	public ScanSettings2 config;

	//Beacon key to Group id set
	public Map<String, Set<Integer>> beaconGroups;
	//List of beacon keys in group i
	public List<List<String>> groups;

	//Keyed by group id
	public Map<Integer, SampleWindow> groupWindows = new HashMap<>();

	/**
	 * Set by addSample so that updateEstimate only recomputes after new data.
	 */
	public boolean                     dirty = false;
	public Candidate                   estimate = null;


	/**
	 * Ranks candidates by higher score, then more samples, then later latestTime, so -70 beats
	 * -75. A complete tie returns false, which keeps the candidate found first.
	 */
	public final boolean isBetterCandidate(Candidate a, Candidate b)
	{
		if (a == null) {
			return false;
		}
		if (b == null) {
			return true;
		}
		int criteria;
		criteria = Double.compare(a.score, b.score);
		if (criteria != 0) {
			return (criteria == 1);
		}

		criteria = Integer.compare(a.sampleCount, b.sampleCount);
		if (criteria != 0) {
			return (criteria == 1);
		}
		return (Long.compare(a.latestTime, b.latestTime) == 1);
	}


	public BeaconPositionApprox(BeaconManifest manifest, ScanSettings2 config)
	{
		this.manifest = manifest;
		this.config = config;
		beaconGroups = new HashMap<>();

		// Groups are built once here, so a changed manifest or config needs another rebuildGroups
		// call.
		rebuildGroups();
	}

	public void addSample(BleBeacon sample) {
		synchronized (lock) {
			if (sample == null) {
				return;
			}

			// Weak samples are dropped before any state changes, so they do not mark the estimate
			// dirty.
			if (sample.rssi < config.minRssi) {
				return;
			}

			SampleWindow window;
			String beaconKey = BeaconUtils.beaconKey(sample.uuid, sample.major, sample.minor);
			// Beacons that are not in the manifest belong to no group and are ignored.
			if (!beaconGroups.containsKey(beaconKey)) {
				return;
			}

			// A beacon can belong to several groups, so the same sample object may go into several
			// windows.
			for (int groupId: beaconGroups.get(beaconKey)) {
				if (groupWindows.containsKey(groupId)) {
					window = groupWindows.get(groupId);

					//Discard samples containing time earlier than most recent sample
					if (window.samples.size()>0) {
						// An out-of-order sample is skipped for this group only, while equal
						// timestamps are accepted; latestTime below still advances.
						if (sample.timestampMillis <
							window.samples.get(window.samples.size()-1).timestampMillis)
							continue;
					}
				}
				else {
					window = new SampleWindow();
					groupWindows.put(groupId, window);
				}

				window.samples.add(sample);
			}

			if (sample.timestampMillis>latestTime) {
				latestTime  = sample.timestampMillis;
			}

			dirty = true;
		}
	}

	/**
	 * Runs without taking the lock; getEstimate calls it while holding lock.
	 */
	public final void updateEstimate() {
		if (!dirty) {
			return;
		}

		dirty = false;
		Candidate candidate = null;
		Candidate currentBestCandidate = null;

		for (Map.Entry<Integer, SampleWindow> entry: groupWindows.entrySet()) {
			int groupId = entry.getKey();
			SampleWindow window = entry.getValue();

			// A value of -1 means no sample is invalid, so the clear below removes nothing.
			int beginInvalidSample = -1;
			int endInvalidSample = window.samples.size()-1;

			//Find the newest sample that is too old or followed by a too large gap
			for (int j=window.samples.size()-1; j>=0; --j) {
				BleBeacon sample = window.samples.get(j);
				boolean invalid = (latestTime-sample.timestampMillis)>config.windowMillis;
				// The newest sample has no successor, so only older ones are checked for a gap.
				if ((!invalid) && (j<endInvalidSample)) {
					long timeDelta = window.samples.get(j+1).timestampMillis-sample.timestampMillis;
					if (timeDelta>config.gapMillis) {
						invalid = true;
					}
				}

				if (invalid) {
					beginInvalidSample = j;
					break;
				}
			}

			// Removes indexes 0 through beginInvalidSample in place, meaning the invalid sample
			// and everything older.
			window.samples.subList(0, beginInvalidSample+1).clear();

			// An emptied window stays in the map but yields no candidate.
			if (window.samples.size()>0) {
				candidate = new Candidate();
				candidate.groupId = groupId;
				candidate.beaconKeys = groups.get(groupId);
				candidate.sampleCount = window.samples.size();
				candidate.latestTime = window.samples.get(window.samples.size()-1).timestampMillis;
				double score = 0;

				// Exponential smoothing from oldest to newest. With smoothing 0.3 and RSSI -80
				// then -70, the score is 0.3*-70 + 0.7*-80 = -77.
				for (int j=0; j<window.samples.size(); ++j) {
					BleBeacon sample = window.samples.get(j);
					if (j==0) {
						score = sample.rssi;
					}
					else {
						score = config.smoothing*sample.rssi+(1-config.smoothing)*score;
					}
				}

				candidate.score = score;
				int minSamples = config.minSamples;
				List<String> beacons = groups.get(candidate.groupId);
				// Groups holding a single beacon use their own minimum sample count.
				if (beacons.size()==1) {
					minSamples = config.minSamplesSingleGroup;
				}


				if ((candidate.sampleCount>=minSamples) && (candidate.score>=config.minScore)) {
					if (isBetterCandidate(candidate, currentBestCandidate)) {
						currentBestCandidate = candidate;
					}
				}

			}
		}

		// When no group qualifies, the previous estimate stays in place until reset.
		if (currentBestCandidate!=null) {
			estimate = currentBestCandidate;
		}
	}

	public Candidate getEstimate() {
		synchronized (lock) {
			updateEstimate();
			return estimate;
		}
	}

	/**
	 * Clears samples and the estimate but keeps the beacon groups.
	 */
	public void reset()
	{
		synchronized (lock) {
			latestTime = -1;
			groupWindows.clear();
			dirty = false;
			estimate = null;
		}
	}

	/**
	 * For each focal beacon, finds the other beacons on its level within maxDistance metres. If
	 * the focal beacon and all its neighbours share no group yet, it creates a new group
	 * containing all of them. Take A near B, and C near B only. A creates group 0 {A,B}. B's
	 * shared set is {0}∩{0}∩{} = {}, so it creates group 1 {A,B,C}. C's shared set is {1}∩{0,1} =
	 * {1}, so nothing new.
	 */
	public final void rebuildGroups() {

		Collection<Beacon> beacons = manifest.getBeacons();

		//Init: Rebuild group array in beaconGroups.
		for (Beacon beacon1: beacons) {
			String key1 = BeaconUtils.beaconKey(beacon1.uuid, beacon1.major, beacon1.minor);
			// Gives every manifest beacon a fresh, empty group set.
			beaconGroups.put(key1, new HashSet<Integer>());
		}

		// Group ids count up from 0, so they match list indexes in groups.
		int gid = -1;

		//Calculate beacon groups to include this beacon (f=focal beacon i)
		for (Beacon f: beacons) {
			String fKey = BeaconUtils.beaconKey(f.uuid, f.major, f.minor);
			Location fLoc = BeaconUtils.toLocation(f.longitude, f.latitude);
			Set<Integer> fGroups = beaconGroups.get(fKey);

			ArrayList<String> fNearby = new ArrayList<>();

			for (Beacon other: beacons) {
				String otherKey = BeaconUtils.beaconKey(other.uuid, other.major, other.minor);
				if (other.level != f.level) {
					continue;
				}
				if (otherKey.equals(fKey)) {
					continue;
				}

				Location otherLoc = BeaconUtils.toLocation(other.longitude, other.latitude);
				if (fLoc.distanceTo(otherLoc)>config.maxDistance) {
					continue;
				}

				fNearby.add(otherKey);
			}

			//Groups shared by this beacon and all its nearby beacons
			Set<Integer> fSharedGroups = new HashSet<Integer>(fGroups);
			for (String nearbyKey: fNearby) {
				fSharedGroups.retainAll(beaconGroups.get(nearbyKey));
			}

			// A beacon with no neighbours gets a one-member group only if it is in no group yet.
			if (fSharedGroups.isEmpty()) {
				++gid;
				fSharedGroups.add(gid);
				fGroups.addAll(fSharedGroups);
				for (String nearbyKey: fNearby) {
					beaconGroups.get(nearbyKey).addAll(fSharedGroups);
				}

				Log.d(LOG_TAG, String.format("%s. Gid=%d. Bcn=%s. GCnt=%d", "buildBeaconGroup", gid, fKey, 1+fNearby.size()));
			}
		}

		// An empty manifest leaves gid at -1, so groups ends up empty.
		groups = new ArrayList<>(gid+1);
		for (int i=0; i<=gid; ++i) {
			groups.add(new ArrayList<String>());
		}

		// The order of keys within each group follows HashMap iteration order.
		for (Map.Entry<String, Set<Integer>> entry: beaconGroups.entrySet()) {
			String beaconKey = entry.getKey();
			for (int groupId: entry.getValue()) {
				groups.get(groupId).add(beaconKey);
			}
		}
	}
}
