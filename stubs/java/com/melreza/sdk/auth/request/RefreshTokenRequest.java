package com.melreza.sdk.auth.request;

/**
 * STAND-IN for the vendor's client SDK (not served): the token refresh request.
 */
public class RefreshTokenRequest {

    private String accessToken;
    private String refreshToken;
    private String appclientid;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getAppclientid() {
        return appclientid;
    }

    public void setAppclientid(String appclientid) {
        this.appclientid = appclientid;
    }
}
