/*
 * Great-circle distance in kilometres between two latitude/longitude points, on a sphere of mean
 * Earth radius.
 */
package kz.dorvaro.utils;

/**
 * Distances between coordinates given in degrees.
 */
public class GpsHelper {
	private static final double EARTH_RADIUS_KM = 6371.0;

	/**
	 * Great-circle (haversine) distance in kilometres.
	 */
	public static double calcDistance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Example: (0,0) to (0,1) gives a ≈ 7.6e-5, central angle ≈ 0.01745 rad, so about 111.2
		// km.
		return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
