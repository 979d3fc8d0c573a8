/*
 * Stand-in for the zxing Android client's ResultHandler (the client app is not published as a
 * library). Only what the capture screen reads: the parsed text to show and its kind, both from
 * zxing core's ResultParser.
 */
package com.google.zxing.client.android.result;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public class ResultHandler {

    private final ParsedResult result;

    ResultHandler(ParsedResult result) {
        this.result = result;
    }

    /** The contents to show the user, without carriage returns. */
    public CharSequence getDisplayContents() {
        return result.getDisplayResult().replace("\r", "");
    }

    /** The kind of contents (PRODUCT, URI, TEXT, ...). */
    public ParsedResultType getType() {
        return result.getType();
    }
}
