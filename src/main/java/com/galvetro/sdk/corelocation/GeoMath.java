/*
 * Offers static helpers for wrapping longitudes into the range (-180, 180] and for taking a
 * vector's Euclidean length.
 */
package com.galvetro.sdk.corelocation;

import org.locationtech.jts.geom.GeometryFactory;

public class GeoMath {
	public static final GeometryFactory                geometryFactory = new GeometryFactory();

	static public double normalizeLongitude(double longitude) {
		while (longitude <= -180) {
			longitude += 360;
		}
		
		while (longitude > 180) {
			longitude -= 360;
		}
		
		return longitude;
	}
	
	/**
	 * Wraps once, which assumes both inputs are already normalised; for example, 170 and -170 give
	 * 340, which becomes -20.
	 */
	static public double longitudeDelta(double l1, double l2) {
		double delta = l1-l2;
		if (delta <= -180) {
			delta += 360;
		}
		else if (delta > 180) {
			delta -= 360;
		}
		
		return delta;
	}
	
	static public double vectorNorm(float[] a)
	{
		double sum = 0;
		for (float value: a) {
			sum += value * value;
		}

		return Math.sqrt(sum);
	}

}
