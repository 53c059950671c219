/*
 * Wraps a WindowsException as the cause of an IOException, leaving this exception's own message
 * unset.
 */
package com.torrotix.winapi;

import java.io.IOException;

public class WindowsIOException
    extends IOException {

    private static final long serialVersionUID = 1L;

    public WindowsIOException(WindowsException cause) {
        initCause(cause);
    }
}
