package org.quavilia.taxi42.passenger2.models;

import java.io.Serializable;
import java.util.Date;

public class GeoPosition implements Serializable {
  private double lat, lon, speed;
  private long gpsTime, locTime;

  public GeoPosition(double lat, double lon, double speed, long gpsTime, long locTime) {
    this.lat = lat;
    this.lon = lon;
    this.speed = speed;
    this.gpsTime = gpsTime;
    this.locTime = locTime;
  }

  public GeoPosition() {
  }

  public double getLat() {
    return lat;
  }

  public void setLat(double lat) {
    this.lat = lat;
  }

  public double getLon() {
    return lon;
  }

  public void setLon(double lon) {
    this.lon = lon;
  }

  public double getSpeed() {
    return speed;
  }

  public void setSpeed(double speed) {
    this.speed = speed;
  }

  public long getGpsTime() {
    return gpsTime;
  }

  public void setGpsTime(long gpsTime) {
    this.gpsTime = gpsTime;
  }

  public long getLocTime() {
    return locTime;
  }

  public void setLocTime(long locTime) {
    this.locTime = locTime;
  }

  /**
   * Stale once 5000 ms or more have passed since locTime, measured against the wall clock, so
   * locTime must be epoch milliseconds. For example, 4999 ms old counts as fresh and 5000 ms as
   * stale.
   */
  public boolean isRotten() {
    return System.currentTimeMillis() - locTime >= 5000L;
  }

  public boolean isInvalid() {
    return Double.isNaN(lat) || Double.isNaN(lon) || Double.isNaN(speed);
  }

  /**
   * Shortest path algo
   *
   * @param latitude_1  latitude of object 1 in degree
   * @param longitude_1 longitude of object 1 in degree
   * @param latitude_2  latitude of object 2 in degree
   * @param longitude_2 longitude of object 2 in degree
   * @return shortest path between A and B
   */
  private double getDistance(double latitude_1,
                             double longitude_1,
                             double latitude_2,
                             double longitude_2) {
    // Converts degrees to radians, e.g. 180 becomes π.
    latitude_1 = Math.PI * latitude_1 / 180;
    longitude_1 = Math.PI * longitude_1 / 180;
    latitude_2 = Math.PI * latitude_2 / 180;
    longitude_2 = Math.PI * longitude_2 / 180;

    // Spherical law of cosines with an Earth radius of 6371, giving kilometres. Two equator points
    // 1 degree apart give 6371·π/180 ≈ 111.2 km.
    return 6371 * Math.acos(Math.min(1, Math.sin(latitude_1) * Math.sin(latitude_2)
        + Math.cos(latitude_1) * Math.cos(latitude_2) *
        Math.cos(longitude_2 - longitude_1)));
  }

  /**
   * @param toPosition - end position
   * @return distance from current position to end position in kilometers
   */
  public double getDistance(GeoPosition toPosition) {
    return getDistance(lat, lon, toPosition.lat, toPosition.lon);
  }

  public boolean hasSpeed() {
    return speed >= 0;//negative speed means it was not provided
  }

  @Override
  public String toString() {
    return "GeoPosition{" +
        "lat=" + lat +
        ", lon=" + lon +
        ", speed=" + speed +
        ", gpsTime=" + new Date(gpsTime) +
        ", locTime=" + new Date(locTime) +
        '}';
  }
}
