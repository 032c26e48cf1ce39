/*
 * Holds one beacon's identity as UUID, major and minor, its floor as zone code and level, and its
 * longitude and latitude. The constructor normalises null text fields. Only displayName can be
 * changed after construction.
 */
package com.galvetro.sdk.corelocation;

import androidx.annotation.NonNull;

public class Beacon {

	public final double            longitude;        //Longitude
	public final double            latitude;         //Latitude
	public final String            zoneCode;         //Zone floor code
	public final int               level;            //Zone floor number

	public final String            uuid;             //[UUID/Major/Minor]
	public final int               major;
	public final int               minor;
	public String displayName;          //Debug display name


	public Beacon(String uuid, int major, int minor, String zoneCode, int level,
		   double longitude, double latitude) {
		
		// A null UUID becomes empty so the toUpperCase call below cannot throw; the manifest
		// loader rejects empty UUIDs afterwards.
		if (uuid == null) {
			uuid = "";
		}

		// Uppercasing keeps the UUID in the same form BeaconUtils.beaconKey produces, so keys
		// built from this field match lookups made with any letter case.
		this.uuid = uuid.toUpperCase();

		this.major      = major;
		this.minor      = minor;

		this.zoneCode   = (zoneCode != null) ? zoneCode : "-";
		this.level      = level;

		this.longitude  = longitude;
		this.latitude   = latitude;
	}


	@Override
	public @NonNull String toString() {
		return String.format("UUID=%s,Major=%d,Minor=%d,Level=(%s|%d),LngLat=(%.6f,%.6f)",
			this.uuid, this.major, this.minor,
			this.zoneCode, this.level, this.longitude, this.latitude);
	}
}
