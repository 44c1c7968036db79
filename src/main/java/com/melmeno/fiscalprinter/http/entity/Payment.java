package com.melmeno.fiscalprinter.http.entity;

/**
 * One payment of a bon. The type is 1..11, the course converts the sum to the local currency.
 */
public class Payment {

    private int mType;
    private String mTypeName;
    private double mSum;
    private double mCourse;

    public Payment(int type, String typeName, double sum, double course) {
        mType = type;
        mTypeName = typeName;
        mSum = sum;
        mCourse = course;
    }

    public int getType() {
        return mType;
    }

    public String getTypeName() {
        return mTypeName;
    }

    public double getSum() {
        return mSum;
    }

    public double getCourse() {
        return mCourse;
    }
}
