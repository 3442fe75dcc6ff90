package com.melreza.sdk.auth.request;

/**
 * STAND-IN for the vendor's client SDK (not served): the request that exchanges the sign-in auth code for tokens.
 */
public class GetOAuthTokenRequest {

    private String code;
    private String state;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
