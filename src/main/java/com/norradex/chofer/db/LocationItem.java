/*
 * Plain holder with no logic; its setters store values as given, with no range check on the
 * coordinates.
 */
package com.norradex.chofer.db;

/**
 * A position stored during a trip: latitude and longitude in degrees and the time it was taken,
 * in epoch milliseconds.
 */
public class LocationItem {
    private long id;
    private long tripId;
    private double lat;
    private double lng;
    private long time;

    /**
     * Leaves every field at zero, for filling through the setters.
     */
    public LocationItem() {
    }

    /**
     * Sets everything but id, which stays 0 until setId is called.
     */
    public LocationItem(long tripId, double lat, double lng, long time) {
        this.tripId = tripId;
        this.lat = lat;
        this.lng = lng;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTripId() {
        return tripId;
    }

    public void setTripId(long tripId) {
        this.tripId = tripId;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
