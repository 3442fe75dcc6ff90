package com.melreza.webservice.sdk.api.builder.auth;

import com.melreza.sdk.auth.request.UserSignUpRequest;

/**
 * Builds the sign-up request from email, password and display name; the service adds the client id.
 */
public class UserSignUpBuilder {

    private final String email;
    private final String password;
    private final String displayName;

    public UserSignUpBuilder(String email, String password, String displayName) {
        this.email = email;
        this.password = password;
        this.displayName = displayName;
    }

    /**
     * Copies the three values as given, with no trimming or checks; the password goes into
     * passcode and the display name into displayname.
     */
    public UserSignUpRequest buildUserSignUpRequest() {
        UserSignUpRequest request = new UserSignUpRequest();
        request.setEmail(email);
        request.setPasscode(password);
        request.setDisplayname(displayName);
        return request;
    }
}
