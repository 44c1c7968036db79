/*
 * Carries out the print server's printer commands and formats their answers. Every handler follows
 * the same order: build a PrinterConfig from the saved settings, get a FiscalPrinter for it,
 * connect, run one operation, then read the printer's state into a response of key=value lines
 * joined by CRLF. The printer is closed in a finally block, so a failed operation still releases
 * it and the exception reaches the caller instead of a response. Fields the server cannot fill are
 * sent as fixed values or left empty.
 */
package com.melmeno.fiscalprinter.http;

import android.content.Context;

import com.melmeno.fiscalprinter.http.entity.Bon;
import com.melmeno.fiscalprinter.http.entity.PrinterConfig;

public class CmdController {
    private static final String TAG = "CmdController";


    /**
     * Builds the fullest description: app identity, the device's ANDROID_ID as PcName, printer
     * identity and line lengths, and fixed capability flags where only receipt copy is reported as
     * supported, with the owner and location fields sent empty.
     */
    public static String processInfo(Context context) throws Exception {

        StringBuilder sb = new StringBuilder();

        PrinterConfig printerConfig = PrinterConfig.getPrinterConfigFromSettings(context);

        FiscalPrinter fp = FiscalPrinter.getInstance(printerConfig);

        try {
            fp.connect();

            sb.append("ErrCode=" + fp.getErrCode() + "\r\n")
                    .append("Title=" + AppSettings.getAppName() + "\r\n")
                    .append("AppName=MelmenoPrintServer.apk\r\n")
                    .append("AppVer=" +  AppSettings.getAppVer()+ "\r\n")
                    .append("PcName=" + Helper.getDeviceId(context) + "\r\n")
                    .append("DrvName=unknown\r\n")
                    .append("DrvVer=unknown\r\n")
                    .append("DrvTyp=unknown\r\n")

                    .append("PrnNumb=" + fp.getPrinterNumber()  + "\r\n")
                    .append("PrnName=" + fp.getPrinterName()    + "\r\n")

                    .append("PrnRegistered=" + (fp.isLicensed() ? "1" : "0")    + "\r\n")
                    .append("SprtCopyRcpt=1\r\n")
                    .append("SprtInOutAmnts=0\r\n")
                    .append("SprtExecRprts=0\r\n")
                    .append("SprtGetRprts=0\r\n")
                    .append("SprtClock=0\r\n")
                    .append("PrnRunning=1\r\n")

                    .append("PrnLineLngth=" + fp.getCommentLineLen()    + "\r\n")
                    .append("PrnPluLngth=" + fp.getPluLineLen()         + "\r\n")

                    .append("PrnFiscal=1\r\n")
                    .append("PrnSerial=" + fp.getSerialCached()         + "\r\n")
                    .append("PrnMFM=" + fp.getMFMCached()               + "\r\n")
                    .append("OwnrEIK=" + fp.getEIKCached()              + "\r\n")
                    .append("OwnrVAT=\r\n")
                    .append("OwnrName=\r\n")
                    .append("OwnrAddr=\r\n")
                    .append("LocName=\r\n")
                    .append("LocAddr=\r\n");

        } finally {
            fp.close();
        }
        return sb.toString();
    }


    /**
     * Short status answer; PrnOnline is isConnected read right after connect, and PrnPrinting is
     * whether the printer reports itself busy at that moment.
     */
    public static String processStatus(Context context) throws Exception {

        StringBuilder sb = new StringBuilder();

        PrinterConfig printerConfig = PrinterConfig.getPrinterConfigFromSettings(context);

        FiscalPrinter fp = FiscalPrinter.getInstance(printerConfig);
        
        try {
            fp.connect();
            sb.append("ErrCode=" + fp.getErrCode() + "\r\n")
                    .append("PrnNumb=" + fp.getPrinterNumber() + "\r\n")
                    .append("PrnName=" + fp.getPrinterName() + "\r\n")
                    .append("PrnFiscal=1\r\n")

                    .append("PrnSerial=" + fp.getSerialCached() + "\r\n")
                    .append("PrnMFM=" + fp.getMFMCached() + "\r\n")

                    .append("PrnOnline=" + (fp.isConnected() ? "1" : "0") + "\r\n")
                    .append("PrnPrinting=" + (fp.isBusy() ? "1" : "0") + "\r\n");


        } finally {
            fp.close();
        }
        return sb.toString();
    }

    public static String processPrint(Context context, String CMD, String bonText, int timeoutSeconds) throws Exception {

        StringBuilder sb = new StringBuilder();

        PrinterConfig printerConfig = PrinterConfig.getPrinterConfigFromSettings(context);

        FiscalPrinter fp = FiscalPrinter.getInstance(printerConfig);

        try {
            fp.connect();

            // Checked before the #@C prefix, so a text that starts with #@C but also contains #*
            // is printed as a full bon.
            if (bonText.contains("#*")) {
                Bon bonFromString = Bon.getBonFromString(bonText);
                bonFromString.setCopyLastBon(AppSettings.getPrintCopy(context));
                // The license is checked through Helper.isLicensed, which decrypts the stored
                // license on every print; timeoutSeconds is passed only on this path.
                fp.printBon(bonFromString, timeoutSeconds, Helper.isLicensed(context));

            } else if (bonText.startsWith("#@C")) {
                fp.copyLastBon();
            } else {
                throw new Exception("Непозната команда.");
            }
            sb.append("ErrCode=" + fp.getErrCode() + "\r\n")
                    .append("PrnNumb=" + fp.getPrinterNumber() + "\r\n")
                    .append("PrnName=" + fp.getPrinterName() + "\r\n")
                    .append("PrnFiscal=1\r\n")

                    .append("PrnSerial=" + fp.getSerialCached() + "\r\n")
                    .append("PrnMFM=" + fp.getMFMCached() + "\r\n")

                    .append("Name=" + CMD + "\r\n")
                    .append("ResNREC=" + fp.getLastBonNumber() + "\r\n")
                    .append("ResNINV=" + fp.getLastInvNumber() + "\r\n");

            // Returned inside the try; the finally block closes the printer after the string is
            // built but before the caller receives it.
            return sb.toString();
        } finally {
            fp.close();
        }
    }


    /**
     * Records a cash amount moved in or out. The body is split on semicolons; field 0 is the
     * operator number, field 1 the tax group and field 3 the sum. For example, 1;B;;12,50 gives
     * operator 1, group B and sum 12.5.
     */
    public static String processSumInOut(Context context, String body, int timeoutSeconds) throws Exception {

        StringBuilder sb = new StringBuilder();

        PrinterConfig printerConfig = PrinterConfig.getPrinterConfigFromSettings(context);

        FiscalPrinter fp = FiscalPrinter.getInstance(printerConfig);

        try {
            fp.connect();

            String[] tailArr = body.split(";");

            String strOperator = "";
            int operator = -1;
            String strTaxGroup = "";
            String strSum = "";
            float sum = 0;

            // String.split drops trailing empty fields, so a body like 1;B;; yields two fields,
            // not four, and fails here.
            if (tailArr.length < 4) {
                throw new Exception("Липсват параметри в бодито към командата.");
            }

            // Integer.valueOf rejects blanks, spaces and decimals, and the NumberFormatException
            // is replaced by a message naming the operator field.
            try {
                strOperator = tailArr[0];
                operator = Integer.valueOf(strOperator);
            } catch (Exception e) {
                throw new Exception("Липсва номер на оператор или е на неправилното място.");
            }

            strTaxGroup = tailArr[1];

            try {
                // Commas are turned into dots so a decimal comma is accepted; Float.valueOf then
                // parses it, so 12,50 becomes 12.5f.
                strSum = tailArr[3].replace(",", ".");
                sum = Float.valueOf(strSum);
            } catch (Exception e) {
                throw new Exception("Липсава сума в бодито на командата");
            }


            fp.inOutMoney(timeoutSeconds, sum, operator, "1", strTaxGroup);

            sb.append("ErrCode=" + fp.getErrCode() + "\r\n")
              .append("PrnNumb=" + fp.getPrinterNumber() + "\r\n")
              .append("PrnName=" + fp.getPrinterName() + "\r\n")
              .append("PrnFiscal=1\r\n")

              .append("PrnSerial=" + fp.getSerialCached() + "\r\n")
              .append("PrnMFM=" + fp.getMFMCached() + "\r\n");


        } finally {
            fp.close();
        }
        return sb.toString();
    }


    /**
     * Reprints the last receipt without reading any body; the answer carries only the error code
     * and printer identity.
     */
    public static String processCopyLastBon(Context context, int timeoutSeconds) throws Exception {
        StringBuilder sb = new StringBuilder();

        PrinterConfig printerConfig = PrinterConfig.getPrinterConfigFromSettings(context);

        FiscalPrinter fp = FiscalPrinter.getInstance(printerConfig);

        try {
            fp.connect();
            fp.copyLastBon();

            sb.append("ErrCode=" + fp.getErrCode() + "\r\n")
                    .append("PrnNumb=" + fp.getPrinterNumber() + "\r\n")
                    .append("PrnName=" + fp.getPrinterName() + "\r\n")
                    .append("PrnFiscal=1\r\n")

                    .append("PrnSerial=" + fp.getSerialCached() + "\r\n")
                    .append("PrnMFM=" + fp.getMFMCached() + "\r\n");


        } finally {
            fp.close();
        }
        return sb.toString();
    }


    /**
     * Z report handler; it differs from processXreport only in passing true to printZreport.
     */
    public static String processZreport(Context context, int timeoutSeconds) throws Exception {

        StringBuilder sb = new StringBuilder();

        PrinterConfig printerConfig = PrinterConfig.getPrinterConfigFromSettings(context);

        FiscalPrinter fp = FiscalPrinter.getInstance(printerConfig);

        try {
            fp.connect();

            fp.printZreport(timeoutSeconds, true);

            sb.append("ErrCode=" + fp.getErrCode() + "\r\n")
                    .append("PrnNumb=" + fp.getPrinterNumber() + "\r\n")
                    .append("PrnName=" + fp.getPrinterName() + "\r\n")
                    .append("PrnFiscal=1\r\n")

                    .append("PrnSerial=" + fp.getSerialCached() + "\r\n")
                    .append("PrnMFM=" + fp.getMFMCached() + "\r\n");


        } finally {
            fp.close();
        }
        return sb.toString();
    }

    /**
     * Uses the same printZreport call with false, the only difference from processZreport.
     */
    public static String processXreport(Context context, int timeoutSeconds) throws Exception {

        StringBuilder sb = new StringBuilder();

        PrinterConfig printerConfig = PrinterConfig.getPrinterConfigFromSettings(context);

        FiscalPrinter fp = FiscalPrinter.getInstance(printerConfig);

        try {
            fp.connect();

            fp.printZreport(timeoutSeconds, false);

            sb.append("ErrCode=" + fp.getErrCode() + "\r\n")
                    .append("PrnNumb=" + fp.getPrinterNumber() + "\r\n")
                    .append("PrnName=" + fp.getPrinterName() + "\r\n")
                    .append("PrnFiscal=1\r\n")

                    .append("PrnSerial=" + fp.getSerialCached() + "\r\n")
                    .append("PrnMFM=" + fp.getMFMCached() + "\r\n");


        } finally {
            fp.close();
        }
        return sb.toString();
    }

    /**
     * Prints a fiscal memory report over a range of Z report numbers. The body needs at least
     * three semicolon-separated integers (start, stop and print type), for example 10;20;1.
     */
    public static String processFMNreport(Context context, String body, int timeoutSeconds) throws Exception {

        StringBuilder sb = new StringBuilder();

        PrinterConfig printerConfig = PrinterConfig.getPrinterConfigFromSettings(context);

        FiscalPrinter fp = FiscalPrinter.getInstance(printerConfig);

        try {
            fp.connect();

            String[] tailArr = body.split(";");

            if (tailArr.length < 3) {
                throw new Exception("Липсват параметри в бодито към командата.");
            }
            // Non-numeric fields throw a raw NumberFormatException here, not a replaced message as
            // in processSumInOut; finally still closes the printer.
            int startZreport = Integer.valueOf(tailArr[0]);
            int stopZreport = Integer.valueOf(tailArr[1]);
            int printType = Integer.valueOf(tailArr[2]);

            fp.printFMNreport(timeoutSeconds, startZreport, stopZreport, printType);

            sb.append("ErrCode=" + fp.getErrCode() + "\r\n")
                    .append("PrnNumb=" + fp.getPrinterNumber() + "\r\n")
                    .append("PrnName=" + fp.getPrinterName() + "\r\n")
                    .append("PrnFiscal=1\r\n")

                    .append("PrnSerial=" + fp.getSerialCached() + "\r\n")
                    .append("PrnMFM=" + fp.getMFMCached() + "\r\n");


        } finally {
            fp.close();
        }
        return sb.toString();
    }


    /**
     * Prints a fiscal memory report over a date range. The body holds a start date, a stop date
     * and an integer print type. Dates are given as DD.MM.YYYY and passed on as DDMMYY.
     */
    public static String processFMDreport(Context context, String body, int timeoutSeconds) throws Exception {

        StringBuilder sb = new StringBuilder();

        PrinterConfig printerConfig = PrinterConfig.getPrinterConfigFromSettings(context);

        FiscalPrinter fp = FiscalPrinter.getInstance(printerConfig);

        try {
            fp.connect();

            String[] tailArr = body.split(";");

            if (tailArr.length < 3) {
                throw new Exception("Липсват параметри в бодито към командата.");
            }
            String strStartDate = tailArr[0];
            String strStopDate = tailArr[1];
            // Parsed outside the date try block, so a bad print type throws a raw
            // NumberFormatException.
            int printType = Integer.valueOf(tailArr[2]);


            try {
                String[] dates = strStartDate.split("\\.");
                // Day and month are joined as typed, without padding, and the year keeps only its
                // third and fourth characters. So DD.MM.YYYY gives DDMMYY, while 1.2.YYYY gives
                // 12YY.
                strStartDate = dates[0] + dates[1] + dates[2].substring(2, 4);

                dates = strStopDate.split("\\.");
                strStopDate = dates[0] + dates[1] + dates[2].substring(2, 4);

            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("Грешен формат на дата. Очакван формат DD.MM.YYYY");
            }

            fp.printFMDreport(timeoutSeconds, strStartDate, strStopDate, printType);

            sb.append("ErrCode=" + fp.getErrCode() + "\r\n")
                    .append("PrnNumb=" + fp.getPrinterNumber() + "\r\n")
                    .append("PrnName=" + fp.getPrinterName() + "\r\n")
                    .append("PrnFiscal=1\r\n")
                    .append("PrnSerial=" + fp.getSerialCached() + "\r\n")
                    .append("PrnMFM=" + fp.getMFMCached() + "\r\n");

        } finally {
            fp.close();
        }
        return sb.toString();
    }

}
