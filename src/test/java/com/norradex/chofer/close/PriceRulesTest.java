/*
 * Checks how a trip's price lists decide the amounts on the closing screen: an operation discount
 * gives the client a lower price than the driver, a second list gives two prices even without that
 * discount, and the price calculator opened from the close screen prices the closing fields with
 * the client's list 1. Each test starts its trip from the server's push data and reads the
 * screens' fields and the posted close.
 */
package com.norradex.chofer.close;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.norradex.chofer.R;
import com.norradex.chofer.activity.CloseEnterActivity;
import com.norradex.chofer.activity.PriceCalcActivity;
import com.norradex.chofer.helper.TripHelper;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class PriceRulesTest extends CloseTestBase {

    /** 5006 has list 3 alone: 200/km, COMMON, operation discount 15 % for the client only. */
    @Test
    public void operationDiscountGivesTheClientItsOwnPrice() {
        startTrip(5006);
        // 10400 m is 10.4 km, which list 3's COMMON rounding turns into 10.
        prefs.edit().putFloat("trip_distance", 10400).commit();
        busyThenFree();
        CloseEnterActivity close = closeScreen().get();
        assertEquals("10", text(close, R.id.kms));
        // 10 x 200 = 2000, the driver's price; the field is locked because the client's price
        // differs.
        assertEquals(2000.0, CloseTripTest.num(close, R.id.kms_value), 0.001);
        assertFalse(close.findViewById(R.id.kms_value).isEnabled());
        shadowOf(close).clickMenuItem(R.id.action_done);
        press(dialog(R.string.close_confirm), DialogInterface.BUTTON_POSITIVE);
        await("close posted", () -> server.closing(5006) != null);
        assertEquals(2000.0, Double.parseDouble(server.closing(5006).get("kms_value_dr")), 0.001);
        // The client pays 15 % less: 2000 x 0.85 = 1700.
        assertEquals(1700.0, Double.parseDouble(server.closing(5006).get("kms_value_cl")), 0.001);
    }

    /** 5001's list 1 without a discount key: list 2 still gives the driver a price of its own. */
    @Test
    public void aSecondListGivesTwoPricesWithoutADiscountKey() throws Exception {
        loggedIn();
        Map<String, String> p = server.newTripPush(101, 5001);
        JSONObject list = new JSONObject(p.get("price_list"));
        // Only the discount key is dropped from list 1; list 2 is still passed, and its rates
        // alone make the two sides differ and lock the field.
        list.remove("operation_discount");
        TripHelper.startTrip(app, p.get("trip_obj"), p.get("params_obj"), p.get("route_obj"),
                list.toString(), p.get("price_list2"), true);
        busyThenFree();
        assertFalse(closeScreen().get().findViewById(R.id.kms_value).isEnabled());
    }

    /** The calculator gets the screen's kms, wait and expenses and prices them with the client's list 1. */
    @Test
    public void priceCalculatorPricesTheClosingFields() {
        startTrip(5001);
        prefs.edit().putFloat("trip_distance", 12600).putInt("wait_time", 12 * 60).commit();
        busyThenFree();
        CloseEnterActivity close = closeScreen().get();
        // Parking is an expense the calculator adds to the total but not to the price.
        type(close, R.id.parking, "200");
        close.findViewById(R.id.price_calc).performClick();
        Intent intent = started(close, PriceCalcActivity.class);
        // The calculator gets the rounded 13 km and 10 min the screen shows, not the raw 12.6 km
        // and 12 min.
        assertEquals(13.0, intent.getDoubleExtra("kms", 0), 0.001);
        assertEquals(10.0, intent.getDoubleExtra("wait", 0), 0.001);

        PriceCalcActivity calc = Robolectric.buildActivity(PriceCalcActivity.class, intent).setup().get();
        assertEquals(2350.0, CloseTripTest.num(calc, R.id.price), 0.001);   // 13 x 150 + 10 x 40
        // 2550 = 2350 + 200 parking.
        assertEquals(2550.0, CloseTripTest.num(calc, R.id.total), 0.001);
        type(calc, R.id.kms, "20.2");                                       // rounded up to 21
        // 21 x 150 + 10 x 40 = 3150 + 400 = 3550.
        assertEquals(3550.0, CloseTripTest.num(calc, R.id.price), 0.001);
    }
}
