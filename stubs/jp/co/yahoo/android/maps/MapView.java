/*
 * Stand-in for the Yahoo! JAPAN map SDK (not served by any registry here): a map renderer fed by a map
 * server is not rebuilt. This view keeps the map state and the overlays, and draws nothing.
 */
package jp.co.yahoo.android.maps;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    public static final int MapTypeStandard = 1;
    public static final int MapTypeStyle = 2;
    public static final int MapTypeOSM = 3;

    private final MapController controller = new MapController();
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private int mapType;

    public MapView(Context context, String appId) {
        super(context);
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    /** The style name only tells the map server how to draw; nothing is drawn here. */
    public void setMapType(int mapType, String style) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public MapController getMapController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public GeoPoint getMapCenter() {
        return controller.center;
    }

    public Projection getProjection() {
        return new Projection(controller, getWidth(), getHeight());
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
