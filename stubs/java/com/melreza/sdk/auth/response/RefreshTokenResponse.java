package com.melreza.sdk.auth.response;

import com.melreza.sdk.core.api.response.BasicResponse;

/**
 * STAND-IN for the vendor's client SDK (not served): the token refresh answer.
 */
public class RefreshTokenResponse extends BasicResponse {

    private String accessToken;
    private String tokenType;
    private Integer expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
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
