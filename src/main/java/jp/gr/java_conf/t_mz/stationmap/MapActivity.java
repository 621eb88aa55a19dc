/*
 * Shows a map with the device location and draws Voronoi cell borders around nearby stations,
 * which are read from a raw JSON resource. onCreate builds the MapView and location overlay, reads
 * preferences, sets the base map and starts a task that reposts itself every two seconds. When
 * that task sees the map center stop moving far enough from where the diagram was last computed,
 * it calls updateVoronoiLayer. updateVoronoiLayer rebuilds all overlays from the stations around
 * the view and keeps the edges in graph_edge for export_geojson. Preferences are reread when the
 * settings screen returns, and onPause/onResume stop and restart the loop and, in FG mode,
 * location updates.
 */
package jp.gr.java_conf.t_mz.stationmap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import be.humphreys.simplevoronoi.GraphEdge;
import be.humphreys.simplevoronoi.Voronoi;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

import jp.co.yahoo.android.maps.GeoPoint;
import jp.co.yahoo.android.maps.MapController;
import jp.co.yahoo.android.maps.MapView;
import jp.co.yahoo.android.maps.MyLocationOverlay;
import jp.co.yahoo.android.maps.PinOverlay;
import jp.co.yahoo.android.maps.PolylineOverlay;

public class MapActivity extends ActionBarActivity {
	/**
	 * Passed to startActivityForResult for SettingActivity; onActivityResult acts on the result
	 * code only, not on this value.
	 */
	private final int REQUEST_CODE_SETTING = 0;

	private MapView mapView;
	private MyLocationOverlay MyLocOverlay;
	/**
	 * Edges of the last computed diagram, with x as longitude and y as latitude multiplied by the
	 * stretch ratio; null until updateVoronoiLayer first gets past the empty-list return.
	 */
	private List<GraphEdge> graph_edge;
	private Stations StationsMgr;

	/**
	 * Created while the activity is built, so mAutoUpdateTask runs on that same thread, along with
	 * the MapView calls it makes.
	 */
	Handler mHandler = new Handler();

	// 設定項目
	public enum MapStyleType {STANDARD, RAILWAY, OSM}
	private MapStyleType setting_MapStyle;
	public enum GpsSettingType {FG, ALWAYS}
	private GpsSettingType setting_GpsSetting;
	private boolean setting_StationDisplay;				// 駅プロットのON/OFF
	private boolean setting_VoronoiAutoUpdate;				// ボロノイ領域の自動更新
	/**
	 * True when the stored distance type is "real"; getStretchLatRatio then scales latitude
	 * instead of returning 1.0.
	 */
	private boolean setting_VoronoiDistanceReal;			// ボロノイ領域を計算する時の2点間の距離定義

	// ボロノイ領域の自動更新のために最後にボロノイを計算した場所
	private double lastVoronoiLat = 0.0;
	/**
	 * Starts at 0,0, so with the initial center set in onCreate the first stationary tick is
	 * already far enough away to trigger an update.
	 */
	private double lastVoronoiLon = 0.0;

	// ボロノイ領域の自動更新時に移動が止まっているかの判断に使う
	private double lastMapLat = 0.0;
	/**
	 * Center seen on the previous tick; two equal reads two seconds apart are taken to mean the
	 * map has stopped.
	 */
	private double lastMapLon = 0.0;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mapView = new MapView(this, "YOUR_YAHOO_APP_ID");
		MyLocOverlay = new MyLocationOverlay(getApplicationContext(), mapView);
		StationsMgr = new Stations();
		
		// Preferenceの読み出し
		readPreferences();

        MyLocOverlay.enableMyLocation();
        // Pans to the first location fix once; the controller null check guards the animateTo
        // call.
        MyLocOverlay.runOnFirstFix(new Runnable() {
            @Override
            public void run() {
                if (mapView.getMapController() != null) {
                    GeoPoint p = MyLocOverlay.getMyLocation();
                    mapView.getMapController().animateTo(p);
                }
            }
        });
        mapView.getOverlays().add(MyLocOverlay);

        mapView.setBuiltInZoomControls(true);	// 従来ZoomBTN

        MapController c = mapView.getMapController();
        // GeoPoint takes integer microdegrees, so 35665721 means 35.665721 degrees latitude.
        c.setCenter(new GeoPoint(35665721, 139731006));	// 初期表示位置
        c.setZoom(4);

        // VoronoiLayer表示前にBaseMapを設定する
        updateBaseMapLayer();

        // The map view itself is the whole content of the activity; no layout resource is used.
        setContentView(mapView);

        // 自動更新
        mAutoUpdateTask.run();
	}

	/* 自動更新処理(Runable) */
	private Runnable mAutoUpdateTask = new Runnable () {
		public void run () {
			GeoPoint ScreenPointCenter = mapView.getMapCenter();
			double currentLat = ScreenPointCenter.getLatitude();
			double currentLon = ScreenPointCenter.getLongitude();

			// Exact equality is required, so any pan between ticks only records the new center and
			// defers the update.
			if (currentLat == lastMapLat && currentLon == lastMapLon) {
				// 移動が止まればボロノイ図の更新を行う
				if (setting_VoronoiAutoUpdate) {
					// Squared distance in plain degrees against 0.0005, about 0.022 degrees: a
					// pure latitude move of 0.02 gives 0.0004 and no update, while 0.03 gives
					// 0.0009 and recomputes.
					if ((currentLat-lastVoronoiLat)*(currentLat-lastVoronoiLat)
							+ (currentLon-lastVoronoiLon)*(currentLon-lastVoronoiLon) > 0.0005) {
						// 前回計算地点からの距離の2乗で判定
						updateVoronoiLayer();
					}
				}
			} else {
				// Recording the new center here means the update can only happen on a later tick
				// that finds the same value.
				lastMapLat = currentLat;
				lastMapLon = currentLon;
			}
			// Reschedules itself; onPause removes it and onResume removes and reposts it, so only
			// one chain runs.
			mHandler.postDelayed(this, 2000);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// Every branch falls through to return true, including ids not listed here.
		switch (id){
			case R.id.action_settings: {
				Intent intent = new Intent(this, SettingActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SETTING);
				break;
			}
			case R.id.action_update:
				updateVoronoiLayer();
				break;
			case R.id.action_current: {
				// 現在地へ移動
				if (mapView.getMapController() != null) {
					GeoPoint p = MyLocOverlay.getMyLocation();
					mapView.getMapController().animateTo(p);
				}
				break;
			}
			case R.id.action_credit: {
				Intent intent = new Intent(this, CreditActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.action_export:
				export_geojson();
				break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data
	) {
		super.onActivityResult(requestCode, resultCode, data);

		// SettingActivity never sets a result, so coming back from it yields RESULT_CANCELED and
		// this branch runs. Location is re-enabled here even in FG mode.
		if (resultCode == RESULT_CANCELED) {
			// 設定画面から帰ってきた場合の処理
			// とにかくPreferenceを読み直してMap表示に反映を試みる
			readPreferences();
			updateBaseMapLayer();
			MyLocOverlay.enableMyLocation();
		}
	}

	private void readPreferences(){
		// Preferenceの読み出し
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults apply when a key has never been saved.
		setting_StationDisplay     = pref.getBoolean("station_display_preference", true);
		setting_VoronoiAutoUpdate  = pref.getBoolean("auto_update", true);
		setting_VoronoiDistanceReal = pref.getString("voronoi_distance_type", "real").equals("real");
		// The key is read as "mep_style"; any value other than "railway" or "osm" gives STANDARD.
		switch (pref.getString("mep_style", "standard")) {
			case "railway":
				setting_MapStyle = MapStyleType.RAILWAY;
				break;
			case "osm":
				setting_MapStyle = MapStyleType.OSM;
				break;
			default:
				setting_MapStyle = MapStyleType.STANDARD;
				break;
		}
		// Only "always_on" keeps location running in the background; everything else maps to FG.
		switch (pref.getString("gps_active", "app_active")) {
			case "always_on":
				setting_GpsSetting = GpsSettingType.ALWAYS;
				break;
			default:
				setting_GpsSetting = GpsSettingType.FG;
		}
	}

	/**
	 * Called before setContentView in onCreate and again after settings return, so a style change
	 * takes effect without restarting.
	 */
	private void updateBaseMapLayer(){
		switch (setting_MapStyle){
			case RAILWAY:
				mapView.setMapType(MapView.MapTypeStyle, "base:railway");
				break;
			case OSM:
				mapView.setMapType(MapView.MapTypeOSM);
				break;
			default:
				mapView.setMapType(MapView.MapTypeStandard);
				break;
		}
	}

	private void updateVoronoiLayer(){
		Station sta;
		GeoPoint mid;

		// Only the top-left corner is projected; the opposite corner is mirrored through the map
		// center below. The swaps then order the values, because the top of the screen has the
		// larger latitude.
		GeoPoint ScreenPointMin = mapView.getProjection().fromPixels(0, 0);
		GeoPoint ScreenPointCenter = mapView.getMapCenter();

		double rangeStaRatio = 3.0;	// Station取得範囲
		double rangeVoronoiRatio = 2.0; //Voronoi対称は少せまく

		double stretch_lat_ratio = getStretchLatRatio();

		double min_lat = ScreenPointMin.getLatitude();
		double min_lon = ScreenPointMin.getLongitude();
		double max_lat = 2 * ScreenPointCenter.getLatitude() - min_lat;
		double max_lon = 2 * ScreenPointCenter.getLongitude() - min_lon;
		if (min_lat > max_lat){
			double temp_lat = min_lat;
			min_lat = max_lat;
			max_lat = temp_lat;
		}
		if (min_lon > max_lon){
			double temp_lon = min_lon;
			min_lon = max_lon;
			max_lon = temp_lon;
		}
		// Each box is center ± ratio/2 × screen span. With a latitude span of 0.1 centered on
		// 35.0, stations are taken from 34.85 to 35.15 and cells are clipped to 34.9 to 35.1.
		double sta_min_lat = -rangeStaRatio/2 * (max_lat-min_lat) + 0.5 * min_lat + 0.5 * max_lat;
		double sta_min_lon = -rangeStaRatio/2 * (max_lon-min_lon) + 0.5 * min_lon + 0.5 * max_lon;
		double sta_max_lat =  rangeStaRatio/2 * (max_lat-min_lat) + 0.5 * min_lat + 0.5 * max_lat;
		double sta_max_lon =  rangeStaRatio/2 * (max_lon-min_lon) + 0.5 * min_lon + 0.5 * max_lon;

		double vor_min_lat = -rangeVoronoiRatio/2 * (max_lat-min_lat) + 0.5 * min_lat + 0.5 * max_lat;
		double vor_min_lon = -rangeVoronoiRatio/2 * (max_lon-min_lon) + 0.5 * min_lon + 0.5 * max_lon;
		double vor_max_lat =  rangeVoronoiRatio/2 * (max_lat-min_lat) + 0.5 * min_lat + 0.5 * max_lat;
		double vor_max_lon =  rangeVoronoiRatio/2 * (max_lon-min_lon) + 0.5 * min_lon + 0.5 * max_lon;

		// 駅リストはrawリソースから読む
		InputStream is_stations_list = getResources().openRawResource(R.raw.stations_list);

		// The raw resource is reopened and fully parsed on every update. At most 100 stations come
		// back, nearest to the box center first.
		List<Station> StationList = StationsMgr.GetInArea(
				is_stations_list,
				sta_min_lat, sta_min_lon, sta_max_lat, sta_max_lon,
				100
		);

		// Clearing drops the previous pins and polylines; the location overlay is added back so it
		// stays on the map.
		mapView.getOverlays().clear();
		mapView.getOverlays().add(MyLocOverlay);

		// 範囲内に駅が無ければボロノイ図は描かない
		if (StationList.size() == 0){
			// Returning here leaves lastVoronoi unchanged and graph_edge holding the old edges, so
			// the auto task tries again on its next stationary tick.
			return;
		}

		// まずは観測点を表示用ピンオーバーレイに渡す
		if (setting_StationDisplay) {
			PinOverlay pinOverlay = new PinOverlay(2);
			mapView.getOverlays().add(pinOverlay);
			for (Iterator<Station> i = StationList.iterator(); i.hasNext(); ) {
				sta = i.next();
				// Degrees are turned into microdegrees by a truncating int cast.
				mid = new GeoPoint((int) (sta.getLat() * 1E6), (int) (sta.getLon() * 1E6));

				pinOverlay.addPoint(mid, null);
			}
		}

		// ボロノイ図を計算し、線分をオーバーレイに渡す
		Voronoi voronoi = new Voronoi(0.00001);

		// Latitude is multiplied by the stretch ratio, so plain Euclidean distance in this plane
		// approximates ground distance when the real setting is on.
		double[] x_values = new double[StationList.size()];
		double[] y_values = new double[StationList.size()];
		for (int i=0; i<StationList.size();++i){
			x_values[i] = StationList.get(i).getLon();
			y_values[i] = StationList.get(i).getLat() * stretch_lat_ratio;
		}
		// ボロノイ
		graph_edge = voronoi.generateVoronoi(
				x_values, y_values,
				vor_min_lon, vor_max_lon,
				vor_min_lat * stretch_lat_ratio, vor_max_lat * stretch_lat_ratio
		);

        // Each edge becomes its own two-point polyline after the latitude stretch is divided back
        // out.
        for (GraphEdge edge : graph_edge) {
            GeoPoint p1 = new GeoPoint( (int)(edge.y1 / stretch_lat_ratio * 1E6),
                    (int)(edge.x1 * 1E6));
            GeoPoint p2 = new GeoPoint( (int)(edge.y2 / stretch_lat_ratio * 1E6),
                    (int)(edge.x2 * 1E6));

            PolylineOverlay polylineOverlay = new PolylineOverlay(new GeoPoint[]{p1, p2}) {
            };

            mapView.getOverlays().add(polylineOverlay);
        }

		// Stored only after a successful computation; the auto task measures movement from here.
		lastVoronoiLat = ScreenPointCenter.getLatitude();
		lastVoronoiLon = ScreenPointCenter.getLongitude();
	}

	/**
	 * In real mode the ratio is 40008.6 / (40076.5 × cos(center latitude)). At 35° this is about
	 * 40008.6 / 32829 ≈ 1.22, so a degree of latitude counts about 1.22 times a degree of
	 * longitude there. At the equator the ratio is about 0.998.
	 */
	private double getStretchLatRatio() {
		// 2点間の最短距離を定義
		// real : 球面上の距離を近似（緯度方向を伸縮）
		// euclid : 緯度経度をそのまま使ったユークリッド距離
		double lat_y_par_ang_real = 40008.6;
		double lat_y_max_real = 40076.5;
		if (setting_VoronoiDistanceReal) {
			// real
			return lat_y_par_ang_real /
					(lat_y_max_real * (Math.cos( Math.toRadians(mapView.getMapCenter().getLatitude()) )));
		} else {
			// euclid
			return 1.0;
		}
	}

	/**
	 * Writes the last edges as one GeoJSON Feature whose MultiLineString holds [lon, lat] pairs,
	 * to StationMap/station.json on external storage. The file is opened in append mode, so each
	 * export adds to what is already there. The stretch is undone with the ratio for the current
	 * map center. A toast shows the path on success; exceptions are only printed.
	 */
	private void export_geojson() {
		// json書き込みテスト
		Boolean flag = true;

		double stretch_lat_ratio = getStretchLatRatio();

		File sdCard = Environment.getExternalStorageDirectory();
		// When storage is not writable a toast is shown, but the write below is still attempted
		// and any failure ends in the catch.
		if (sdCard.exists() && sdCard.canWrite()) {
			File dir = new File(sdCard.getAbsolutePath() + "/StationMap");
			dir.mkdir();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// setReadable(true, false) grants read to all users, not only the owner; it needs
				// API level 9 or above.
				dir.setReadable(true, false); // パーミッション変更
			}
		} else {
			Toast.makeText(MapActivity.this, "SDカードに書き込みできない状態です", Toast.LENGTH_SHORT).show();
		}
		String filename = "station.json";
		String filepath = sdCard.getAbsolutePath() + "/StationMap/" + filename;

		try{
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filepath, true), "UTF-8"));
			bw.write("{  \"type\": \"FeatureCollection\",\n");
			bw.write("\"features\": [{\"type\": \"Feature\",");
			bw.write("      \"geometry\": ");
			bw.write("{ \"type\": \"MultiLineString\",  \"coordinates\": [");
			for (GraphEdge edge : graph_edge) {
				// flag is true only for the first edge, so the comma separator goes before every
				// later one.
				if (flag) {
					flag = false;
				} else {
					bw.write(",\n");
				}
				bw.write("[[" + String.valueOf(edge.x1) + "," + String.valueOf(edge.y1 / stretch_lat_ratio) + "],");
				bw.write("[" + String.valueOf(edge.x2) + "," + String.valueOf(edge.y2 / stretch_lat_ratio) + "]]");
			}
			bw.write("] }");
			bw.write("}]}");
			bw.close();
			Toast.makeText(MapActivity.this, filepath, Toast.LENGTH_LONG).show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	// Override methods
	@Override
	public void onPause() {
		// Stops the auto-update loop. In FG mode location is switched off too, while ALWAYS leaves
		// it running.
		super.onPause();
		mapView.onPause();
		mHandler.removeCallbacks(mAutoUpdateTask);
		switch (setting_GpsSetting) {
			case FG:
				MyLocOverlay.disableMyLocation();
				break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		mHandler.removeCallbacks(mAutoUpdateTask);	// onCreateで開始したループと二重にしない
		// Restarts the loop after 100 ms instead of two seconds, so the first check comes soon
		// after returning.
		mHandler.postDelayed(mAutoUpdateTask, 100);
		switch (setting_GpsSetting){
			case FG:
				MyLocOverlay.enableMyLocation();
				break;
		}

	}

	@Override
	public void onDestroy() {
		// Location is disabled here whatever the GPS setting.
		super.onDestroy();
		// ALWAYSでも終了時には位置取得を止める
		MyLocOverlay.disableMyLocation();
	}

}
