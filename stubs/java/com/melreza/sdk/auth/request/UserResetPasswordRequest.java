package com.melreza.sdk.auth.request;

/**
 * STAND-IN for the vendor's client SDK (not served): the request that sets a new password with the mailed reset code.
 */
public class UserResetPasswordRequest {

    private String resetcode;
    private String newpasscode;

    public String getResetcode() {
        return resetcode;
    }

    public void setResetcode(String resetcode) {
        this.resetcode = resetcode;
    }

    public String getNewpasscode() {
        return newpasscode;
    }

    public void setNewpasscode(String newpasscode) {
        this.newpasscode = newpasscode;
    }
}
