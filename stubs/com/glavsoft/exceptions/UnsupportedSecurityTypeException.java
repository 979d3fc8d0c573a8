// Stand-in for TightVNC Java viewer's com.glavsoft.exceptions.UnsupportedSecurityTypeException (not served by any registry),
// thrown by the project's own RFB client VNCManager. The five stand-in exceptions each extend
// Exception directly and none extends IOException, so WifiScannerAsyncConnection's catch order
// (these, then UnknownHostException and IOException) compiles.
package com.glavsoft.exceptions;

/** The server offers no security type the client supports. */
public class UnsupportedSecurityTypeException extends Exception {

    public UnsupportedSecurityTypeException(String message) {
        super(message);
    }
}
