package com.minonia.mct.sdk.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

public class GeoInformation {

	final Context context;
	Location lastLocation;
	
	public GeoInformation(Context context) {
		this.context = context;
	}

	/**
	 * Clears the cached location first, so a missing provider or any failure leaves it null and
	 * the getters below return 0.0.
	 */
	public final Location fetchLastLocation() {
		lastLocation = null;
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			String providerName = locationManager.getBestProvider(new Criteria(), true);
			lastLocation = locationManager.getLastKnownLocation(providerName);
			
		} catch (Exception ex) {
		}
		return lastLocation;
	}
	
	public final double getLatitude() {
		return lastLocation != null ? lastLocation.getLatitude() : 0.0;
	}
	
	public final double getLongitude() {
		return lastLocation != null ? lastLocation.getLongitude() : 0.0;
	}
}
