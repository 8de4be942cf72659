package com.zenvira.library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import java.util.List;

/**
 * Follows the device's location while started and adds up the distance travelled in meters. GPS is
 * used when it is on, otherwise the network provider.
 */
public class GPSTracker implements LocationListener {

	static final String TAG = "GPSTracker";

	// Updates at most every second, and only after a move of at least 1 meter
	private static final long MIN_TIME = 1000;
	private static final float MIN_DISTANCE = 1;

	private final Activity mContext;
	private final LocationManager mLocationManager;
	/**
	 * Null until the first fix after start(). That first fix only becomes the starting point and
	 * adds no distance.
	 */
	private Location mLastLocation = null;
	/**
	 * Distance in meters, summed over consecutive fixes. It survives stop() and start() and is
	 * cleared only by reset().
	 */
	private float mDistance = 0;

	public GPSTracker(Activity context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean canGetLocation() {
		// This only says a provider is switched on; start() still needs the location permission.
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public float getDistance() {
		return mDistance;
	}

	/**
	 * Starts the count again from the last known position.
	 */
	public void reset() {
		// mLastLocation is kept, so the next fix is measured from the last known position.
		mDistance = 0;
	}

	/**
	 * Listens on the best provider that is on. Without the location permission nothing starts.
	 */
	public void start() {
		// Drops any earlier registration and the last fix, so a restart never listens twice or
		// counts the jump made while stopped.
		stop();
		if (!PermissionUtils.hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
			Log.w(TAG, "GPSTracker::start - no location permission");
			return;
		}
		List<String> enabled = mLocationManager.getProviders(true);
		// GPS wins when both providers are on. When neither is enabled this is null and nothing is
		// requested.
		String provider = enabled.contains(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : enabled.contains(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
		Log.d(TAG, "GPSTracker::start provider=" + provider);
		if (provider != null) {
			mLocationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
		}
	}

	/**
	 * Moves made while stopped are not counted.
	 */
	public void stop() {
		mLocationManager.removeUpdates(this);
		mLastLocation = null;
	}

	public void showSettingsAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Location settings");
		builder.setMessage("Location is not enabled. Do you want to go to the settings menu?");
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		if (mLastLocation != null) {
			// Example: fixes 3 m and then 4 m apart add 7 to mDistance.
			mDistance += mLastLocation.distanceTo(location);
		}
		mLastLocation = location;
		Log.v(TAG, "GPSTracker::onLocationChanged distance=" + mDistance);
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
