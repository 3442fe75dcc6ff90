/*
 * Forwards each device registry call to MelreZaDeviceApiUtils, together with the access token. All
 * four public methods re-read the token from ServicePreference on every call, so a token saved by
 * refreshUserToken is used without recreating the instance.
 */
package com.melreza.webservice.sdk.service.device;

import android.content.Context;

import com.melreza.sdk.core.api.response.BasicResponse;
import com.melreza.sdk.device.MelreZaDeviceApiUtils;
import com.melreza.sdk.device.response.AWSIoTCertResponse;
import com.melreza.sdk.device.response.IoTDeviceInfoResponse;
import com.melreza.sdk.device.response.UserIoTDeviceListResponse;
import com.melreza.webservice.sdk.model.ServicePreference;

/**
 * Device registry calls for the signed-in user (the access token stored by ServicePreference).
 * Every call is synchronous, so it must run off the main thread, and never returns null.
 */
public class AskeyIoTDeviceService {

    /**
     * Replaced whenever getInstance receives a context whose application context differs from the
     * one held.
     */
    private static AskeyIoTDeviceService instance;

    private final Context context;

    /**
     * Synchronized so that two first calls on different threads cannot both create an instance.
     * Only the application context is kept, so no activity is retained by the singleton.
     */
    public static synchronized AskeyIoTDeviceService getInstance(Context context) {
        // One instance per application context.
        if (instance == null || !instance.context.equals(context.getApplicationContext())) {
            instance = new AskeyIoTDeviceService(context.getApplicationContext());
        }
        return instance;
    }

    AskeyIoTDeviceService(Context context) {
        this.context = context;
    }

    /**
     * Null when nobody has signed in; it is passed on unchanged.
     */
    private String accessToken() {
        return ServicePreference.getAuthV3UserDataModel(context).getAccessToken();
    }

    public AWSIoTCertResponse getIotCert() {
        return MelreZaDeviceApiUtils.getInstance().getIotCert(accessToken());
    }

    public UserIoTDeviceListResponse userIoTDeviceList() {
        return MelreZaDeviceApiUtils.getInstance().userIoTDeviceList(accessToken());
    }

    public IoTDeviceInfoResponse lookupIoTDevice(String module, String uniqueId) {
        return MelreZaDeviceApiUtils.getInstance().lookupIoTDevice(accessToken(), module, uniqueId);
    }

    /**
     * Only the device id of the given response is sent.
     */
    public BasicResponse removeIoTDevice(IoTDeviceInfoResponse deviceInfoResponse) {
        return MelreZaDeviceApiUtils.getInstance().removeIoTDevice(accessToken(), deviceInfoResponse.getDeviceid());
    }
}
