package com.melreza.sdk.auth.request;

/**
 * STAND-IN for the vendor's client SDK (not served): the request that mails the confirmation code again.
 */
public class UserResentCodeRequest {

    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
