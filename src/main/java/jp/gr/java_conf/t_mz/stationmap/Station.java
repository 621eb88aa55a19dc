package jp.gr.java_conf.t_mz.stationmap;

/**
 * A station of the station list: its name and its position in degrees.
 */
public class Station {
    private String name;
    private double lon;
    private double lat;

    public Station(String name, double lon, double lat) {
        this.name = name;
        this.lon = lon;
        this.lat = lat;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
