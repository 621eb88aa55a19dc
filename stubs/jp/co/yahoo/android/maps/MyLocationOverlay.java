/*
 * Stand-in for the Yahoo! JAPAN map SDK (not served by any registry here): follows the GPS fixes that
 * Android's LocationManager gives, and draws nothing.
 */
package jp.co.yahoo.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager manager;
    private GeoPoint location;
    private Runnable firstFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void enableMyLocation() {
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    public void disableMyLocation() {
        manager.removeUpdates(this);
    }

    /** The last fix, or null before the first one. */
    public GeoPoint getMyLocation() {
        return location;
    }

    /** Runs the task on the first fix, or at once when there is one already. */
    public void runOnFirstFix(Runnable task) {
        if (location != null) {
            task.run();
        } else {
            firstFix = task;
        }
    }

    @Override
    public void onLocationChanged(Location fix) {
        location = new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
        if (firstFix != null) {
            Runnable task = firstFix;
            firstFix = null;
            task.run();
        }
    }
}
