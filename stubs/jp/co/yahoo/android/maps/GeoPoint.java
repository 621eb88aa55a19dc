/* Stand-in for the Yahoo! JAPAN map SDK (not served by any registry here): a point in integer microdegrees. */
package jp.co.yahoo.android.maps;

public class GeoPoint {
    private final int latE6;
    private final int lonE6;

    public GeoPoint(int latE6, int lonE6) {
        this.latE6 = latE6;
        this.lonE6 = lonE6;
    }

    public double getLatitude() {
        return latE6 / 1E6;
    }

    public double getLongitude() {
        return lonE6 / 1E6;
    }
}
