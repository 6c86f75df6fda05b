package com.jaldano.dvsonghan.utils;

/**
 * One GPS fix: latitude and longitude in degrees (south and west negative).
 */
public class GPSData {

	private final double latitude;
	private final double longitude;

	public GPSData(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
