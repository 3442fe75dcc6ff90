/*
 * Pairs an OAuth login outcome with a message. The two static factories build ready-made success
 * and error results. A bare instance starts with both fields null, so UNKNOWN or a custom message
 * must be set through the public setters.
 */
package com.melreza.webservice.sdk.model.auth.v3;

public class OAuthLoginResultStatus {

    public static enum Status {
        SUCCESS,
        ERROR,
        UNKNOWN
    }

    private Status loginStatus;
    private String resultMessage;

    // Static methods

    public static OAuthLoginResultStatus getSuccessStatus(){
        OAuthLoginResultStatus status = new OAuthLoginResultStatus();
        status.setLoginStatus(Status.SUCCESS);
        status.setResultMessage("Success");
        return status;
    }

    /**
     * Each call builds a fresh instance, so a caller may change its message without affecting
     * other results.
     */
    public static OAuthLoginResultStatus getErrorStatus(){
        OAuthLoginResultStatus errStatus = new OAuthLoginResultStatus();
        errStatus.setLoginStatus(Status.ERROR);
        errStatus.setResultMessage("OAuth user login error.");
        return errStatus;
    }

    // Getters/Setters


    public Status getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(Status loginStatus) {
        this.loginStatus = loginStatus;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }
}
