package com.norradex.chofer.helper;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.norradex.chofer.db.LocationItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Map drawing for the trip screens: the planned route (the trip's route_obj, a JSON array of
 * points {"lat": .., "lng": ..}) and the driven track (stored LocationItems).
 */
public class Route {

    private static final String TAG = "Route";

    private static final int ROUTE_COLOR = Color.rgb(0x1E, 0x88, 0xE5);
    private static final int POSITIONS_COLOR = Color.rgb(0xE5, 0x39, 0x35);
    private static final float LINE_WIDTH = 10;

    public Route() {
    }

    /**
     * The first place the Geocoder finds for the address, or null (not found, no geocoder,
     * error). Blocking network call.
     */
    public LatLng getLocationFromAddress(Context context, String address) {
        if (address == null || address.trim().equals("") || !Geocoder.isPresent()) return null;
        try {
            List<Address> addresses = new Geocoder(context).getFromLocationName(address, 1);
            if (addresses == null || addresses.isEmpty()) return null;
            return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
        } catch (Exception e) {
            LogHelper.getInstance(context).logError(TAG, "getLocationFromAddress", e);
            return null;
        }
    }

    /**
     * Draws the route points as one polyline. Points without numeric lat/lng are skipped.
     * Returns the number of points drawn: 0 when there is no route (null list, fewer than 2
     * points).
     */
    public int drawPath(GoogleMap map, ArrayList<JSONObject> points) {
        if (map == null || points == null) return 0;
        List<LatLng> latLngs = new ArrayList<>();
        for (JSONObject point : points) {
            if (point == null) continue;
            double lat = point.optDouble("lat");
            double lng = point.optDouble("lng");
            if (!Double.isNaN(lat) && !Double.isNaN(lng)) latLngs.add(new LatLng(lat, lng));
        }
        return drawPolyline(map, latLngs, ROUTE_COLOR);
    }

    /**
     * Draws the driven positions as one polyline; returns the number of points drawn.
     */
    public int drawPositions(GoogleMap map, List<LocationItem> positions) {
        if (map == null || positions == null) return 0;
        List<LatLng> latLngs = new ArrayList<>();
        for (LocationItem position : positions) {
            latLngs.add(new LatLng(position.getLat(), position.getLng()));
        }
        return drawPolyline(map, latLngs, POSITIONS_COLOR);
    }

    private int drawPolyline(GoogleMap map, List<LatLng> latLngs, int color) {
        if (latLngs.size() < 2) return 0;
        map.addPolyline(new PolylineOptions()
                .addAll(latLngs)
                .width(LINE_WIDTH)
                .color(color)
                .geodesic(true));
        return latLngs.size();
    }
}
