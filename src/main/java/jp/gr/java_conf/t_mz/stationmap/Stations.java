/*
 * Reads a JSON array of station objects from a stream and returns up to numRequest stations that
 * lie inside a rectangle, nearest to its center first. The array is read token by token with
 * Jackson, taking name, lat and lon from each object and skipping other fields. Stations inside
 * the box go into a list kept sorted by squared degree distance, which is trimmed back to
 * numRequest after each insert. On an IOException the trace is printed and the stations gathered
 * so far are returned.
 */
package jp.gr.java_conf.t_mz.stationmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Stations {
    // 与えられた矩形の内部から、中心に近い順にnumRequest点の駅を割り出す

    public List<Station> GetInArea(InputStream is, double minLat, double minLon, double maxLat, double maxLon, int numRequest){
        List<Station> retStation = new ArrayList<Station>();
        List<StationWithDistance> tempStation = new ArrayList<StationWithDistance>();

        double target_minLon;
        double target_maxLon;
        // The corners may arrive in either order; they are normalized here so the box test below
        // works.
        if (minLon < maxLon) {
            target_minLon = minLon;
            target_maxLon = maxLon;
        } else {
            target_minLon = maxLon;
            target_maxLon = minLon;
        }
        double target_minLat;
        double target_maxLat;
        if (minLat < maxLat) {
            target_minLat = minLat;
            target_maxLat = maxLat;
        } else {
            target_minLat = maxLat;
            target_maxLat = minLat;
        }

        double target_centerLon = (target_minLon+target_maxLon)/2.0;
        double target_centerLat = (target_minLat+target_maxLat)/2.0;

        JsonFactory factory = new JsonFactory();
        JsonParser parser;
        try {
            parser = factory.createJsonParser(is);
            // A top-level value that is not an array is skipped, and an empty list is returned.
            if (parser.nextToken() == JsonToken.START_ARRAY){
                while (parser.nextToken() != JsonToken.END_ARRAY){
                    if (parser.getCurrentToken() == JsonToken.START_OBJECT){
                        // 1つの駅オブジェクトを読む
                        String st_name = "";
                        // A station missing lat or lon keeps 0 for it, so it is kept only if the
                        // box contains 0.
                        double st_lat = 0;
                        double st_lon = 0;
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            String fieldName = parser.getCurrentName();
                            // Moves from the field name to its value before the switch reads it.
                            parser.nextToken();
                            switch (fieldName) {
                                case "name":
                                    st_name = parser.getText();
                                    break;
                                case "lat":
                                    st_lat = parser.getDoubleValue();
                                    break;
                                case "lon":
                                    st_lon = parser.getDoubleValue();
                                    break;
                                default:
                                    parser.skipChildren();
                                    break;
                            }
                        }//個別の駅
                        Station sta = new Station(st_name, st_lon, st_lat);
                        // 特定エリア内に入っているかの判定(No:continue, Yes:次の処理へ)
                        if ( (sta.getLon() < target_minLon)
                                || (sta.getLon() > target_maxLon)
                                || (sta.getLat() < target_minLat)
                                || (sta.getLat() > target_maxLat) ){
                            // Box edges are inclusive; stations outside are skipped before any
                            // distance is computed.
                            continue;
                        }
                        // 距離計算しながら近い順に挿入ソートする
                        double dx = target_centerLon - sta.getLon();
                        double dy = target_centerLat - sta.getLat();
                        // Squared distance in raw degrees, without the latitude stretch used for
                        // the diagram.
                        StationWithDistance st_d = new StationWithDistance(sta, dx*dx+dy*dy);

                        // Walks back from the farthest entry past entries at the same or a greater
                        // distance, then inserts after the first nearer one. With [1, 4, 9] and a
                        // new 4 the walk stops at 1, giving [1, 4 new, 4, 9], so ties put the
                        // newer station first.
                        int idx = tempStation.size()-1;
                        while(true){
                            if (idx < 0){
                                tempStation.add(0, st_d);
                                break;
                            } else {
                                if (tempStation.get(idx).compareTo(st_d) <= 0 ) {
                                    // 同じ距離か遠ければさらに前を見る
                                    idx--;
                                } else {
                                    // 近い駅の後ろに入れる
                                    tempStation.add(idx +1, st_d);
                                    break;
                                }
                            }
                        }

                        // Only one element is added per pass, so removing index numRequest, the
                        // farthest, restores the limit. With numRequest 0 the list always ends up
                        // empty.
                        if (tempStation.size() > numRequest){
                            // 所望の数を超えたら一番遠い点を消す（ソート済み）
                            tempStation.remove(numRequest);
                        }
                    } else {
                        // Array elements that are not objects are skipped whole.
                        parser.skipChildren();
                    }//JSON個別オブジェクト
                }//Overall
            } else {
                parser.skipChildren();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Copies the stations out in order, nearest first.
        for(StationWithDistance st_dst : tempStation){
            retStation.add(st_dst.sta);
        }
        return retStation;
    }



    // Stationクラス＋距離でソート用
    class StationWithDistance implements Comparable<StationWithDistance>{
        /**
         * The squared degree distance to the box center that was computed in GetInArea.
         */
        Station sta;
        double distance;

        StationWithDistance(Station _sta, double _distance){
            sta = _sta;
            distance = _distance;
        }

        /**
         * The order is reversed: a smaller distance compares as greater. The insertion loop relies
         * on this.
         */
        @Override
        public int compareTo(StationWithDistance sta) {
            if (this.distance<sta.distance){
                return 1;
            } else if (this.distance == sta.distance){
                return 0;
            } else {
                return -1;
            }
        }
    }
}
