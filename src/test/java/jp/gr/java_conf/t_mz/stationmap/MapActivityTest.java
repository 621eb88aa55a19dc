package jp.gr.java_conf.t_mz.stationmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.yahoo.android.maps.MapView;
import jp.co.yahoo.android.maps.MyLocationOverlay;

import android.view.ViewGroup;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Test
    public void startShowsTheMapAtTheStartPosition() {
        MapActivity activity = Robolectric.setupActivity(MapActivity.class);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        MapView map = (MapView) content.getChildAt(0);
        assertEquals(35.665721, map.getMapCenter().getLatitude(), 1e-9);
        assertEquals(139.731006, map.getMapCenter().getLongitude(), 1e-9);
        assertEquals(MapView.MapTypeStandard, map.getMapType());
        assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);
    }
}
