/*
 * Builds and parses "UUID/major/minor" beacon keys, and turns longitude/latitude pairs into
 * Location objects for distance checks.
 */
package com.galvetro.sdk.corelocation;

import android.location.Location;
import android.text.TextUtils;

public class BeaconUtils {

	public static String beaconKey(String uuid, int major, int minor)
	{
		// For example, ("ab", 1, 2) gives "AB/1/2". The UUID must be non-null.
		return String.format("%s/%d/%d", uuid.toUpperCase(), major, minor);
	}

	/**
	 * Returns {String, Integer, Integer}, or null on empty input, fewer than three tokens or a
	 * non-integer; extra tokens are ignored.
	 */
	public static Object[] parseBeaconKey(String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}

		String [] tokens = key.split("/");
		if (tokens.length<3) {
			return null;
		}

		int index = 0;

		String uuid = tokens[index++].trim();
		int major, minor;

		try {
			major = Integer.parseInt(tokens[index++].trim());
			minor = Integer.parseInt(tokens[index++].trim());
		}
		catch (Exception ignore) {
			return null;
		}

		return new Object[]{ uuid,major,minor };
	}

	public static Location toLocation(double longitude, double latitude)
	{
		// The provider name is left empty; only the coordinates matter for distanceTo.
		Location result = new Location("");
		result.setLongitude(longitude);
		result.setLatitude(latitude);

		return result;
	}
}
