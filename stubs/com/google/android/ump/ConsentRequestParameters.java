// Stand-in for Google User Messaging Platform (com.google.android.ump:user-messaging-platform,
// not served by any registry): the consent servers cannot be reached. Requests and form loads
// answer through their failure listeners on the main thread; no form is ever available.
package com.google.android.ump;

public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
