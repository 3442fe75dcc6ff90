/*
 * Listener for the OAuth tasks: success delivers the token model, errors carry a Type and a
 * message, and a third method receives provider lists.
 */
package com.melreza.webservice.sdk.task;

import com.melreza.sdk.auth.response.OAuthProvider;
import com.melreza.webservice.sdk.model.auth.v3.OAuthResultModel;

public interface OAuthServiceCallback {

    enum Type {
        PROVIDERS,
        AUTHORIZE
    }

    void onOAuthResultSuccess(OAuthResultModel oAuthResultModel);

    void onOAuthResultError(Type type, String message);

    void onGetOAuthProviders(OAuthProvider[] oAuthProviders);

}
