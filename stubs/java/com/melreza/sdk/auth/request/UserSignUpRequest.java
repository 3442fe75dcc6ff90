package com.melreza.sdk.auth.request;

/**
 * STAND-IN for the vendor's client SDK (not served): the sign-up request.
 */
public class UserSignUpRequest {

    private String email;
    private String passcode;
    private String displayname;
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

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }
}
