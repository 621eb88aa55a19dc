/*
 * Feeds small in-memory JSON to Stations.GetInArea and writes each result as "lat,lon" separated
 * by spaces, so order and membership compare as one string. The tests expect non-object entries
 * and a top-level object to yield nothing.
 */
package jp.gr.java_conf.t_mz.stationmap;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StationsTest {

    private static String inArea(String json, double lat1, double lon1, double lat2, double lon2, int n) {
        StringBuilder found = new StringBuilder();
        for (Station s : new Stations().GetInArea(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                lat1, lon1, lat2, lon2, n)) {
            found.append(s.getLat()).append(',').append(s.getLon()).append(' ');
        }
        // trim removes the trailing space, and an empty result gives "".
        return found.toString().trim();
    }

    @Test
    public void getInAreaGivesAtMostNInsideTheBoxNearestFirst() {
        String json = "[{\"name\": \"a\", \"lat\": 2, \"lon\": 0}, 7, [{\"lat\": 0, \"lon\": 0}],"
                + " {\"lat\": 1, \"lon\": 1, \"extra\": {\"lat\": 9}}, {\"lat\": 0, \"lon\": -2},"
                + " {\"lat\": 3, \"lon\": 0}, {\"lat\": 0.5, \"lon\": 0}]";
        // Corners in either order, edges inclusive, a tie ahead of the earlier equal entry.
        assertEquals("0.5,0.0 1.0,1.0 0.0,-2.0 2.0,0.0", inArea(json, 2, 2, -2, -2, 10));
        // With n = 2, only the two entries nearest the box centre (0,0) remain, at distances 0.5
        // and about 1.41.
        assertEquals("0.5,0.0 1.0,1.0", inArea(json, -2, -2, 2, 2, 2));
        assertEquals("", inArea(json, -2, -2, 2, 2, 0));
        // A top-level object instead of an array yields no stations.
        assertEquals("", inArea("{\"lat\": 0, \"lon\": 0}", -2, -2, 2, 2, 10));
    }
}
