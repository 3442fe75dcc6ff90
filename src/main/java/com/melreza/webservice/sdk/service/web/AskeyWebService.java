package com.melreza.webservice.sdk.service.web;

import android.content.Context;

import com.melreza.webservice.sdk.model.auth.v3.DeviceProvidersQueryOptions;
import com.melreza.webservice.sdk.task.DeviceOAuthApiCallback;
import com.melreza.webservice.sdk.task.DeviceOAuthApiTask;

/**
 * Web service of the OAuth endpoint: binds a device to the signed-in user.
 */
public class AskeyWebService extends BasicAskeyWebService {

    private static AskeyWebService instance;

    public static AskeyWebService getInstance(Context context) {
        // A context other than the one held replaces the instance.
        if (instance == null || !instance.context.equals(context)) {
            instance = new AskeyWebService(context);
        }
        return instance;
    }

    AskeyWebService(Context context) {
        super(context);
    }

    /**
     * Binds the device named by the options to the signed-in user; the result reaches the callback
     * on the UI thread.
     */
    public void activeDeviceV3(DeviceProvidersQueryOptions options, String appClientId, DeviceOAuthApiCallback callback) {
        // Uses the appClientId argument, not the clientId read from resources, and the URL set by
        // settingInitApiUrl. Each call gets a new task.
        DeviceOAuthApiTask task = new DeviceOAuthApiTask(context, apiKey, appClientId, useApiUrl);
        task.setDeviceOAuthApiCallback(callback);
        task.execute(options);
    }
}
