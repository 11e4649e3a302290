package org.quavilia.taxi42.passenger2.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.quavilia.taxi42.passenger2.models.GeoPosition;

public class NMEAParser {

    private static final SimpleDateFormat hhmmss = new SimpleDateFormat("HHmmss");
    private static final SimpleDateFormat ddMMyy = new SimpleDateFormat("ddMMyy");

    static {
        // Only the time format is in GMT, so "123519" parses to 45,319,000 ms, the time of day
        // after midnight UTC.
        hhmmss.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static DecimalFormatSymbols dfc = new DecimalFormatSymbols();
    private static DecimalFormat df;

    static {
        // The separator is fixed to '.' so that NMEA numbers parse the same under any device
        // locale.
        dfc.setDecimalSeparator('.');
        df = new DecimalFormat("0.0000000", dfc);
    }

    /**
     * Each name is matched as a suffix of field 0, so "$GPGGA" matches GPGGA.
     */
    public enum HEADER {
        GPGGA, GNGGA, GLGGA, GPGLL, GPRMC, GNRMC, GNGNS, GLRMC, PGNVD
    }

    /**
     * GGA - fix data:
     * $GPGGA,hhmmss.ss,llll.ll,a,yyyyy.yy,a,x,xx,x.x,h.h,M,h.h,M, x.x, xxxx*cc
     *
     * Example: $GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47
     * 123519 Fix taken at 12:35:19 UTC; 4807.038,N Latitude 48 deg 07.038' N;
     * 01131.000,E Longitude 11 deg 31.000' E; 1 Fix quality: 0 = invalid,
     * 1 = GPS fix, 2 = DGPS fix; 08 Number of satellites being tracked;
     * 0.9 Horizontal dilution of position; 545.4,M Altitude above mean sea level;
     * 46.9,M Height of geoid above WGS84 ellipsoid; *47 the checksum.
     *
     * Only GPS and DGPS fixes are accepted.
     *
     * @param data sentence fields
     * @return position or null if the sentence holds no valid fix
     */
    private static GeoPosition parseGGA(String[] data) {

        GeoPosition position = null;

        if (data == null || data.length == 0) {
            return position;
        }

        long time = -1;

        try {
            // DateFormat.parse reads only the leading "hhmmss", so fractional seconds such as
            // ".40" are dropped.
            Date d = hhmmss.parse(data[1]);
            time = System.currentTimeMillis();
            // This is today's UTC midnight from the device clock plus the fix time of day. A fix
            // at 23:59:59 read just after midnight therefore lands almost a day ahead.
            time = (time / (1000 * 60 * 60 * 24)) * (1000 * 60 * 60 * 24) + d.getTime();
        } catch (Exception e) {
        }

        if (time == -1) {
            return position;
        }

        double lat = 0.0;
        try {
            // The format is ddmm.mmm, so "4807.038" gives 48 + 7.038 / 60 = 48.1173 degrees.
            lat = df.parse(data[2].substring(0, 2)).doubleValue()
                    + df.parse(data[2].substring(2)).doubleValue() / 60;
            if ("S".equals(data[3])) lat = -lat;
        } catch (Exception e) {

        }

        // A parse failure leaves 0.0, so a latitude of exactly 0 is rejected as well.
        if (Double.isNaN(lat) || lat == 0.0) {
            return position;
        }

        double lon = 0.0;
        try {
            // Longitude has three degree digits, so "01131.000" gives 11 + 31 / 60 = 11.5167
            // degrees.
            lon = df.parse(data[4].substring(0, 3)).doubleValue()
                    + df.parse(data[4].substring(3)).doubleValue() / 60;
            if ("W".equals(data[5])) lon = -lon;
        } catch (Exception e) {
        }

        if (Double.isNaN(lon) || lon == 0.0) {
            return position;
        }

        // GGA carries no speed, so -1 is passed on.
        double speed = -1;

        int quality = -1;

        try {
            quality = Integer.parseInt(data[6]);

            // Only quality 1 (GPS) or 2 (DGPS) passes; 0 (invalid) and any higher code are
            // rejected.
            if (quality <= 0 || quality > 2) {
                quality = -1;
            }

        } catch (Exception e) {
        }

        if (quality == -1) {
            return position;
        }

        position = new GeoPosition(lat, lon, speed, time, 0);

        return position;
    }

    /**
     * GLL - geographic position, latitude / longitude and UTC time:
     * $GPGLL, aLat, b, aLong, d, time, e*hh
     *
     * aLat Latitude (ddmm.mmm), b N/S indicator, aLong Longitude (dddmm.mmm),
     * d E/W indicator, time UTC time (hhmmss.ss), e Status (A = valid),
     * hh Checksum.
     *
     * @param data sentence fields
     * @return position or null if the sentence holds no valid fix
     */
    private static GeoPosition parseGLL(String[] data) {

        GeoPosition position = null;

        if (data == null || data.length == 0) {
            return position;
        }

        long time = -1;
        double lat = 0.0;
        double lon = 0.0;
        double speed = -1;

        try {
            // In GLL the time is field 5, after both coordinate pairs.
            Date d = hhmmss.parse(data[5]);
            time = System.currentTimeMillis();
            time = (time / (1000 * 60 * 60 * 24)) * (1000 * 60 * 60 * 24) + d.getTime();
        } catch (Exception e) {
        }

        if (time == -1) {
            return position;
        }

        try {
            lat = df.parse(data[1].substring(0, 2)).doubleValue()
                    + df.parse(data[1].substring(2)).doubleValue() / 60;
            if ("S".equals(data[2])) lat = -lat;
        } catch (Exception nfe) {
        }

        if (lat == 0) {
            return position;
        }

        try {
            lon = df.parse(data[3].substring(0, 3)).doubleValue()
                    + df.parse(data[3].substring(3)).doubleValue() / 60;
            if ("W".equals(data[4])) lon = -lon;
        } catch (Exception nfe) {
        }

        if (lon == 0) {
            return position;
        }

        String status = null;

        try {
            status = data[6];

        } catch (Exception e) {
        }

        // A status that is absent leaves null and is rejected; a present status is compared
        // case-insensitively by its first letter, so "A*1D" with the checksum passes.
        if (status == null || !status.toUpperCase().startsWith("A")) {
            return position;
        }

        position = new GeoPosition(lat, lon, speed, time, 0);

        return position;
    }

    /**
     * RMC - The Recommended Minimum (position, velocity, time):
     * $GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A
     *
     * 123519 Fix taken at 12:35:19 UTC; A Status A = active or V = Void;
     * 4807.038,N Latitude 48 deg 07.038' N; 01131.000,E Longitude 11 deg
     * 31.000' E; 022.4 Speed over the ground in knots; 084.4 Track angle in
     * degrees True; 230394 Date - 23rd of March 1994; 003.1,W Magnetic
     * Variation; *6A The checksum.
     *
     * The speed is converted from knots to m/s.
     *
     * @param data sentence fields
     * @return position or null if the sentence holds no valid fix
     */
    private static GeoPosition parseRMC(String[] data) {

        GeoPosition position = null;

        if (data == null || data.length == 0) {
            return position;
        }

        long time = -1;
        double lat = 0.0;
        double lon = 0.0;
        double speed = -1;

        try {
            Date d = hhmmss.parse(data[1]);
            time = System.currentTimeMillis();
            time = (time / (1000 * 60 * 60 * 24)) * (1000 * 60 * 60 * 24) + d.getTime();
        } catch (Exception e) {
        }

        if (time == -1) {
            return position;
        }

        try {
            lat = df.parse(data[3].substring(0, 2)).doubleValue()
                    + df.parse(data[3].substring(2)).doubleValue() / 60;
            if ("S".equals(data[4])) lat = -lat;
        } catch (Exception e) {
        }

        if (lat == 0.0) {
            return position;
        }

        try {
            lon = df.parse(data[5].substring(0, 3)).doubleValue()
                    + df.parse(data[5].substring(3)).doubleValue() / 60;
            if ("W".equals(data[6])) lon = -lon;
        } catch (Exception e) {
        }

        if (lon == 0.0) {
            return position;
        }

        try {
            // Knots are converted to m/s at 0.51444444, so "022.4" gives about 11.52 m/s. Speed
            // stays -1 if the field is missing or unparsable.
            speed = df.parse(data[7]).doubleValue() * 0.51444444;
        } catch (Exception e) {
        }

        String status = null;

        try {
            status = data[2];

        } catch (Exception e) {
        }

        if (status == null || !"A".equals(status.toUpperCase())) {
            return position;
        }

        position = new GeoPosition(lat, lon, speed, time, 0);

        return position;
    }

    /**
     * GNS - $GNGNS (GPS and GLONASS using NMEA 4.10+): $GNGNS,052122.40,3553.39754,N,13945.08399,E,RRR,08,2.0,107.8,21.0,,,*45
     *
     * @param data
     * @return
     */
    private static GeoPosition parseGNS(String[] data) {

        GeoPosition position = null;

        if (data == null || data.length == 0) {
            return position;
        }

        long time = -1;
        double lat = 0.0;
        double lon = 0.0;
        double speed = -1;

        try {
            Date d = hhmmss.parse(data[1]);
            time = System.currentTimeMillis();
            time = (time / (1000 * 60 * 60 * 24)) * (1000 * 60 * 60 * 24) + d.getTime();
        } catch (Exception e) {
        }

        if (time == -1) {
            return position;
        }

        try {
            lat = df.parse(data[2].substring(0, 2)).doubleValue()
                    + df.parse(data[2].substring(2)).doubleValue() / 60;
            if ("S".equals(data[3])) lat = -lat;
        } catch (Exception e) {
        }

        if (lat == 0.0) {
            return position;
        }

        try {
            lon = df.parse(data[4].substring(0, 3)).doubleValue()
                    + df.parse(data[4].substring(3)).doubleValue() / 60;
            if ("W".equals(data[5])) lon = -lon;
        } catch (Exception e) {
        }

        if (lon == 0.0) {
            return position;
        }

        String status = null;

        try {
            status = data[6];

        } catch (Exception e) {
        }

        // Field 6 holds one mode letter per satellite system, and only the first must be an
        // upper-case 'A'. The "RRR" in the example above is therefore rejected.
        if (status == null || 'A' != status.charAt(0)) {
            return position;
        }

        position = new GeoPosition(lat, lon, speed, time, 0);

        return position;
    }

    /**
     * $PGNVD: field 1 equal to "1" marks a valid fix, fields 2 and 3 hold
     * latitude and longitude in decimal degrees.
     *
     * @param data sentence fields
     * @return position or null if the sentence holds no valid fix
     */
    private static GeoPosition parseNVD(String[] data) {

        GeoPosition position = null;

        if (data == null || data.length == 0) {
            return position;
        }

        String status = null;
        if (data.length > 1) {
            status = data[1];
        }

        // NVD gives decimal degrees, so no ddmm conversion applies, and the time comes from the
        // device clock.
        if (status != null && "1".equals(status)) {

            double lat;
            double lon;

            try {
                lat = Double.parseDouble(data[2]);
                lon = Double.parseDouble(data[3]);
            } catch (Exception e) {
                return position;
            }

            position = new GeoPosition(lat, lon, 0, System.currentTimeMillis(), 0);
        }

        return position;
    }

    public static GeoPosition extractPosition(long timestamp, String nmeaSentence) {
        GeoPosition result = null;

        if (nmeaSentence != null && !nmeaSentence.isEmpty()) {

            // split drops trailing empty fields, so absent trailing fields raise index errors that
            // the parsers catch and treat as missing. ",,," splits to an empty array.
            String[] data = nmeaSentence.split(",");

            if (data == null || data.length == 0) {
                return result;
            }

            // GGA
            if (data[0].endsWith(HEADER.GPGGA.name()) || data[0].endsWith(HEADER.GNGGA.name()) || (data[0].endsWith(HEADER.GLGGA.name()))) {
                // Any talker prefix is accepted as long as the name matches at the end of field 0.
                result = parseGGA(data);
            } // GLL 
            else if (data[0].endsWith(HEADER.GPGLL.name())) {
                result = parseGLL(data);
            } // RMC
            else if (data[0].endsWith(HEADER.GPRMC.name()) || data[0].endsWith(HEADER.GNRMC.name()) || (data[0].endsWith(HEADER.GLRMC.name()))) {
                result = parseRMC(data);
            } //GNS
            else if (data[0].endsWith(HEADER.GNGNS.name())) {
                result = parseGNS(data);
            } //PGNVD
            else if (data[0].endsWith(HEADER.PGNVD.name())) {
                result = parseNVD(data);
            }

            if (result != null) {
                // locTime is always set from the device clock here, separately from the fix time
                // parsed from the sentence.
                result.setLocTime(System.currentTimeMillis());
            }
        }

        return result;
    }

}
