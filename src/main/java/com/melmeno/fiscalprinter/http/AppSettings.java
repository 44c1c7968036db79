/*
 * Stores the print server's user settings as typed key-value pairs in one private
 * SharedPreferences file, and holds the fixed application name and version strings. Every getter
 * supplies a default when its key has never been written, so callers need no prior setup. Every
 * setter writes through commit, which blocks until the change is saved and makes it visible to the
 * next getter call. Only the server port is range-checked on write.
 */
package com.melmeno.fiscalprinter.http;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {

    /**
     * Name of the single preferences file shared by every accessor; changing it would orphan all
     * stored values.
     */
    private static final String mPrefName = "AppSettings";
    /**
     * Returned by getAppName and getAppVer; CmdController.processInfo sends both as Title and
     * AppVer.
     */
    private static final String appName = "MELMENO Http PrintServer";
    private static final String appVer = "6.0.0.0";

    /**
     * Clamps to the valid TCP port range before saving, e.g. 0 becomes 1 and 70000 becomes 65535;
     * values in range are stored as given.
     */
    public static void setServerPort(Context ctx, int port) {
        if (port < 1) port = 1;
        if (port > 65535) port = 65535;

        SharedPreferences settings = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("ServerPort", port);
        editor.commit();
    }

    public static int getServerPort(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        // Falls back to 8080 until a port has been saved.
        return settings.getInt("ServerPort", 8080);
    }

    public static boolean shouldStartService(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        // Defaults to false, so the service is not started until this flag has been set to true.
        return settings.getBoolean("startService", false);
    }

    public static void setShouldStartService(Context ctx, boolean start) {
        SharedPreferences settings = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("startService", start);
        editor.commit();
    }

    public static boolean getPrintPluCode(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        return settings.getBoolean("PrintPluCode", true);
    }

    public static void setPrintPluCode(Context ctx, boolean printPluCode) {
        SharedPreferences settings = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("PrintPluCode", printPluCode);
        editor.commit();
    }


    public static void setPrinterMac(Context ctx, String mac) {
        SharedPreferences settings = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("BtDeviceMac", mac);
        editor.commit();
    }


    public static String getPrinterMac(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        // Returns an empty string when no printer address has been saved.
        return settings.getString("BtDeviceMac", "");
    }


    /**
     * Stored without any range check, so zero or negative lengths are kept as given.
     */
    public static void setPrintLineLen(Context ctx, int lineLen) {
        SharedPreferences settings = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("PrintLineLen", lineLen);
        editor.commit();
    }


    public static int getPrintLineLen(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        // Defaults to 48 characters per line.
        return settings.getInt("PrintLineLen", 48);
    }

    public static void setAppLicense(Context ctx, String license) {
        SharedPreferences settings = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AppLicense", license);
        editor.commit();
    }


    public static String getAppLicense(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        return settings.getString("AppLicense", "");
    }


    public static boolean getPrintCopy(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        // Defaults to true; CmdController.processPrint reads this to decide whether a parsed bon
        // asks for a copy.
        return settings.getBoolean("PrintCopy", true);
    }

    public static void setPrintCopy(Context ctx, boolean printCopy) {
        SharedPreferences settings = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("PrintCopy", printCopy);
        editor.commit();
    }

    public static  String getAppName() {
        return appName;
    }

    public static  String getAppVer() {
        return appVer;
    }
}
