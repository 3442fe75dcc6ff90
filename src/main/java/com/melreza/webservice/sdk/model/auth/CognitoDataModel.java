/*
 * Immutable holder of an access key, secret key and session token;
 * ServicePreference.getCognitoDataFromPreference builds one, using null for any value not stored.
 */
package com.melreza.webservice.sdk.model.auth;

/**
 * Temporary AWS credentials of the user, for syncing preferences.
 */
public class CognitoDataModel {

    private final String accessKey;
    private final String secretKey;
    private final String sessionToken;

    /**
     * The arguments are taken in this order, unchecked, so any of them may be null.
     */
    public CognitoDataModel(String accessKey, String secretKey, String sessionToken) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
