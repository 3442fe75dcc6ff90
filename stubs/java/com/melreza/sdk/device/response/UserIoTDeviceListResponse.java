package com.melreza.sdk.device.response;

import com.melreza.sdk.core.api.response.BasicResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the vendor's client SDK (not served): the devices registered to the signed-in user.
 */
public class UserIoTDeviceListResponse extends BasicResponse {

    private final List<UserIoTDevice> devices = new ArrayList<>();

    public List<UserIoTDevice> getDevices() {
        return devices;
    }
}
