/*
 * Copies three printer settings from AppSettings at the moment getPrinterConfigFromSettings runs.
 * Settings changed later do not reach an existing instance, so a new one must be built to see
 * them.
 */
package com.melmeno.fiscalprinter.http.entity;

import android.content.Context;

import com.melmeno.fiscalprinter.http.AppSettings;

public class PrinterConfig {

    private String mPrintMacAddress;
    private boolean mPrintPluCode;
    private int mPrinterLineLen;

    /**
     * The only way to fill the fields; an instance made with the implicit constructor has a null
     * address, false and 0.
     */
    public static PrinterConfig getPrinterConfigFromSettings(Context context) {
        PrinterConfig printerConfig = new PrinterConfig();
        printerConfig.mPrintMacAddress = AppSettings.getPrinterMac(context);
        printerConfig.mPrintPluCode = AppSettings.getPrintPluCode(context);
        printerConfig.mPrinterLineLen = AppSettings.getPrintLineLen(context);
        return printerConfig;
    }

    public String getPrintMacAddress() {
        return mPrintMacAddress;
    }

    public boolean isPrintPluCodeEnabled() {
        return mPrintPluCode;
    }

    public int getPrinterLineLen() {
        return mPrinterLineLen;
    }
}
