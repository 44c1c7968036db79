package com.melmeno.fiscalprinter.http.entity;

/**
 * A discount row of a bon, in percent.
 */
public class Discount {

    private double mPercent;

    public Discount(double percent) {
        mPercent = percent;
    }
}
