/*
 * Listener pair that DeviceOAuthApiTask calls once a device binding attempt finishes.
 */
package com.melreza.webservice.sdk.task;

public interface DeviceOAuthApiCallback {

    void bindingDeviceSuccess(int code);

    void bindingDeviceError(int code, String message, String addtionMessage);

}
