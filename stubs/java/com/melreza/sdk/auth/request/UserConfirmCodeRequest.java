package com.melreza.sdk.auth.request;

/**
 * STAND-IN for the vendor's client SDK (not served): the request that confirms a new account with the mailed code.
 */
public class UserConfirmCodeRequest {

    private String email;
    private String confirmcode;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getConfirmcode() {
        return confirmcode;
    }

    public void setConfirmcode(String confirmcode) {
        this.confirmcode = confirmcode;
    }
}
