package com.torrotix.winapi;

public class WindowsRuntimeException
    extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Wraps a WindowsException for unchecked use; the cause must always be a WindowsException.
     */
    public WindowsRuntimeException(WindowsException cause) {
        super(cause);
    }

    /**
     * Cast holds because the only constructor sets a WindowsException as cause.
     */
    public WindowsException toWindowsException() {
        return (WindowsException) getCause();
    }

    public int getCode() {
        return toWindowsException().getCode();
    }

    @Override
    public String getMessage() {
        // Because a cause is given, the inherited message is the cause's toString, never null, and
        // it already ends with the cause's code.
        String message = super.getMessage();
        if (message != null) {
            return message;
        }
        else {
            return "Error code " + getCode();
        }
    }
}
