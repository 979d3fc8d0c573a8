// Stand-in for Google User Messaging Platform (com.google.android.ump:user-messaging-platform,
// not served by any registry): the consent servers cannot be reached. Requests and form loads
// answer through their failure listeners on the main thread; no form is ever available.
package com.google.android.ump;

public class FormError {

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /** What every request here answers: code 2, the SDK's internet error. */
    static FormError unreachable() {
        return new FormError(2, "Network error: the consent server cannot be reached");
    }
}
