package com.norradex.chofer.helper;

/**
 * One amount from PriceCalc and the driver's commission percent of the price list used.
 */
public class PriceResult {

    public double price;
    public double choferCommission;

    public PriceResult(double price, double choferCommission) {
        this.price = price;
        this.choferCommission = choferCommission;
    }
}
