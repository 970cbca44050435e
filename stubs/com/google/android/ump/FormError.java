// Stand-in for the user messaging platform's FormError (com.google.android.ump, not served):
// only the members UmpConsentPlatform calls.
package com.google.android.ump;

/** An error of the consent info update or of the consent form: a code and a message. */
public final class FormError {

    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /** 1 internal error, 2 no internet, 3 invalid operation, 4 time out. */
    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
