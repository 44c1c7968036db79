package com.melmeno.fiscalprinter.http.entity;

import org.apache.commons.lang3.StringUtils;

/**
 * A text row of a bon. A row of type "SEPARATOR" prints its character across the whole line.
 */
public class FreeText {

    // the longest comment line the printer is sent
    private static final int LINE_LEN = 46;

    private String mType;
    private String mText;

    public FreeText(String type, String text) {
        mType = type;
        mText = text;
    }

    public String getTextToPrint() {
        if ("SEPARATOR".equals(mType)) {
            return StringUtils.repeat(mText, LINE_LEN);
        }
        return mText;
    }
}
