/*
 * Service that tracks the device position and writes each fix into DataManager as a GPSAttribute
 * with latitude and longitude as strings. It subscribes to network and GPS updates on creation,
 * delivered on the main looper, seeds the value from the passive provider's last known location,
 * and removes the updates in onDestroy.
 */
package acti.mobile.client;

import acti.data.struct.DataManager;
import acti.data.struct.GPSAttribute;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

public class LocationListenerService extends Service implements LocationListener {
	private LocationManager locationManager; 
	private GPSAttribute myLatLng;
	
	@Override
	public void onCreate() {
		initLocationManager();
		
		// Updates come at most every 5000 ms and only after a move of 10 meters.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 10.0F, this, this.getMainLooper());
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 10.0F, this, this.getMainLooper());
		// The last known location may be null; setLocation then leaves the stored position
		// unchanged.
		setLocation(locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}
	
	private void initLocationManager() {
		if (locationManager == null)
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			myLatLng = new GPSAttribute();
			myLatLng.setGPSEnable(true);
			myLatLng.setLatitude(String.valueOf(location.getLatitude()));
			myLatLng.setLongitude(String.valueOf(location.getLongitude()));
			DataManager.getInstance().setMobileLocation(myLatLng);
		}
	}

	private void setLocation(Location location) {
		if (location != null) {
			myLatLng = new GPSAttribute();
			myLatLng.setGPSEnable(true);
			myLatLng.setLatitude(String.valueOf(location.getLatitude()));
			myLatLng.setLongitude(String.valueOf(location.getLongitude()));
			// Unlike onLocationChanged, this path checks for a DataManager instance before
			// writing.
			if (DataManager.getInstance() != null)
				DataManager.getInstance().setMobileLocation(myLatLng);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the process is killed, the system restarts the service and delivers the last intent
		// again.
		return Service.START_REDELIVER_INTENT;
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
