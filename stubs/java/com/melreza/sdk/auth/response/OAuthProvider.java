package com.melreza.sdk.auth.response;

/**
 * STAND-IN for the vendor's client SDK (not served): an OAuth provider; the code only names the type.
 */
public class OAuthProvider {
}
