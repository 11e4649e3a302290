/*
 * Stores a geographic point as latitude and longitude in degrees, with an optional label of where
 * it came from, and measures the great-circle distance in meters between two points.
 */
package org.quavilia.taxi42.common;

public class Location {

    private double lat=0;
    private double lon=0;
    private String from;

    public Location(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Expects longitude then latitude, separated by one space: "47.5 57.1" gives lon 47.5 and lat
     * 57.1. A wrong piece count throws, but an unparsable number leaves both at 0 and from null.
     */
    public Location(String source, String from) {
        if ( source == null || "".equals(source) ) throw new IllegalArgumentException("Source must not be null");
        String[] sp = source.split(" ");
        if ( sp.length != 2 ) throw new IllegalArgumentException("Invalid source: " + source);
        try {
            lon = Double.parseDouble(sp[0]);
            lat = Double.parseDouble(sp[1]);
            this.from = from;
        } catch (Exception e) {
            lat = 0;
            lon = 0;
        }
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /**
     * True when both coordinates are zero or negative, which covers a failed parse.
     */
    public boolean isEmpty() {
        return lat <= 0 && lon <= 0;
    }

    public String getFrom() {
        return from;
    }

    @Override
    public String toString() {
        return lat + "," + lon + " (" + from + ")";
    }

    public double getDistance(Location dest) {
        if ( dest == null ) return 0;
        double srcLat, srcLong, destLat, destLong;
        srcLat = lat * Math.PI / 180;
        srcLong = lon * Math.PI / 180;
        destLat = dest.getLat() * Math.PI / 180;
        destLong = dest.getLon() * Math.PI / 180;
        // Uses the spherical law of cosines on a radius of 6371000 m. min(1, ...) stops rounding
        // from pushing the argument past 1, where acos would return NaN.
        return Math.acos( Math.min(1, Math.sin(srcLat) * Math.sin(destLat) +
                Math.cos(srcLat) * Math.cos(destLat) * Math.cos(destLong - srcLong))) *
                6371000;
    }

    /**
     * The two points differ by 0.001 degree of latitude, so about 111 m is printed.
     */
    public static void main(String[] args) {
        Location l1 = new Location(57.001, 47.001);
        Location l2 = new Location(57.002, 47.001);
        System.out.println("Distance: " + l1.getDistance(l2));
    }

}
