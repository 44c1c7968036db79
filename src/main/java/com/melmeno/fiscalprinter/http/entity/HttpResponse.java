/*
 * Holds one answer's status code and body, which are 200 and an empty string until they are set.
 */
package com.melmeno.fiscalprinter.http.entity;

public class HttpResponse {

    private int mStatusCode = 200;
    private String mBody = "";

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }
}
