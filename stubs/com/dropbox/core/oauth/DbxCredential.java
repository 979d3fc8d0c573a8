/*
 * Stand-in for the Dropbox Java SDK's DbxCredential: the access token, its expiry, the refresh
 * token and the app key a sign-in yields. toString() gives JSON and Reader.readFully reads it back,
 * which is how the app stores the credential between runs.
 */
package com.dropbox.core.oauth;

import org.json.JSONObject;

public class DbxCredential {

    private final String accessToken;
    private final Long expiresAt;
    private final String refreshToken;
    private final String appKey;

    public DbxCredential(String accessToken, Long expiresAt, String refreshToken, String appKey) {
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
        this.refreshToken = refreshToken;
        this.appKey = appKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAppKey() {
        return appKey;
    }

    @Override
    public String toString() {
        try {
            JSONObject o = new JSONObject();
            o.put("access_token", accessToken);
            o.put("expires_at", expiresAt);
            o.put("refresh_token", refreshToken);
            o.put("app_key", appKey);
            return o.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Reader {
        public static DbxCredential readFully(String json) throws Exception {
            JSONObject o = new JSONObject(json);
            return new DbxCredential(o.getString("access_token"),
                    o.has("expires_at") ? o.getLong("expires_at") : null,
                    o.optString("refresh_token", null), o.optString("app_key", null));
        }
    }
}
