/*
 * Stand-in for the Yahoo! JAPAN map SDK (not served by any registry here): screen pixels to degrees,
 * around the centre, one pixel = 360 / (256 * 2^zoom) degrees both ways, x east and y south.
 */
package jp.co.yahoo.android.maps;

public class Projection {
    private final MapController controller;
    private final int width;
    private final int height;

    Projection(MapController controller, int width, int height) {
        this.controller = controller;
        this.width = width;
        this.height = height;
    }

    public GeoPoint fromPixels(int x, int y) {
        double degrees = 360 / (256 * Math.pow(2, controller.zoom));
        double lat = controller.center.getLatitude() - (y - height / 2.0) * degrees;
        double lon = controller.center.getLongitude() + (x - width / 2.0) * degrees;
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }
}
