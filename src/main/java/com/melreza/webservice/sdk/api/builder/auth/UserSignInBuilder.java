package com.melreza.webservice.sdk.api.builder.auth;

import com.melreza.sdk.auth.request.UserSignInRequest;

/**
 * Builds the sign-in request from the user's email and password; the service adds the client id.
 */
public class UserSignInBuilder {

    private final String email;
    private final String password;

    public UserSignInBuilder(String email, String password) {
        this.email = email;
        this.password = password;
    }

    /**
     * Copies both values as given, with no trimming or checks; the password goes into the
     * request's passcode field.
     */
    public UserSignInRequest buildUserSignInRequest() {
        UserSignInRequest request = new UserSignInRequest();
        request.setEmail(email);
        request.setPasscode(password);
        return request;
    }
}
