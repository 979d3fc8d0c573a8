// Stand-in for TightVNC Java viewer's com.glavsoft.exceptions.FatalException (not served by any registry),
// thrown by the project's own RFB client VNCManager. The five stand-in exceptions each extend
// Exception directly and none extends IOException, so WifiScannerAsyncConnection's catch order
// (these, then UnknownHostException and IOException) compiles.
package com.glavsoft.exceptions;

/** The server refused the connection and gave a reason. */
public class FatalException extends Exception {

    public FatalException(String message) {
        super(message);
    }

    public FatalException(String message, Throwable cause) {
        super(message, cause);
    }
}
