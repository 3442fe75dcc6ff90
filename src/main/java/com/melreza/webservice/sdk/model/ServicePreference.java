/*
 * Stores the signed-in user's OAuth tokens and sign-in answer in one private SharedPreferences
 * file, and reads back temporary AWS credentials kept under three further keys.
 * updateAuthV3UserData writes the full set after sign-in. refreshUserToken overwrites only the
 * token type, access token and expiry, so the refresh token and the stored sign-in answer survive
 * a refresh. getAuthV3UserDataModel rebuilds an OAuthResultModel from whatever is stored. The
 * credential keys are only read here: isCredentialsParamsExist reports whether all three are
 * present, and getCognitoDataFromPreference puts null in for any that are missing.
 */
package com.melreza.webservice.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.melreza.sdk.auth.response.UserSignInResponse;
import com.melreza.webservice.sdk.model.auth.CognitoDataModel;
import com.melreza.webservice.sdk.model.auth.v3.OAuthResultModel;

/**
 * The SDK's store of the signed-in user's tokens.
 */
public class ServicePreference {

    private static final String PREFERENCE_NAME = "com.melreza.webservice.sdk.preference";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRE = "expire";
    private static final String KEY_TOKEN_TYPE = "token_type";
    private static final String KEY_SIGN_IN_RESPONSE = "sign_in_response";
    private static final String KEY_ACCESS_KEY = "cognito_access_key";
    private static final String KEY_SECRET_KEY = "cognito_secret_key";
    private static final String KEY_SESSION_TOKEN = "cognito_session_token";

    /**
     * Every method opens the same file by name in MODE_PRIVATE, so writes from one call are seen
     * by the others.
     */
    private static SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply updates the in-memory preferences at once and writes the file later. The sign-in
     * answer is stored as its Gson JSON text and parsed back by getAuthV3UserDataModel.
     */
    public static void updateAuthV3UserData(Context context, OAuthResultModel model) {
        getPreference(context).edit()
                .putString(KEY_ACCESS_TOKEN, model.getAccessToken())
                .putString(KEY_REFRESH_TOKEN, model.getRefreshToken())
                .putString(KEY_EXPIRE, model.getExpire())
                .putString(KEY_TOKEN_TYPE, model.getTokenType())
                .putString(KEY_SIGN_IN_RESPONSE, new Gson().toJson(model.getUserSignInResponse()))
                .apply();
    }

    /**
     * Never returns null: before any sign-in, every field of the returned model is null, and Gson
     * turns the missing JSON text into a null sign-in answer.
     */
    public static OAuthResultModel getAuthV3UserDataModel(Context context) {
        SharedPreferences preference = getPreference(context);
        OAuthResultModel model = new OAuthResultModel();
        model.setAccessToken(preference.getString(KEY_ACCESS_TOKEN, null));
        model.setRefreshToken(preference.getString(KEY_REFRESH_TOKEN, null));
        model.setExpire(preference.getString(KEY_EXPIRE, null));
        model.setTokenType(preference.getString(KEY_TOKEN_TYPE, null));
        model.setUserSignInResponse(new Gson().fromJson(preference.getString(KEY_SIGN_IN_RESPONSE, null),
                UserSignInResponse.class));
        return model;
    }

    /**
     * expiresIn is stored as given, under the same key that updateAuthV3UserData uses for expire.
     */
    public static void refreshUserToken(Context context, String tokenType, String accessToken, String expiresIn) {
        getPreference(context).edit()
                .putString(KEY_TOKEN_TYPE, tokenType)
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_EXPIRE, expiresIn)
                .apply();
    }

    /**
     * True only when all three credential keys exist; two out of three gives false.
     */
    public static boolean isCredentialsParamsExist(Context context) {
        SharedPreferences preference = getPreference(context);
        return preference.contains(KEY_ACCESS_KEY) && preference.contains(KEY_SECRET_KEY)
                && preference.contains(KEY_SESSION_TOKEN);
    }

    public static CognitoDataModel getCognitoDataFromPreference(Context context) {
        SharedPreferences preference = getPreference(context);
        return new CognitoDataModel(preference.getString(KEY_ACCESS_KEY, null),
                preference.getString(KEY_SECRET_KEY, null), preference.getString(KEY_SESSION_TOKEN, null));
    }
}
