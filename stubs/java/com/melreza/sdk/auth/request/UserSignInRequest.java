package com.melreza.sdk.auth.request;

/**
 * STAND-IN for the vendor's client SDK (not served): the sign-in request.
 */
public class UserSignInRequest {

    private String email;
    private String passcode;
    private String clientid;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }
}
