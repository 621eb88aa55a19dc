/*
 * Drives MapActivity under Robolectric through its menu, the main looper's virtual clock,
 * simulated GPS fixes and stored preferences, then checks the map view's centre, map type and
 * overlay list. Helpers find the map view, advance the looper, shift the centre, feed fixes and
 * apply settings by opening the settings screen and returning from it. The Voronoi checks read the
 * diagram back from the exported GeoJSON file, because the line overlays expose no coordinates.
 * Each test builds its own activity, while the preferences and the exported file belong to the
 * application.
 */
package jp.gr.java_conf.t_mz.stationmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import jp.co.yahoo.android.maps.GeoPoint;
import jp.co.yahoo.android.maps.MapView;
import jp.co.yahoo.android.maps.MyLocationOverlay;
import jp.co.yahoo.android.maps.Overlay;
import jp.co.yahoo.android.maps.PinOverlay;
import jp.co.yahoo.android.maps.PolylineOverlay;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * Assumes the activity uses the map view itself as its content view, so it is child 0 of the
     * content frame; any other layout fails the cast.
     */
    private static MapView map(Activity activity) {
        return (MapView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Runs the main-looper tasks that fall due within the next millis of virtual time, so the
     * activity's delayed posts fire without real waiting.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Shifts latitude and longitude by the same amount, rounded to whole microdegrees; for example
     * 35.665721 + 0.01 becomes 35675721.
     */
    private static void moveBy(MapView map, double degrees) {
        GeoPoint c = map.getMapCenter();
        map.getMapController().setCenter(new GeoPoint((int) Math.round((c.getLatitude() + degrees) * 1E6),
                (int) Math.round((c.getLongitude() + degrees) * 1E6)));
    }

    /**
     * Feeds the fix through the shadow LocationManager, then idles with no delay so that listener
     * work queued on the main looper runs before the caller asserts.
     */
    private static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(0);
    }

    /**
     * Only Boolean and String values are handled; any other type fails the String cast. commit()
     * writes at once, so the activity reads the new value.
     */
    private static void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor e =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        (value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putString(key, (String) value)).commit();
    }

    /** Saves a setting and comes back from the settings screen, as the map reads it then. */
    private static void applySetting(MapActivity activity, String key, Object value) {
        setPreference(key, value);
        // The settings item starts an activity, which is taken back from the shadow on the next
        // line.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The screen returns RESULT_CANCELED with no data, so the tests expect the activity to
        // re-read its settings whatever the result code is.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    }

    /** Exports through the menu and gives the GeoJSON lines. */
    private static JSONArray exportedLines(MapActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_export);
        // The export goes to StationMap/station.json under external storage, and each export
        // replaces the file read here.
        File file = new File(Environment.getExternalStorageDirectory(), "StationMap/station.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("FeatureCollection", json.getString("type"));
        // Only the first feature is checked; its coordinates are an array of lines, each holding
        // two [lon, lat] points.
        JSONObject geometry = json.getJSONArray("features").getJSONObject(0).getJSONObject("geometry");
        assertEquals("MultiLineString", geometry.getString("type"));
        return geometry.getJSONArray("coordinates");
    }

    /** Each line's midpoint is equally far from its two nearest stations, in the plane with latitude stretched. */
    private static void assertVoronoiEdges(JSONArray lines, double latStretch) throws Exception {
        // Loads stations from the whole globe, capped at 1000, as the candidate nearest sites for
        // every midpoint.
        List<Station> stations = new Stations().GetInArea(RuntimeEnvironment.getApplication().getResources()
                .openRawResource(R.raw.stations_list), -90, -180, 90, 180, 1000);
        assertTrue(lines.length() > 0);
        for (int i = 0; i < lines.length(); i++) {
            JSONArray a = lines.getJSONArray(i).getJSONArray(0), b = lines.getJSONArray(i).getJSONArray(1);
            // x is the longitude and y is the latitude times latStretch, the same plane in which
            // the diagram is expected to be built.
            double x = (a.getDouble(0) + b.getDouble(0)) / 2, y = (a.getDouble(1) + b.getDouble(1)) / 2 * latStretch;
            double[] d = new double[stations.size()];
            for (int k = 0; k < d.length; k++) {
                d[k] = Math.hypot(stations.get(k).getLon() - x, stations.get(k).getLat() * latStretch - y);
            }
            Arrays.sort(d);
            // A true edge lies on the bisector of its two nearest stations, so the two smallest
            // distances must match; a stray edge would have one station strictly nearer.
            assertEquals(d[0], d[1], 1e-9);
        }
    }

    @Test
    public void startShowsTheMapAtTheStartPosition() {
        MapActivity activity = Robolectric.setupActivity(MapActivity.class);
        MapView map = map(activity);
        assertEquals(35.665721, map.getMapCenter().getLatitude(), 1e-9);
        assertEquals(139.731006, map.getMapCenter().getLongitude(), 1e-9);
        assertEquals(MapView.MapTypeStandard, map.getMapType());
        assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);
    }

    @Test
    public void updatePinsTheStationsAndDrawsTrueVoronoiEdges() throws Exception {
        MapActivity activity = Robolectric.setupActivity(MapActivity.class);
        List<Overlay> overlays = map(activity).getOverlays();
        shadowOf(activity).clickMenuItem(R.id.action_update);
        assertTrue(overlays.get(0) instanceof MyLocationOverlay);
        assertTrue(overlays.get(1) instanceof PinOverlay);
        for (Overlay line : overlays.subList(2, overlays.size())) {
            assertTrue(line instanceof PolylineOverlay);
        }
        // The stretch is the meridian length 40008.6 km over the parallel's length at the start
        // latitude, 40076.5 × cos 35.665721° ≈ 32559 km, about 1.229, so a degree of latitude
        // counts as about 1.23 degrees of longitude.
        assertVoronoiEdges(exportedLines(activity), 40008.6 / (40076.5 * Math.cos(Math.toRadians(35.665721))));

        // In the open Pacific no station is in range: only the location overlay stays.
        map(activity).getMapController().setCenter(new GeoPoint(0, -150000000));
        shadowOf(activity).clickMenuItem(R.id.action_update);
        assertEquals(1, overlays.size());
        assertTrue(overlays.get(0) instanceof MyLocationOverlay);
    }

    @Test
    public void autoUpdateRebuildsOnceTheMapStandsStillFarFromTheLastDiagram() {
        MapActivity activity = Robolectric.setupActivity(MapActivity.class);
        MapView map = map(activity);
        // 200 ms lets the first build run, so index 1 already holds the pin overlay.
        idle(200);
        Overlay pins = map.getOverlays().get(1);
        for (int i = 0; i < 3; i++) {   // moving between every tick
            moveBy(map, 0.01);
            idle(2000);
        }
        // The same pin overlay means no rebuild happened while the centre kept changing between
        // ticks.
        assertSame(pins, map.getOverlays().get(1));
        idle(2000);                     // standing still, 0.03 degrees away both ways
        assertNotSame(pins, map.getOverlays().get(1));
        pins = map.getOverlays().get(1);
        moveBy(map, 0.01);              // too near: 0.0001 + 0.0001 is below 0.0005
        idle(4000);
        assertSame(pins, map.getOverlays().get(1));

        // With auto update off, even a 0.1-degree move and six idle seconds leave the pins as they
        // were.
        applySetting(activity, "auto_update", false);
        moveBy(map, 0.1);
        idle(6000);
        assertSame(pins, map.getOverlays().get(1));
    }

    @Test
    public void currentLocationMovesTheMapToTheFix() {
        MapActivity activity = Robolectric.setupActivity(MapActivity.class);
        MapView map = map(activity);
        shadowOf(activity).clickMenuItem(R.id.action_current);   // no fix yet: nothing moves
        assertEquals(35.665721, map.getMapCenter().getLatitude(), 1e-9);
        fix(35.5, 139.5);                                         // the first fix centres the map
        assertEquals(35.5, map.getMapCenter().getLatitude(), 1e-9);
        assertEquals(139.5, map.getMapCenter().getLongitude(), 1e-9);
        fix(35.25, 139.25);                                       // later fixes do not
        assertEquals(35.5, map.getMapCenter().getLatitude(), 1e-9);
        // The menu item re-centres on the latest fix, not on the first one.
        shadowOf(activity).clickMenuItem(R.id.action_current);
        assertEquals(35.25, map.getMapCenter().getLatitude(), 1e-9);
        assertEquals(139.25, map.getMapCenter().getLongitude(), 1e-9);
    }

    @Test
    public void pauseStopsTheLoopAndLocationOnlyUnderAppActive() {
        // setup() runs create, start and resume, so the location overlay is listening before the
        // pause.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapView map = map(controller.get());
        MyLocationOverlay location = (MyLocationOverlay) map.getOverlays().get(0);
        idle(200);
        Overlay pins = map.getOverlays().get(1);
        controller.pause();
        fix(35.5, 139.5);
        moveBy(map, 0.1);
        idle(6000);
        // While paused under the default GPS setting, the overlay gets no fix and the 0.1-degree
        // move causes no rebuild.
        assertNull(location.getMyLocation());
        assertSame(pins, map.getOverlays().get(1));
        controller.resume();
        fix(35.25, 139.25);
        // After resume, 2200 ms is enough for the auto update to rebuild after the move made
        // during the pause.
        idle(2200);
        assertEquals(35.25, location.getMyLocation().getLatitude(), 1e-9);
        assertNotSame(pins, map.getOverlays().get(1));

        // With always_on, fixes keep arriving after pause, and they stop only once the activity is
        // destroyed.
        setPreference("gps_active", "always_on");
        controller = Robolectric.buildActivity(MapActivity.class).setup().pause();
        location = (MyLocationOverlay) map(controller.get()).getOverlays().get(0);
        fix(35.5, 139.5);
        assertEquals(35.5, location.getMyLocation().getLatitude(), 1e-9);
        controller.stop().destroy();
        fix(35.75, 139.75);
        assertEquals(35.5, location.getMyLocation().getLatitude(), 1e-9);
    }

    @Test
    public void settingsShowThePreferencesAndApplyThemOnReturn() throws Exception {
        MapActivity activity = Robolectric.setupActivity(MapActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // mFragment is the PreferenceFragment that SettingActivity shows.
        PreferenceFragment shown = Robolectric.buildActivity(SettingActivity.class, intent).setup().get().mFragment;
        String[] keys = {"station_display_preference", "auto_update", "voronoi_distance_type", "mep_style", "gps_active"};
        String[] titles = {"駅を表示", "自動更新", "距離の定義", "地図スタイル", "GPSの動作"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(titles[i], shown.findPreference(keys[i]).getTitle().toString());
        }
        ListPreference style = (ListPreference) shown.findPreference("mep_style");
        assertEquals("[標準, 路線図スタイル, OpenStreetMap]", Arrays.toString(style.getEntries()));
        assertEquals("[standard, railway, osm]", Arrays.toString(style.getEntryValues()));

        MapView map = map(activity);
        applySetting(activity, "mep_style", "railway");
        assertEquals(MapView.MapTypeStyle, map.getMapType());
        applySetting(activity, "mep_style", "osm");
        assertEquals(MapView.MapTypeOSM, map.getMapType());
        // A style value outside the list falls back to the standard map type.
        applySetting(activity, "mep_style", "unknown");
        assertEquals(MapView.MapTypeStandard, map.getMapType());

        applySetting(activity, "station_display_preference", false);
        applySetting(activity, "voronoi_distance_type", "euclid");
        shadowOf(activity).clickMenuItem(R.id.action_update);
        for (Overlay overlay : map.getOverlays()) {
            assertFalse(overlay instanceof PinOverlay);
        }
        // With pins hidden there is no PinOverlay, and euclid distance means plain degrees, hence
        // a stretch of 1.0.
        assertVoronoiEdges(exportedLines(activity), 1.0);
    }

    @Test
    public void creditShowsTheCredits() {
        MapActivity activity = Robolectric.setupActivity(MapActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_credit);
        Activity credit = Robolectric.buildActivity(CreditActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        TextView text = (TextView) ((ViewGroup) credit.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().contains("Simple Voronoi"));
    }

    @Test
    public void exportWritesTheDrawnEdgesAsGeoJson() throws Exception {
        MapActivity activity = Robolectric.setupActivity(MapActivity.class);
        // Exporting before any diagram exists must not throw.
        shadowOf(activity).clickMenuItem(R.id.action_export);    // before any update: no crash
        shadowOf(activity).clickMenuItem(R.id.action_update);
        // Every overlay except the location overlay and the pin overlay is a line, so the count of
        // exported lines must equal that remainder.
        assertEquals(map(activity).getOverlays().size() - 2, exportedLines(activity).length());
    }
}
