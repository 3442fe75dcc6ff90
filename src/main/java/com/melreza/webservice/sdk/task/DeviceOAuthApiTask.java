/*
 * Binds a device to the signed-in user off the main thread, using two calls to the auth service at
 * aoasUrl. doInBackground first requests a device OAuth code from the first query option. Only
 * when that answer's code is 200 does it confirm the binding with the access token kept in
 * ServicePreference. The last response reached goes to onPostExecute on the main thread, which
 * reports it to the callback set through setDeviceOAuthApiCallback.
 */
package com.melreza.webservice.sdk.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melreza.sdk.auth.MelreZaAuthApiUtils;
import com.melreza.sdk.auth.response.DeviceOAuthCodeResponse;
import com.melreza.sdk.core.api.response.BasicResponse;
import com.melreza.webservice.sdk.model.ServicePreference;
import com.melreza.webservice.sdk.model.auth.v3.DeviceProvidersQueryOptions;

public class DeviceOAuthApiTask extends AsyncTask<DeviceProvidersQueryOptions, Integer, BasicResponse>{

    private final Context context;
    private String aoasUrl;
    private String apiKey;
    private String appClientId;
    private DeviceOAuthApiCallback deviceOAuthApiCallback;

    public DeviceOAuthApiTask(Context context, String apiKey, String appClientId, String aoasUrl) {
        this.context = context;
        this.aoasUrl = aoasUrl;
        this.apiKey = apiKey;
        this.appClientId = appClientId;

    }

    @Override
    protected BasicResponse doInBackground(DeviceProvidersQueryOptions... deviceProvidersQueryOptions) {

        Log.e("melreza_sdk", "start get code.");

        // Only element 0 of the varargs is read, so an execute call with no options fails here
        // with an index error.
        DeviceOAuthCodeResponse deviceOAuthCodeResponse = MelreZaAuthApiUtils.getInstance(aoasUrl).getDeviceOAuthCodeUri(apiKey,
                deviceProvidersQueryOptions[0].getDeviceAuthAppId(),deviceProvidersQueryOptions[0].getDeviceAuthUniqueId(), deviceProvidersQueryOptions[0].getDeviceModel());

        BasicResponse basicResponse = deviceOAuthCodeResponse;

        Log.e("melreza_sdk", "end get code: " + deviceOAuthCodeResponse.getRestConfirmUri());
        Log.e("melreza_sdk", "code: " + deviceOAuthCodeResponse.getCode());
        Log.e("melreza_sdk", "message: " + deviceOAuthCodeResponse.getMessage());

        // On 200 the code response is replaced by the confirm response. On any other code the code
        // response itself is returned, so its own code decides the outcome in onPostExecute.
        if (deviceOAuthCodeResponse.getCode() == 200){

            Log.e("melreza_sdk", "start confirm.");
            Log.e("melreza_sdk", "confirm token.");

            basicResponse = MelreZaAuthApiUtils.getInstance(aoasUrl).confirmDeviceAuth(deviceOAuthCodeResponse.getRestConfirmUri(), apiKey,
                    ServicePreference.getAuthV3UserDataModel(context).getAccessToken(), appClientId);
            Log.e("melreza_sdk", "end confirm.");

        }

        return basicResponse;
    }

    @Override
    protected void onPostExecute(BasicResponse response){
        super.onPostExecute(response);

        if (deviceOAuthApiCallback != null) {
            // Only code 0 counts as success. Every other code, 200 included, goes to
            // bindingDeviceError with the message and the additional message.
            if (response.getCode() == 0){
                deviceOAuthApiCallback.bindingDeviceSuccess(response.getCode());
            } else {
                deviceOAuthApiCallback.bindingDeviceError(response.getCode(), response.getMessage(), response.getAddtionMessage());
            }
        }

    }

    public DeviceOAuthApiCallback getDeviceOAuthApiCallback() {
        return deviceOAuthApiCallback;
    }

    public void setDeviceOAuthApiCallback(DeviceOAuthApiCallback deviceOAuthApiCallback) {
        this.deviceOAuthApiCallback = deviceOAuthApiCallback;
    }
}
