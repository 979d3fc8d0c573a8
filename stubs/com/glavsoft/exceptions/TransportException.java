// Stand-in for TightVNC Java viewer's com.glavsoft.exceptions.TransportException (not served by any registry),
// thrown by the project's own RFB client VNCManager. The five stand-in exceptions each extend
// Exception directly and none extends IOException, so WifiScannerAsyncConnection's catch order
// (these, then UnknownHostException and IOException) compiles.
package com.glavsoft.exceptions;

/** The connection broke or ended during the protocol exchange. */
public class TransportException extends Exception {

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
