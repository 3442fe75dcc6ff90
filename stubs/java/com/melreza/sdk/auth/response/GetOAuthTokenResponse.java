package com.melreza.sdk.auth.response;

import com.melreza.sdk.core.api.response.BasicResponse;

/**
 * STAND-IN for the vendor's client SDK (not served): the token answer.
 */
public class GetOAuthTokenResponse extends BasicResponse {

    private String accessToken;
    private String refreshToken;
    private String tokenType;
    private Integer expiresIn;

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

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public Integer getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Integer expiresIn) {
        this.expiresIn = expiresIn;
    }
}
