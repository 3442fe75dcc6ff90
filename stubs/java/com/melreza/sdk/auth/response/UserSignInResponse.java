package com.melreza.sdk.auth.response;

import com.melreza.sdk.core.api.response.BasicResponse;

/**
 * STAND-IN for the vendor's client SDK (not served): the sign-in answer.
 */
public class UserSignInResponse extends BasicResponse {

    private String userid;
    private String authcode;
    private String state;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getAuthcode() {
        return authcode;
    }

    public void setAuthcode(String authcode) {
        this.authcode = authcode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
