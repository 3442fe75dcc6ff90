/*
 * Refreshes the stored OAuth access token in the background and saves the new one. doInBackground
 * reads the current access and refresh tokens from ServicePreference and sends them with the
 * client id given to execute, then returns the service's answer. On code 200, onPostExecute writes
 * the new token type, access token and expiry back to the preferences, and then tells the optional
 * callback.
 */
package com.melreza.webservice.sdk.task;

import android.content.Context;
import android.os.AsyncTask;

import com.melreza.sdk.auth.MelreZaAuthApiUtils;
import com.melreza.sdk.auth.request.RefreshTokenRequest;
import com.melreza.sdk.auth.response.RefreshTokenResponse;
import com.melreza.webservice.sdk.model.ServicePreference;
import com.melreza.webservice.sdk.model.auth.v3.OAuthResultModel;

public class OAuthRefreshTokenTask extends AsyncTask<String, Integer, Object>{


    private final Context context;
    private String aoasUrl;
    private String apiKey;
    private OAuthServiceCallback oAuthServiceCallback;

    public OAuthRefreshTokenTask(Context context, String apiKey, String aoasUrl) {
        this.context = context;
        this.aoasUrl = aoasUrl;
        this.apiKey = apiKey;

    }


    @Override
    protected Object doInBackground(String... cliendId) {
        // The first execute argument is the app client id; with no argument this throws an index
        // error.
        String clientid = cliendId[0];

        OAuthResultModel oAuthResultModel = ServicePreference.getAuthV3UserDataModel(context);

        RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest();
        refreshTokenRequest.setAccessToken(oAuthResultModel.getAccessToken());
        refreshTokenRequest.setRefreshToken(oAuthResultModel.getRefreshToken());
        refreshTokenRequest.setAppclientid(clientid);

        return MelreZaAuthApiUtils.getInstance(aoasUrl).refreshToken(apiKey, refreshTokenRequest);


    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        RefreshTokenResponse response = (RefreshTokenResponse) result;

        // The new token is saved whether or not a callback is set, so later reads of the user
        // model see it.
        if (response.getCode() == 200){
            ServicePreference.refreshUserToken(context, response.getTokenType(), response.getAccessToken(), response.getExpiresIn().toString());
        }

        if (oAuthServiceCallback != null) {
            if (response.getCode() == 200) {
                // The success callback gets the model read back from preferences after the save,
                // not the raw response.
                oAuthServiceCallback.onOAuthResultSuccess(ServicePreference.getAuthV3UserDataModel(context));
            } else {
                oAuthServiceCallback.onOAuthResultError(OAuthServiceCallback.Type.AUTHORIZE, response.getMessage());
            }
        }

    }

    public OAuthServiceCallback getoAuthServiceCallback() {
        return oAuthServiceCallback;
    }

    public void setoAuthServiceCallback(OAuthServiceCallback oAuthServiceCallback) {
        this.oAuthServiceCallback = oAuthServiceCallback;
    }


}
