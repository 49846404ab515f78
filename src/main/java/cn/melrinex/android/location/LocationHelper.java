package cn.melrinex.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import cn.melrinex.android.util.LogUtil;
import cn.melrinex.android.util.PrefStore;

import java.util.List;

/**
 * Helper class for location.
 */
public class LocationHelper implements LocationListener, Runnable {

    private LocationManager mLocationManager;
    private List<String> providers;
    private Handler mHandler = new Handler();
    private Context mAppContext;
    private int mListenerNo;

    private static LocationHelper mInstance;

    /**
     * Get the location helper instance.
     * 
     * @param context The application context.
     * @return The location helper instance.
     */
    public static LocationHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LocationHelper(context);
        }
        return mInstance;
    }

    /**
     * Construct method.
     * 
     * @param context The application context.
     */
    public LocationHelper(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * Start listen to the location changes.
     */
    public synchronized void startListen() {
        // Only the first listener builds the manager and the provider list; later calls just raise
        // the count.
        if (mListenerNo == 0) {
            // Initialize location manager.
            mLocationManager = (LocationManager) mAppContext.getSystemService(Context.LOCATION_SERVICE);
            providers = mLocationManager.getAllProviders();

            // Start listen.
            mHandler.post(this);
        }
        mListenerNo++;
    }

    /**
     * Stop to listen the location changes.
     */
    public synchronized void stopListen() {
        // Calling this more often than startListen drives the count below zero, and then zero is
        // never reached again, so updates are never removed.
        mListenerNo--;
        if (mListenerNo == 0) {
            // Drop the pending re-registration so the updates stay removed.
            mHandler.removeCallbacks(this);
            LocationManager locationManager = (LocationManager) mAppContext
                    .getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        PrefStore.setLatitude(mAppContext, location.getLatitude());
        PrefStore.setLongitude(mAppContext, location.getLongitude());
    }

    @Override
    public void onProviderDisabled(String provider) {
        LogUtil.d("onProviderDisabled:" + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        LogUtil.d("onProviderEnabled:" + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void run() {
        // Using all providers to listen to the location changes.
        for (String provider : providers) {
            mLocationManager.requestLocationUpdates(provider, 1000, 5000, this);
        }

        // The count is read under the same lock as start and stop, so a stop that lands between
        // the registrations and this check still prevents the repost.
        synchronized (this) {
            if (mListenerNo != 0) {
                mHandler.postDelayed(this, 3000);
            }
        }
    }

}
