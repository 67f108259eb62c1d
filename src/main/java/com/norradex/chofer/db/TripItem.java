/*
 * Wraps one trip for the driver app as three JSON strings: trip data, route points and company
 * parameters. Each is kept raw and also parsed once by its setter into a cached object. Typed
 * getters read single keys from those parsed objects. When a key is missing or has the wrong type,
 * a getter returns a fallback (mostly 0, 0.0, "" or false) instead of throwing. The trip and
 * params setters need to run before their getters, because most getters dereference tripJSON or
 * paramsJSON without a null check, and only JSONException is caught. Price-list strings are
 * carried through unparsed.
 */
package com.norradex.chofer.db;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripItem {
    /**
     * Flags owned by the caller and never read from the JSON. test takes priority over the trip's
     * own "type" in getType.
     */
    private boolean open = false;
    private boolean test = false;
    private boolean toSign = false;

    /**
     * Raw strings are kept next to the parsed forms, so getTripObj and the other raw getters
     * return exactly what was last set, even text that failed to parse.
     */
    private String tripObj = "";
    private String routeObj = "";
    private String paramsObj = "";
    private String priceListStr = "";
    private String priceList2Str = "";

    /**
     * Parsed caches, null until the matching setter parses successfully. Getters read only these
     * caches, never the raw strings.
     */
    private JSONObject tripJSON = null;
    private JSONArray routeJSON = null;
    /**
     * Sample of routeJSON built lazily by getRouteReduced and cleared by setRouteObj, so it always
     * belongs to the current route.
     */
    private ArrayList<JSONObject> routeReduced = null;
    private JSONObject paramsJSON = null;

    /**
     * getType returns the trip's numeric "type" unchecked, so values other than these three pass
     * straight through, and a missing key gives 0.
     */
    public static final int TYPE_SCHEDULED = 1;
    public static final int TYPE_IMMEDIATE = 2;
    public static final int TYPE_CLOSED = 3;

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getTripObj() {
        return tripObj;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public boolean isToSign() {
        return toSign;
    }

    public void setToSign(boolean toSign) {
        this.toSign = toSign;
    }

    /**
     * The raw string is stored before parsing. If parsing fails, the assignment to tripJSON never
     * happens, so the previous parsed trip stays in place and no longer matches tripObj.
     */
    public void setTripObj(String tripObj) {
        this.tripObj = tripObj;
        try {
            tripJSON = new JSONObject(tripObj);
        } catch (JSONException e) {}
    }

    /**
     * org.json getLong also accepts numeric strings such as "42". A missing key throws
     * JSONException, which becomes 0 here, the same pattern the other single-key getters follow.
     */
    public long getUserId() {
        try {
            return tripJSON.getLong("user_id");
        } catch (JSONException e) {
            return 0;
        }
    }

    public long getTripId() {
        try {
            return tripJSON.getLong("trip_id");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getType() {
        // Test trips always report TYPE_IMMEDIATE without touching tripJSON, so this branch works
        // even before setTripObj.
        if (test) {
            return TYPE_IMMEDIATE;
        } else {
            try {
                return tripJSON.getInt("type");
            } catch (JSONException e) {
                return 0;
            }
        }
    }

    public long getClientId() {
        try {
            return tripJSON.getLong("client_id");
        } catch (JSONException e) {
            return 0;
        }
    }

    public String getClient() {
        try {
            return tripJSON.getString("client");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCaller() {
        try {
            return tripJSON.getString("caller");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getPassenger(int i) {
        try {
            return tripJSON.getString("passenger" + i);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Reads the fixed slots passenger1 through passenger4, skips empty or missing ones and joins
     * the rest with ", ". For example, slots "A", "", "B" and a missing slot give "A, B", and no
     * names give "".
     */
    public String getPassengers() {
        String passengers = "";
        ArrayList<String> validPassengers = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            String passenger = getPassenger(i);
            if (!passenger.equals("")) {
                validPassengers.add(passenger);
            }
        }
        if (validPassengers.size() > 0) {
            passengers = TextUtils.join(", ", validPassengers);
        }
        return passengers;
    }

    public String getCliPhoneNum() {
        try {
            return tripJSON.getString("cliPhoneNum");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCallerPhoneNum() {
        try {
            return tripJSON.getString("callerPhoneNum");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getPaxPhoneNum(int i) {
        try {
            return tripJSON.getString("paxPhoneNum" + i);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * True when any of paxPhoneNum1 to paxPhoneNum4 is non-empty. The loop always checks all four
     * slots, but the result is the same as stopping at the first hit.
     */
    public boolean passengersHavePhone() {
        boolean passengersHavePhone = false;
        for (int i = 1; i <= 4; i++) {
            String phoneNum = getPaxPhoneNum(i);
            if (!phoneNum.equals("")) {
                passengersHavePhone = true;
            }
        }
        return passengersHavePhone;
    }

    public String getRequestDate() {
        try {
            return tripJSON.getString("requestDate");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getRequestTime() {
        try {
            return tripJSON.getString("requestTime");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getLeavingDate() {
        try {
            return tripJSON.getString("leavingDate");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getLeavingTime() {
        try {
            return tripJSON.getString("leavingTime");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getSrvtype() {
        try {
            return tripJSON.getString("srvtype");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getFrequent() {
        try {
            return tripJSON.getString("frequent");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getComments() {
        try {
            return tripJSON.getString("comments");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCheckStr() {
        try {
            return tripJSON.getString("checks_str");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getChecks() {
        try {
            return tripJSON.getString("checks");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getEstimate() {
        try {
            return tripJSON.getString("estimate");
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean isDisposition() {
        try {
            return tripJSON.getBoolean("is_disposition");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Needs both the trip's is_disposition and the params' cancel_wait_on_disposition to be true,
     * and a missing key on either side gives false. Because && short-circuits, paramsJSON is only
     * read when the trip is a disposition.
     */
    public boolean getNoWaitBecauseIsDisposition() {
        try {
            return (tripJSON.getBoolean("is_disposition") &&
                    paramsJSON.getBoolean("cancel_wait_on_disposition"));
        } catch (JSONException e) {
            return false;
        }
    }

    public String getDisposition() {
        try {
            return tripJSON.getString("disposition");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getKms() {
        try {
            return tripJSON.getString("kms");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getIntermDest() {
        try {
            return tripJSON.getString("interm_dest");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getKmsNoPaxCh() {
        try {
            // Prefers the driver-side key and falls back to the shared kms_no_pax key. replace
            // strips every ".00", so "12.00" becomes "12" while "12.50" stays unchanged.
            return tripJSON.getString("kms_no_pax_ch").replace(".00", "");
         } catch (JSONException e) {
            try {
                return tripJSON.getString("kms_no_pax").replace(".00", "");
            } catch (JSONException e1) {
                return "";
            }
        }
    }

    public String getKmsNoPaxCl() {
        try {
            // Mirror of getKmsNoPaxCh for the client-side key, with the same kms_no_pax fallback
            // and ".00" stripping.
            return tripJSON.getString("kms_no_pax_cl").replace(".00", "");
        } catch (JSONException e) {
            try {
                return tripJSON.getString("kms_no_pax").replace(".00", "");
            } catch (JSONException e1) {
                return "";
            }
        }
    }

    public boolean getCurrentAcct() {
        try {
            return tripJSON.getBoolean("curract");
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean getCreditCard() {
        try {
            return tripJSON.getBoolean("creditcard");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getCostCenter() {
        try {
            return tripJSON.getString("costcenter");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Built only when fromStreet is non-empty. The separator is a space followed by ", ", so
     * street "S" and city "C" give "S , C", and an empty city leaves "S " with a trailing space.
     * If fromCity is missing, the exception skips the assignment and "" is returned.
     */
    public String getFromSearchAddress() {
        String address = "";
        try {
            if (tripJSON != null && !tripJSON.getString("fromStreet").equals("")) {
                address = tripJSON.getString("fromStreet") + " " +
                           (!tripJSON.getString("fromCity").equals("") ? (", " +
                            tripJSON.getString("fromCity")) : "");
            }
        } catch (JSONException e) {}
        return address;
    }

    /**
     * Street and fromFloorApt joined by one space. A missing fromFloorApt throws and the whole
     * line becomes "", even though the street exists.
     */
    public String getFromAddress1(Context context) {
        try {
            if (tripJSON != null && !tripJSON.getString("fromStreet").equals("")) {
                return tripJSON.getString("fromStreet") + " " +
                    tripJSON.getString("fromFloorApt");
            }
        } catch (JSONException e) {}
        return "";
    }

    /**
     * City followed by the place name in quotes and parentheses, for example C ("N"). The name
     * part is dropped when fromName is empty. Nothing is returned when fromStreet is empty, even
     * if a city exists.
     */
    public String getFromAddress2(Context context) {
        try {
            if (tripJSON != null && !tripJSON.getString("fromStreet").equals("")) {
                return tripJSON.getString("fromCity") +
                    (tripJSON.getString("fromName").equals("") ? "" :
                    " (\"" + tripJSON.getString("fromName") + "\")");
            }
        } catch (JSONException e) {}
        return "";
    }

    /**
     * Same construction as getFromSearchAddress, using the to* keys, so it has the same spacing
     * and the same "" on a missing city.
     */
    public String getToSearchAddress() {
        String address = "";
        try {
            if (tripJSON != null && !tripJSON.getString("toStreet").equals("")) {
                address = tripJSON.getString("toStreet") + " " +
                    (!tripJSON.getString("toCity").equals("") ? (", " +
                    tripJSON.getString("toCity")) : "");
            }
        } catch (JSONException e) {}
        return address;
    }

    /**
     * Destination counterpart of getFromAddress1, using toStreet and toFloorApt.
     */
    public String getToAddress1(Context context) {
        try {
            if (tripJSON != null && !tripJSON.getString("toStreet").equals("")) {
                return tripJSON.getString("toStreet") + " " +
                    tripJSON.getString("toFloorApt");
            }
        } catch (JSONException e) {}
        return "";
    }

    /**
     * Destination counterpart of getFromAddress2, using toCity and toName.
     */
    public String getToAddress2(Context context) {
        try {
            if (tripJSON != null && !tripJSON.getString("toStreet").equals("")) {
                return tripJSON.getString("toCity") +
                    (tripJSON.getString("toName").equals("") ? "" :
                    " (\"" + tripJSON.getString("toName") + "\")");
            }
        } catch (JSONException e) {}
        return "";
    }

    /**
     * The stop keys hold a JSON array encoded as a string inside the trip, so each of these
     * wrappers parses it again on every call. Nothing is cached.
     */
    public String getFromStops(Context context) {
        return getStops("fromIntermediate", context);
    }

    public ArrayList<String> getFromStopsArray(Context context) {
        return getStopsArray("fromIntermediate", context);
    }

    public ArrayList<LatLng> getFromStopsLatLng() {
        return getStopsLatLng("fromIntermediate");
    }

    public String getToStops(Context context) {
        return getStops("toIntermediate", context);
    }

    public ArrayList<String> getToStopsArray(Context context) {
        return getStopsArray("toIntermediate", context);
    }

    public ArrayList<LatLng> getToStopsLatLng() {
        return getStopsLatLng("toIntermediate");
    }

    /**
     * Builds "calle piso, localidad ("nombre")" and drops each optional part when it is empty. For
     * example, calle "S 1", piso "", localidad "T" and nombre "" give "S 1, T". If any of the four
     * keys is missing, the whole stop becomes "".
     */
    private String getIntermediateAddressString(JSONObject obj, Context context) {
        try {
            return obj.getString("dir_calle") +
                    (obj.getString("dir_piso_depto").equals("") ? "" :
                        (" " + obj.getString("dir_piso_depto"))) +
                    (obj.getString("dir_localidad").equals("") ? "" :
                        (", " + obj.getString("dir_localidad"))) +
                    (obj.getString("dir_nombre").equals("") ? "" :
                        (" (\"" + obj.getString("dir_nombre") + "\")"));
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Joins each stop's address with newlines. Text is added as each stop is processed, so a parse
     * error partway through returns the stops built so far, not "".
     */
    private String getStops(String stopString, Context context) {
        String stops = "";
        try {
            if (tripJSON != null && !tripJSON.getString(stopString).equals("")) {
                JSONArray iArray = new JSONArray(tripJSON.getString(stopString));
                for (int i = 0; i < iArray.length(); i++) {
                    JSONObject iObj = (JSONObject) iArray.get(i);
                    if (i > 0) stops += "\n";
                    stops += getIntermediateAddressString(iObj, context);
                }
            }
        } catch (JSONException e) {}
        return stops;
    }

    /**
     * List form of getStops, with one entry per stop and the same partial result on a mid-array
     * JSON error. An empty or missing key gives an empty list.
     */
    private ArrayList<String> getStopsArray(String stopString, Context context) {
        ArrayList<String> stops = new ArrayList<>();
        try {
            if (tripJSON != null && !tripJSON.getString(stopString).equals("")) {
                JSONArray iArray = new JSONArray(tripJSON.getString(stopString));
                for (int i = 0; i < iArray.length(); i++) {
                    JSONObject iObj = (JSONObject) iArray.get(i);
                    stops.add(getIntermediateAddressString(iObj, context));
                }
            }
        } catch (JSONException e) {}
        return stops;
    }

    /**
     * Each stop needs numeric dir_lat and dir_lng. The first stop without them ends the loop, and
     * the points already added are returned after the stack trace is printed.
     */
    private ArrayList<LatLng> getStopsLatLng(String stopString) {
        ArrayList<LatLng> stopsLatLng = new ArrayList<>();
        try {
            if (tripJSON != null && !tripJSON.getString(stopString).equals("")) {
                JSONArray iArray = new JSONArray(tripJSON.getString(stopString));
                for (int i = 0; i < iArray.length(); i++) {
                    JSONObject iObj = (JSONObject) iArray.get(i);
                    LatLng stopLatLng = new LatLng(
                            iObj.getDouble("dir_lat"), iObj.getDouble("dir_lng"));
                    stopsLatLng.add(stopLatLng);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stopsLatLng;
    }

    /**
     * A missing coordinate reads as 0.0, so callers cannot tell an absent point from a real one at
     * 0,0.
     */
    public double getFromLat() {
        try {
            return tripJSON.getDouble("fromLat");
        } catch (JSONException e) {
            return 0.0;
        }
    }

    public double getFromLng() {
        try {
            return tripJSON.getDouble("fromLng");
        } catch (JSONException e) {
            return 0.0;
        }
    }

    public double getToLat() {
        try {
            return tripJSON.getDouble("toLat");
        } catch (JSONException e) {
            return 0.0;
        }
    }

    public double getToLng() {
        try {
            return tripJSON.getDouble("toLng");
        } catch (JSONException e) {
            return 0.0;
        }
    }

    public int getMustSignTrip() {
        try {
            return tripJSON.getInt("must_sign_trip");
        } catch (JSONException e) {
            return 0;
        }
    }

    public String getQrSignId() {
        // Joins the trip id and the check id with a dash. For example, trip_id 345 and check_id
        // "7" give "345-7", and a missing check id gives "345-".
        return getTripId() + "-" + getCheckId();
    }

    public String getCheckId() {
        try {
            return tripJSON.getString("check_id");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCheckQR() {
        try {
            return tripJSON.getString("check_qr");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getRouteObj() {
        return routeObj;
    }

    /**
     * Returns the cached array itself, not a copy. It is null until setRouteObj runs and non-null
     * after any call to it.
     */
    public JSONArray getRoute() {
        return routeJSON;
    }

    // Keeps about "size" evenly spaced points of the route.
    public ArrayList<JSONObject> getRouteReduced(int size) {
        // A size of 0 returns early, which keeps the division below from dividing by zero. size is
        // expected to be positive.
        if (size == 0) {
            return null;
        } else if (routeReduced == null && routeJSON != null) {
            routeReduced = new ArrayList<>();
            int length = routeJSON.length();
            // The step is the ceiling of length divided by size, so at most size points are kept.
            // For example, 10 points with size 4 give step 3 and indices 0, 3, 6, 9. An empty
            // route gives step 1 and an empty list, because -1/4 truncates to 0.
            int step = ((length - 1) / size) + 1;
            for (int i = 0; i < length; i += step) {
                try {
                    routeReduced.add(routeJSON.getJSONObject(i));
                } catch (JSONException e) {
                    // A non-object element stops sampling, and the points collected before it
                    // remain in the cache.
                    break;
                }
            }
        }
        return routeReduced;
    }

    public void setRouteObj(String routeObj) {
        this.routeObj = routeObj;
        // The cache is cleared before parsing, so a new route never serves a sample taken from the
        // old one.
        routeReduced = null;
        try {
            routeJSON = new JSONArray(routeObj);
        } catch (JSONException | NullPointerException e) {
            // Any parse failure, including a null string, leaves an empty array rather than the
            // previous route. routeJSON is therefore never null once this setter has run.
            routeJSON = new JSONArray();
        }
    }

    public String getParamsObj() {
        return paramsObj;
    }

    /**
     * Behaves like setTripObj: on a parse failure the old paramsJSON stays in place, and while it
     * is still null the params getters throw NullPointerException.
     */
    public void setParamsObj(String paramsObj) {
        this.paramsObj = paramsObj;
        try {
            paramsJSON = new JSONObject(paramsObj);
        } catch (JSONException e) {}
    }

    /**
     * Unlike most params getters, the two frequency getters fall back to non-zero defaults when
     * the key is absent.
     */
    public int getFrequencyInfo() {
        try {
            return paramsJSON.getInt("frequency_info");
        } catch (JSONException e) {
            return 20000;
        }
    }

    public int getFrequencyCalc() {
        try {
            return paramsJSON.getInt("frequency_calc");
        } catch (JSONException e) {
            return 5000;
        }
    }

    public int getMustConfirmTrip() {
        try {
            return paramsJSON.getInt("must_confirm_trip");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getTripAutomaticAppClose() {
        try {
            return paramsJSON.getInt("trip_automatic_app_close");
        } catch (JSONException e) {
            return 0;
        }
    }

    public double getEqualCoordDistance() {
        try {
            return paramsJSON.getDouble("equal_coord_distance");
        } catch (JSONException e) {
            return 0.0;
        }
    }

    public int getTripAutomaticOldClose() {
        try {
            return paramsJSON.getInt("trip_automatic_old_close");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getTripCashUseVoucher() {
        try {
            return paramsJSON.getInt("fld_tripform_cash_use_voucher");
        } catch (JSONException e) {
            return 0;
        }
    }

    public double getRadiusInZone() {
        try {
            return paramsJSON.getDouble("radius_in_zone");
        } catch (JSONException e) {
            return 0.0;
        }
    }

    public double getRadiusInBase() {
        try {
            return paramsJSON.getDouble("radius_in_base");
        } catch (JSONException e) {
            return 0.0;
        }
    }

    public double getStopTripWhenBase() {
        try {
            return paramsJSON.getDouble("stop_trip_when_base");
        } catch (JSONException e) {
            return 0.0;
        }
    }

    public double getBaseLat() {
        try {
            return paramsJSON.getDouble("base_lat");
        } catch (JSONException e) {
            return 0.0;
        }
    }

    public double getBaseLng() {
        try {
            return paramsJSON.getDouble("base_lng");
        } catch (JSONException e) {
            return 0.0;
        }
    }

    public String getBudgetFields() {
        try {
            return paramsJSON.getString("fld_budget");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getPaymentFields() {
        try {
            return paramsJSON.getString("fld_payment");
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean getClosingObs() {
        try {
            return paramsJSON.getBoolean("fld_closeobs");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getConfirmFields() {
        try {
            return paramsJSON.getString("fld_confirm");
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean getKmsAsEstimate() {
        try {
            return paramsJSON.getBoolean("kms_as_estimate");
        } catch (JSONException e) {
            return false;
        }
    }

    public long getPriceListId() {
        try {
            return paramsJSON.getLong("price_list_id");
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * A missing price_list2_id and an explicit 0 are treated the same way and fall back to
     * price_list_id. For example, an absent second id with price_list_id 8 gives 8.
     */
    public long getPriceList2Id() {
        long id = 0;
        try {
            id = paramsJSON.getLong("price_list2_id");
        } catch (JSONException ignored) {}
        if (id == 0) {
            id = getPriceListId();
        }
        return id;
    }

    public boolean getKmsFromLocation() {
        try {
            return paramsJSON.getBoolean("kms_from_location");
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean getTripButtonsAlwaysVisible() {
        try {
            return paramsJSON.getBoolean("trip_buttons_always_visible");
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean getDriverChangeKmsWait() {
        try {
            return paramsJSON.getBoolean("driver_change_kms_wait");
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean getPhotoEnabled() {
        try {
            return paramsJSON.getBoolean("photo_enabled");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getPhotoFields() {
        try {
            return paramsJSON.getString("photo_fields");
        } catch (JSONException e) {
            return "";
        }
    }

    public int getPhotoMaxQtty() {
        try {
            return paramsJSON.getInt("photo_max_qtty");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getPhotoMinWidth() {
        try {
            return paramsJSON.getInt("photo_min_width");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getPhotoMaxWidth() {
        try {
            return paramsJSON.getInt("photo_max_width");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getWaitRoundOn() {
        try {
            return paramsJSON.getInt("wait_round_on");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getWaitAddMinutes() {
        try {
            return paramsJSON.getInt("wait_add_minutes");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getWaitIgnoreFirst() {
        try {
            return paramsJSON.getInt("wait_ignore_first");
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Also falls back to a non-zero default when absent, and getDispRoundType likewise falls back
     * to "UP".
     */
    public double getDispRoundOn() {
        try {
            return paramsJSON.getDouble("disp_round_on");
        } catch (JSONException e) {
            return 0.5;
        }
    }

    public String getDispRoundType() {
        try {
            return paramsJSON.getString("disp_round_type");
        } catch (JSONException e) {
            return "UP";
        }
    }

    public boolean getWaitOnlyValid() {
        try {
            return paramsJSON.getBoolean("wait_only_valid");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The price-list texts are stored and returned unchanged. They are not parsed and are not tied
     * to getPriceListId or getPriceList2Id.
     */
    public void setPriceList(String priceListStr) {
        this.priceListStr = priceListStr;
    }

    public String getPriceList() {
        return priceListStr;
    }

    public void setPriceList2(String priceList2Str) {
        this.priceList2Str = priceList2Str;
    }

    public String getPriceList2() {
        return priceList2Str;
    }

    public String getAcceptEndTime() {
        try {
            return paramsJSON.getString("acceptEndTime");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Falls back to -1 rather than 0, so a missing setting can be told apart from an explicit
     * zero.
     */
    public int getAcceptSeconds() {
        try {
            return paramsJSON.getInt("acceptSeconds");
        } catch (JSONException e) {
            return -1;
        }
    }

    public boolean getSendUnsavedLocation() {
        try {
            return paramsJSON.getBoolean("send_unsaved_location");
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean getLogDetailPost() {
        try {
            return paramsJSON.getBoolean("log_detail_post");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getDirectionsApiKey() {
        try {
            return paramsJSON.getString("directions_api_key");
        } catch (JSONException e) {
            return "";
        }
    }

    public long getMinutesArrivingLateAlert() {
        try {
            return paramsJSON.getLong("minutes_arriving_late_alert");
        } catch (JSONException e) {
            return 0;
        }
    }

    public boolean getDirectionsApiUsesTraffic() {
        try {
            return paramsJSON.getBoolean("directions_api_traffic");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Returned as the raw string from params, which this class does not split or parse.
     */
    public String getTimeToOriginSecondsArray() {
        try {
            return paramsJSON.getString("time_to_origin_seconds_array");
        } catch (JSONException e) {
            return "";
        }
    }
}
