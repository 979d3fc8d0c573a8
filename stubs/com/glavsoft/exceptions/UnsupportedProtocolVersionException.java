// Stand-in for TightVNC Java viewer's com.glavsoft.exceptions.UnsupportedProtocolVersionException (not served by any registry),
// thrown by the project's own RFB client VNCManager. The five stand-in exceptions each extend
// Exception directly and none extends IOException, so WifiScannerAsyncConnection's catch order
// (these, then UnknownHostException and IOException) compiles.
package com.glavsoft.exceptions;

/** The server speaks no RFB version the client supports. */
public class UnsupportedProtocolVersionException extends Exception {

    public UnsupportedProtocolVersionException(String message) {
        super(message);
    }
}
