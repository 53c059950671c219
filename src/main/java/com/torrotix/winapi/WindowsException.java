/*
 * Carries a numeric error code with an optional message, trimmed on construction, and folds that
 * code into the text that getMessage returns.
 */
package com.torrotix.winapi;

public class WindowsException
    extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public WindowsException(int code) {
        this.code = code;
    }

    public WindowsException(int code, String message) {
        super((message != null) ? message.trim() : null);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        // With message "Access denied" and code 5 this gives "Access denied (code 5)"; with no
        // message it gives "Error code 5".
        String message = super.getMessage();
        if (message != null) {
            return message + " (code " + code + ")";
        }
        else {
            return "Error code " + code;
        }
    }
}
