/* Stand-in for google-http-client-jackson2's JacksonFactory: the stand-in Drive parses no JSON. */
package com.google.api.client.json.jackson2;

public class JacksonFactory {

    private static final JacksonFactory INSTANCE = new JacksonFactory();

    public static JacksonFactory getDefaultInstance() {
        return INSTANCE;
    }
}
