/* Stand-in for the Yahoo! JAPAN map SDK (not served by any registry here): holds the map's centre and zoom. */
package jp.co.yahoo.android.maps;

public class MapController {
    GeoPoint center;
    int zoom;

    public void setCenter(GeoPoint p) {
        center = p;
    }

    /** Moves at once; a null point is ignored. */
    public void animateTo(GeoPoint p) {
        if (p != null) {
            center = p;
        }
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }
}
