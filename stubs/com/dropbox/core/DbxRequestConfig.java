/*
 * Stand-in for the Dropbox Java SDK's DbxRequestConfig: the settings a client is built with. The
 * stand-in client sends no request, so none of them is kept.
 */
package com.dropbox.core;

import com.dropbox.core.http.OkHttp3Requestor;

public class DbxRequestConfig {

    public static Builder newBuilder(String clientIdentifier) {
        return new Builder();
    }

    public static class Builder {
        public Builder withHttpRequestor(OkHttp3Requestor requestor) {
            return this;
        }

        public DbxRequestConfig build() {
            return new DbxRequestConfig();
        }
    }
}
