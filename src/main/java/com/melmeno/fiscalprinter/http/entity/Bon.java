/*
 * Turns the text body of a print request into one receipt object. Each line is split on
 * semicolons: the "#*" header sets type, operator and UNP, plus the invoice fields when the type
 * is 3. "P", "T", "S" and "D" lines are appended in order to one shared rows list, and "M" lines
 * go to a separate payments list. Lines with any other first field are skipped without error.
 */
package com.melmeno.fiscalprinter.http.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A receipt as the /print body gives it: the header line
 * "#*;type;operator;UNP[;invoice number;EIK;company;receiver;VAT number;city;address]" and one
 * row a line: "P;code;name;quantity;price;tax group", "T;text", "S;character", "D;percent" and
 * "M;type;name;amount;course".
 */
public class Bon {

    /**
     * Set only from the header's second field; it stays 0 when the body has no "#*" line.
     */
    private int mBonType;
    private String mOpName;
    private String mUnp;
    private long mInvNum;
    /**
     * The invoice fields start empty, so a receipt that is not an invoice returns "" from their
     * getters rather than null.
     */
    private String mInvEIK = "";
    private String mInvCompanyName = "";
    private String mInvReceiverName = "";
    private String mInvZDDS = "";
    private String mInvCompanyCity = "";
    private String mInvCompanyAddress = "";
    private boolean mCopyLastBon;
    /**
     * Holds Plu, FreeText and Discount objects in the order their lines came, so callers must
     * check each element's class.
     */
    private List<Object> mRows = new ArrayList<>();
    private List<Payment> mPayments = new ArrayList<>();

    /**
     * A line with too few fields throws ArrayIndexOutOfBoundsException. A number that does not
     * parse throws NumberFormatException, and no partial Bon is returned.
     */
    public static Bon getBonFromString(String bonText) {
        Bon bon = new Bon();
        // Accepts both LF and CRLF line ends; a blank line, including one made only of spaces, is
        // skipped.
        for (String line : bonText.split("\\r?\\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so "#*;2;Иван;" still has a fourth field,
            // holding "".
            String[] fields = line.split(";", -1);
            if (fields[0].startsWith("#*")) {
                bon.mBonType = Integer.valueOf(fields[1]);
                bon.mOpName = fields[2];
                bon.mUnp = fields[3];
                // Only type 3 reads fields 4 to 10; for other types any extra header fields are
                // ignored.
                if (bon.mBonType == 3) {
                    bon.mInvNum = Long.valueOf(fields[4]);
                    bon.mInvEIK = fields[5];
                    bon.mInvCompanyName = fields[6];
                    bon.mInvReceiverName = fields[7];
                    bon.mInvZDDS = fields[8];
                    bon.mInvCompanyCity = fields[9];
                    bon.mInvCompanyAddress = fields[10];
                }
            } else if (fields[0].equals("P")) {
                // For example "P;101;Хляб;2;1.25;Б" becomes code "101", name "Хляб", quantity 2.0,
                // price 1.25 and group "Б".
                bon.mRows.add(new Plu(fields[1], fields[2], Double.valueOf(fields[3]),
                        Double.valueOf(fields[4]), fields[5]));
            } else if (fields[0].equals("T")) {
                bon.mRows.add(new FreeText(null, fields[1]));
            } else if (fields[0].equals("S")) {
                // "S;=" stores "=" with type SEPARATOR, which FreeText repeats across the full
                // line width.
                bon.mRows.add(new FreeText("SEPARATOR", fields[1]));
            } else if (fields[0].equals("D")) {
                bon.mRows.add(new Discount(Double.valueOf(fields[1])));
            } else if (fields[0].equals("M")) {
                bon.mPayments.add(new Payment(Integer.valueOf(fields[1]), fields[2],
                        Double.valueOf(fields[3]), Double.valueOf(fields[4])));
            }
        }
        // mCopyLastBon is never set here; it stays false until setCopyLastBon is called.
        return bon;
    }

    public int getBonType() {
        return mBonType;
    }

    public String getOpName() {
        return mOpName;
    }

    public String getUnp() {
        return mUnp;
    }

    public long getInvNum() {
        return mInvNum;
    }

    public String getInvEIK() {
        return mInvEIK;
    }

    public String getInvCompanyName() {
        return mInvCompanyName;
    }

    public String getInvReceiverName() {
        return mInvReceiverName;
    }

    public String getInvZDDS() {
        return mInvZDDS;
    }

    public String getInvCompanyCity() {
        return mInvCompanyCity;
    }

    public String getInvCompanyAddress() {
        return mInvCompanyAddress;
    }

    public List<Object> getRows() {
        return mRows;
    }

    public List<Payment> getPayments() {
        return mPayments;
    }

    public boolean getCopyLastBon() {
        return mCopyLastBon;
    }

    public void setCopyLastBon(boolean copyLastBon) {
        mCopyLastBon = copyLastBon;
    }
}
