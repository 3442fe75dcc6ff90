/*
 * Mutable bean that ServicePreference saves in updateAuthV3UserData and rebuilds in
 * getAuthV3UserDataModel. Every field starts as null and stays null when the matching key was
 * never stored.
 */
package com.melreza.webservice.sdk.model.auth.v3;

import com.melreza.sdk.auth.response.UserSignInResponse;

/**
 * The tokens of a signed-in user, and the sign-in answer they came from.
 */
public class OAuthResultModel {

    private String accessToken;
    private String refreshToken;
    /**
     * The expiry is kept as text, exactly as stored; nothing here parses it into a time.
     */
    private String expire;
    private String tokenType;
    /**
     * Saved as Gson JSON and parsed back on read. VerifyAccountActivity takes the user id from it
     * after sign-in.
     */
    private UserSignInResponse userSignInResponse;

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

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public UserSignInResponse getUserSignInResponse() {
        return userSignInResponse;
    }

    public void setUserSignInResponse(UserSignInResponse userSignInResponse) {
        this.userSignInResponse = userSignInResponse;
    }
}
