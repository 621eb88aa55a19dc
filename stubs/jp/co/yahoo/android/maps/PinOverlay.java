/* Stand-in for the Yahoo! JAPAN map SDK (not served by any registry here): station pins, drawn by no renderer here. */
package jp.co.yahoo.android.maps;

public class PinOverlay extends Overlay {

    public PinOverlay(int color) {
    }

    public void addPoint(GeoPoint point, String title) {
    }
}
