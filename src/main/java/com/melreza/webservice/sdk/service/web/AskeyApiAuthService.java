package com.melreza.webservice.sdk.service.web;

import android.content.Context;
import android.support.annotation.NonNull;

import com.melreza.sdk.auth.MelreZaAuthApiUtils;
import com.melreza.sdk.auth.request.UserChangePasswordRequest;
import com.melreza.sdk.auth.request.UserConfirmCodeRequest;
import com.melreza.sdk.auth.request.UserForgotPasswordRequest;
import com.melreza.sdk.auth.request.UserResentCodeRequest;
import com.melreza.sdk.auth.request.UserResetPasswordRequest;
import com.melreza.sdk.auth.request.UserSignUpRequest;
import com.melreza.sdk.auth.response.BasicUserOAuthResponse;
import com.melreza.sdk.auth.response.UserSignUpResponse;
import com.melreza.webservice.sdk.api.builder.auth.UserSignInBuilder;
import com.melreza.webservice.sdk.api.builder.auth.UserSignUpBuilder;
import com.melreza.webservice.sdk.task.OAuthServiceCallback;
import com.melreza.webservice.sdk.task.OAuthUserApiSignInTask;

/**
 * Auth service that sends user account requests to the AUIS endpoint, signing them with the
 * inherited apiKey.
 */
public class AskeyApiAuthService extends AskeyWebService {

    private static AskeyApiAuthService instance;

    /**
     * Keeps one shared instance, but replaces it whenever a Context that is not equal to the
     * stored one is passed, so callers that alternate contexts get a new service each time. The
     * check and the assignment are not synchronized.
     */
    public static AskeyApiAuthService getInstance(Context context) {
        if (AskeyApiAuthService.instance == null) {
            AskeyApiAuthService.instance = new AskeyApiAuthService(context);
        } else {
            // instance.context is non-null here only if the superclass stores the constructor
            // argument; a null stored context would throw.
            if (!instance.context.equals(context)) {
                AskeyApiAuthService.instance = new AskeyApiAuthService(context);
            }
        }
        return AskeyApiAuthService.instance;
    }

    AskeyApiAuthService(Context context){
        super(context);
        // Registers the AUIS base URL under this key; getAuisUrl reads it back with the same key,
        // so the two strings must stay equal.
        this.settingExternalApiUrl("com.melreza.webservice.sdk.auis",
                "https://auis.vendorapi.example/v1/");
    }

    /**
     * User sign up request.
     * @param userSignUpBuilder {@link UserSignUpBuilder} UserSignUpBuilder.
     * @return {@link UserSignUpResponse} UserSignUpResponse
     */
    public UserSignUpResponse userSignUp(UserSignUpBuilder userSignUpBuilder){
        UserSignUpRequest request = userSignUpBuilder.buildUserSignUpRequest();
        // The request from the builder does not carry the client id, so it is filled in here
        // before sending.
        request.setClientid(clientId);
        // Runs synchronously on the calling thread, so it should not be called from the Android
        // main thread.
        return MelreZaAuthApiUtils.getInstance(getAuisUrl()).userSignUp(apiKey, request);
    }

    /**
     * OAuth Webservice sign in implementation.
     * @param signInBuilder {@link UserSignInBuilder} OAuth Webservice SignInInfo builder.
     * @param callback {@link OAuthServiceCallback} Sign in callback interface.
     */
    public void userSignIn(UserSignInBuilder signInBuilder, OAuthServiceCallback callback){
        // Unlike the other calls, sign-in runs as a task and reports through the callback instead
        // of returning a response.
        OAuthUserApiSignInTask task = new OAuthUserApiSignInTask(context, apiKey, clientId, getAuisUrl(), useApiUrl);
        task.setoAuthServiceCallback(callback);
        // An AsyncTask-style execute may run only once per task, which is why a new task is
        // created on each call.
        task.execute(signInBuilder);
    }

    /**
     * Confirms a signed up user with a confirmation code.
     * @param email Sign up user's email.
     * @param confirmCode The confirmation code.
     */
    public BasicUserOAuthResponse triggerUserConfirm(@NonNull String email, @NonNull String confirmCode){
        UserConfirmCodeRequest request = new UserConfirmCodeRequest();
        request.setEmail(email);
        request.setConfirmcode(confirmCode);
        // Like the other account calls, this blocks until the response arrives and returns
        // whatever the API utility gives back.
        return MelreZaAuthApiUtils.getInstance(getAuisUrl()).userConfirmCode(apiKey, request);
    }

    /**
     * Resend confirmation code to user's email
     * @param email The user's email.
     */
    public BasicUserOAuthResponse resentConfirmCode(@NonNull String email){
        UserResentCodeRequest request = new UserResentCodeRequest();
        request.setEmail(email);
        return MelreZaAuthApiUtils.getInstance(getAuisUrl()).userResentCode(apiKey, request);
    }

    /**
     * Changes the user's password.
     * @param userid Current signed in user's userid.
     * @param oldPwd User's old password.
     * @param newPwd User's new password.
     */
    public BasicUserOAuthResponse changeUserPassword(@NonNull String userid, @NonNull String oldPwd, @NonNull String newPwd){
        UserChangePasswordRequest request = new UserChangePasswordRequest();
        request.setUserid(userid);
        request.setOldpasscode(oldPwd);
        request.setNewpasscode(newPwd);
        return MelreZaAuthApiUtils.getInstance(getAuisUrl()).userChangePassword(apiKey, request);
    }

    /**
     * Sends a forgot password request for the user.
     * @param email The signed up user's email.
     */
    public BasicUserOAuthResponse forgotUserPassword(@NonNull String email){
        UserForgotPasswordRequest request = new UserForgotPasswordRequest();
        request.setEmail(email);
        return MelreZaAuthApiUtils.getInstance(getAuisUrl()).userForgotPassword(apiKey, request);
    }

    /**
     * Reset the signed up user's password.
     * @param resetCode The reset code.
     * @param newPwd New password.
     */
    public BasicUserOAuthResponse resetUserPassword(@NonNull String resetCode, @NonNull String newPwd){
        UserResetPasswordRequest request = new UserResetPasswordRequest();
        request.setResetcode(resetCode);
        request.setNewpasscode(newPwd);
        return MelreZaAuthApiUtils.getInstance(getAuisUrl()).userResetPassword(apiKey, request);
    }

    /**
     * The value depends on the registration in the constructor; without it the lookup has nothing
     * to return.
     */
    private String getAuisUrl(){
        return getExternalApiUrl("com.melreza.webservice.sdk.auis");
    }
}
