package com.melreza.sdk.auth.request;

/**
 * STAND-IN for the vendor's client SDK (not served): the change-password request.
 */
public class UserChangePasswordRequest {

    private String userid;
    private String oldpasscode;
    private String newpasscode;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getOldpasscode() {
        return oldpasscode;
    }

    public void setOldpasscode(String oldpasscode) {
        this.oldpasscode = oldpasscode;
    }

    public String getNewpasscode() {
        return newpasscode;
    }

    public void setNewpasscode(String newpasscode) {
        this.newpasscode = newpasscode;
    }
}
