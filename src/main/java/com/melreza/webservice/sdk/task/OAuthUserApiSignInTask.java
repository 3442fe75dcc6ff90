/*
 * Signs a user in and exchanges the result for OAuth tokens in the background, using two services:
 * the sign-in call goes to auisUrl and the token exchange goes to aoasUrl. doInBackground returns
 * either an OAuthResultModel holding the tokens and the sign-in response, or a String error
 * message. onPostExecute tells the two apart by type. On success the model is saved to
 * ServicePreference and passed to the callback, and any failure is reported as an AUTHORIZE error.
 */
package com.melreza.webservice.sdk.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melreza.sdk.auth.MelreZaAuthApiUtils;
import com.melreza.sdk.auth.request.GetOAuthTokenRequest;
import com.melreza.sdk.auth.request.UserSignInRequest;
import com.melreza.sdk.auth.response.GetOAuthTokenResponse;
import com.melreza.sdk.auth.response.UserSignInResponse;
import com.melreza.sdk.core.api.response.BasicResponse;
import com.melreza.webservice.sdk.api.builder.auth.UserSignInBuilder;
import com.melreza.webservice.sdk.model.ServicePreference;
import com.melreza.webservice.sdk.model.auth.v3.OAuthResultModel;

public class OAuthUserApiSignInTask extends AsyncTask<UserSignInBuilder, Integer, Object>{

    private final Context context;
    private String auisUrl;
    private String aoasUrl;
    private String apiKey;
    private OAuthServiceCallback oAuthServiceCallback;
    private String clientId;

    public OAuthUserApiSignInTask(Context context, String apiKey, String clientId, String auisUrl, String aoasUrl) {
        this.context = context;
        this.auisUrl = auisUrl;
        this.aoasUrl = aoasUrl;
        this.apiKey = apiKey;
        this.clientId = clientId;
    }

    @Override
    protected Object doInBackground(UserSignInBuilder... params) {

        UserSignInRequest userSignInRequest = params[0].buildUserSignInRequest();
        // The client id is set after the request is built, so the constructor's value replaces any
        // client id the builder's request held.
        userSignInRequest.setClientid(clientId);

        UserSignInResponse userSignInResponse = MelreZaAuthApiUtils.getInstance(auisUrl).userSignIn(apiKey, userSignInRequest);

        Object responseResult;

        if (userSignInResponse.getCode() == 200) {//success

            // The exchange step runs only after a 200 sign-in and sends the auth code and state
            // returned by it.
            GetOAuthTokenRequest getOAuthTokenRequest = new GetOAuthTokenRequest();
            getOAuthTokenRequest.setCode(userSignInResponse.getAuthcode());
            getOAuthTokenRequest.setState(userSignInResponse.getState());

            GetOAuthTokenResponse getOAuthTokenResponse = MelreZaAuthApiUtils.getInstance(aoasUrl).getOAuthToken(apiKey, getOAuthTokenRequest);

            if (getOAuthTokenResponse.getCode()==200) {

                OAuthResultModel oAuthResultModel = new OAuthResultModel();
                oAuthResultModel.setAccessToken(getOAuthTokenResponse.getAccessToken());
                oAuthResultModel.setRefreshToken(getOAuthTokenResponse.getRefreshToken());
                // The expiry is kept as text made from the service's expires-in value.
                oAuthResultModel.setExpire(getOAuthTokenResponse.getExpiresIn().toString());
                oAuthResultModel.setTokenType(getOAuthTokenResponse.getTokenType());
                oAuthResultModel.setUserSignInResponse(userSignInResponse);
                responseResult = oAuthResultModel;

            } else {
                // A failed exchange returns only a message string, and the successful sign-in
                // response is dropped.
                responseResult = getResponseErrMsg(getOAuthTokenResponse);
            }

        } else {//error

            Log.d("melreza_sdk","Error code: "+userSignInResponse.getCode());
            responseResult = getResponseErrMsg(userSignInResponse);

        }

        return responseResult;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        if (oAuthServiceCallback != null) {
            // Saving happens inside the callback check, so with no callback set the tokens are
            // neither stored nor reported.
            if (result instanceof OAuthResultModel) {
                ServicePreference.updateAuthV3UserData(context, (OAuthResultModel)result);
                oAuthServiceCallback.onOAuthResultSuccess((OAuthResultModel)result);
            } else {
                oAuthServiceCallback.onOAuthResultError(OAuthServiceCallback.Type.AUTHORIZE, (String)result);
            }
        }

    }


    /**
     * Picks the error text in this order: the message, then the additional message, then a fixed
     * fallback, and a null response also gets the fallback. For example, a response with a null
     * message and an additional message of "x" yields "x".
     */
    private String getResponseErrMsg(BasicResponse response){

        String errMsg;

        if (response != null) {
            if (response.getMessage() != null) {
                errMsg = response.getMessage();
            } else if (response.getAddtionMessage() != null)
                errMsg = response.getAddtionMessage();
            else
                errMsg = "Get api result null from server.";
        } else {
            errMsg = "Get api result null from server.";
        }

        return errMsg;
    }

    public OAuthServiceCallback getoAuthServiceCallback() {
        return oAuthServiceCallback;
    }

    public void setoAuthServiceCallback(OAuthServiceCallback oAuthServiceCallback) {
        this.oAuthServiceCallback = oAuthServiceCallback;
    }
}
