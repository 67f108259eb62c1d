package com.norradex.chofer.helper;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prices from a trip's price list (price_list / price_list2 of the trip), a JSON object:
 * <pre>
 * {
 *   "round_km": "UP",                  // kms rounding before pricing: "UP" up, "COMMON" nearest,
 *                                      //   anything else (or missing) truncates (as CloseEnterActivity)
 *   "price_km": 1.20,                  // per km with passenger (needed by the distance price)
 *   "price_km_empty": 0.60,            // per km without passenger (default price_km)
 *   "price_hour": 25,                  // per disposition hour (needed by the disposition price)
 *   "price_wait_minute": 0.30,         // per waiting minute (needed by the waiting price)
 *   "wait_free_minutes_per_km": 0.5,   // waiting minutes included per km driven (default 0)
 *   "price_intermediate_destination": 2, // per intermediate destination (distance and disposition)
 *   "night_hour_from": 22,             // night from this hour (0-23, inclusive) ...
 *   "night_hour_to": 6,                // ... to this one (exclusive), across midnight when from &gt; to;
 *                                      //   equal hours: no night. The hour is the trip's request hour.
 *   "night_surcharge": 20,             // percent added at night
 *   "service_type_surcharge": {"VIP": 15},    // percent added by the trip's service type (srvtype)
 *   "check_surcharge": {"check-RETURN": 80},  // percent added by each of the trip's checks
 *   "frequent_client_discount": 10,    // percent off when the trip's "frequent" is set
 *                                      //   (anything but "", "0", "false", "no", "n")
 *   "operation_discount": 5,           // percent off the client's price (not the driver's);
 *                                      //   "null" or "" = 0
 *   "chofer_commission": 30            // the driver's percent of the price, returned as
 *                                      //   PriceResult.choferCommission (default 0)
 * }
 * </pre>
 * Numbers may also come as numeric strings. Every key but the one a price needs is optional
 * (0 / none). The base amount gets the surcharges (service type, night, checks; percents add
 * up per kind and multiply across kinds), then the intermediate destinations, then the frequent
 * client and operation discounts; the result is rounded to cents. A price is null when the list
 * is empty or not JSON, or lacks its per-unit price.
 */
public class PriceCalc {

    private static final String TAG = "PriceCalc";

    /**
     * Disposition: hours x price_hour plus the kms without passenger x price_km_empty (the kms
     * with passenger are included in the hours). Distances in meters.
     */
    public static PriceResult calcDispositionPrice(String priceListString, double hours, double meters, double metersNoPax, int hour,
                                                   String srvtype, String frequent, double intermDest, String checks, boolean forDriver) {
        JSONObject priceList = parse(priceListString);
        if (priceList == null) return null;
        Double priceHour = getNumber(priceList, "price_hour");
        if (priceHour == null) return null;
        Double priceKmEmpty = getNumber(priceList, "price_km_empty");
        if (priceKmEmpty == null) priceKmEmpty = getNumber(priceList, "price_km");
        if (priceKmEmpty == null) priceKmEmpty = 0.0;

        double base = hours * priceHour + roundKms(priceList, metersNoPax) * priceKmEmpty;
        return result(priceList, base, hour, srvtype, frequent, intermDest, checks, forDriver);
    }

    /**
     * Distance: kms x price_km plus kms without passenger x price_km_empty. Distances in meters.
     */
    public static PriceResult calcDistancePrice(String priceListString, double meters, double metersNoPax, int hour,
                                                String srvtype, String frequent, double intermDest, String checks, boolean forDriver) {
        JSONObject priceList = parse(priceListString);
        if (priceList == null) return null;
        Double priceKm = getNumber(priceList, "price_km");
        if (priceKm == null) return null;
        Double priceKmEmpty = getNumber(priceList, "price_km_empty");
        if (priceKmEmpty == null) priceKmEmpty = priceKm;

        double base = roundKms(priceList, meters) * priceKm + roundKms(priceList, metersNoPax) * priceKmEmpty;
        return result(priceList, base, hour, srvtype, frequent, intermDest, checks, forDriver);
    }

    /**
     * Waiting: the minutes beyond wait_free_minutes_per_km x kms driven, x price_wait_minute.
     * Distance in meters.
     */
    public static PriceResult calcWaitingPrice(String priceListString, double minutes, double meters, int hour,
                                               String srvtype, String frequent, String checks, boolean forDriver) {
        JSONObject priceList = parse(priceListString);
        if (priceList == null) return null;
        Double priceMinute = getNumber(priceList, "price_wait_minute");
        if (priceMinute == null) return null;

        double freeMinutes = getNumber(priceList, "wait_free_minutes_per_km", 0) * roundKms(priceList, meters);
        double base = Math.max(0, minutes - freeMinutes) * priceMinute;
        return result(priceList, base, hour, srvtype, frequent, 0, checks, forDriver);
    }

    private static PriceResult result(JSONObject priceList, double base, int hour, String srvtype, String frequent,
                                      double intermDest, String checks, boolean forDriver) {
        double price = base;

        JSONObject srvtypeSurcharges = priceList.optJSONObject("service_type_surcharge");
        if (srvtypeSurcharges != null && srvtype != null && !srvtype.equals("")) {
            price *= 1 + getNumber(srvtypeSurcharges, srvtype, 0) / 100.0;
        }

        if (isNight(priceList, hour)) {
            price *= 1 + getNumber(priceList, "night_surcharge", 0) / 100.0;
        }

        JSONObject checkSurcharges = priceList.optJSONObject("check_surcharge");
        if (checkSurcharges != null && checks != null) {
            double percent = 0;
            for (String check : checks.split(",")) {
                if (!check.trim().equals("")) percent += getNumber(checkSurcharges, check.trim(), 0);
            }
            price *= 1 + percent / 100.0;
        }

        price += intermDest * getNumber(priceList, "price_intermediate_destination", 0);

        if (isSet(frequent)) {
            price *= 1 - getNumber(priceList, "frequent_client_discount", 0) / 100.0;
        }
        if (!forDriver) {
            price *= 1 - getNumber(priceList, "operation_discount", 0) / 100.0;
        }

        price = Math.round(price * 100) / 100.0;
        return new PriceResult(price, getNumber(priceList, "chofer_commission", 0));
    }

    private static boolean isNight(JSONObject priceList, int hour) {
        Double from = getNumber(priceList, "night_hour_from");
        Double to = getNumber(priceList, "night_hour_to");
        if (from == null || to == null || from.intValue() == to.intValue()) return false;
        if (from < to) return hour >= from && hour < to;
        return hour >= from || hour < to;
    }

    private static boolean isSet(String value) {
        if (value == null) return false;
        String v = value.trim().toLowerCase();
        return !(v.equals("") || v.equals("0") || v.equals("false") || v.equals("no") || v.equals("n") || v.equals("null"));
    }

    /**
     * Meters to kms, rounded as round_km says.
     */
    private static double roundKms(JSONObject priceList, double meters) {
        double kms = meters / 1000.0;
        String roundType = priceList.optString("round_km", "");
        if (roundType.equals("UP")) return Math.ceil(kms);
        if (roundType.equals("COMMON")) return Math.round(kms);
        return (long) kms;
    }

    private static JSONObject parse(String priceListString) {
        if (priceListString == null || priceListString.trim().equals("")) return null;
        try {
            return new JSONObject(priceListString);
        } catch (JSONException e) {
            Log.e(TAG, "Price list is not JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * A number or numeric string; null when missing, "null", empty or not a number.
     */
    private static Double getNumber(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static double getNumber(JSONObject json, String key, double defaultValue) {
        Double value = getNumber(json, key);
        return value == null ? defaultValue : value;
    }
}
