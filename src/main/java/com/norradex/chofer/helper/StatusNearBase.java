package com.norradex.chofer.helper;

/**
 * What LocationService posts with a location (location/register-user): the status string, and
 * whether the location must be posted even when that string is the same as the last one posted.
 */
public class StatusNearBase {

    public boolean sendTripStatus;
    public String statusString;

    public StatusNearBase(boolean sendTripStatus, String statusString) {
        this.sendTripStatus = sendTripStatus;
        this.statusString = statusString;
    }
}
