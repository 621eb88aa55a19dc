/* Stand-in for the Yahoo! JAPAN map SDK (not served by any registry here): a line, drawn by no renderer here. */
package jp.co.yahoo.android.maps;

public class PolylineOverlay extends Overlay {

    public PolylineOverlay(GeoPoint[] points) {
    }
}
