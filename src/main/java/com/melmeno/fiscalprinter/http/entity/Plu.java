/*
 * Holds one sale row that Bon builds from a "P" line. All five values are set once in the
 * constructor and only read back afterwards.
 */
package com.melmeno.fiscalprinter.http.entity;

/**
 * One sale row of a bon.
 */
public class Plu {

    private String mPluNum;
    private String mPluName;
    private double mPluQty;
    private double mPluPrice;
    /**
     * Kept as the raw text of the line's last field, such as "Б", with no check.
     */
    private String mPluWatGroup;

    public Plu(String pluNum, String pluName, double pluQty, double pluPrice, String pluWatGroup) {
        mPluNum = pluNum;
        mPluName = pluName;
        mPluQty = pluQty;
        mPluPrice = pluPrice;
        mPluWatGroup = pluWatGroup;
    }

    public String getPluNum() {
        return mPluNum;
    }

    public String getPluName() {
        return mPluName;
    }

    public double getPluQty() {
        return mPluQty;
    }

    public double getPluPrice() {
        return mPluPrice;
    }

    public String getPluWatGroup() {
        return mPluWatGroup;
    }
}
