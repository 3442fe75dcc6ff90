/*
 * Serializable holder for three device strings (an app id, a unique id and a model), each read and
 * written through a plain getter and setter with no checks, so any field may stay null.
 */
package com.melreza.webservice.sdk.model.auth.v3;

import java.io.Serializable;

public class DeviceProvidersQueryOptions implements Serializable {

    /**
     * Protected, so subclasses can read and write these fields directly.
     */
    protected String deviceAuthAppId;
    protected String deviceAuthUniqueId;
    protected String deviceModel;

    public String getDeviceAuthAppId() {
        return deviceAuthAppId;
    }

    public void setDeviceAuthAppId(String deviceAuthAppId) {
        this.deviceAuthAppId = deviceAuthAppId;
    }

    public String getDeviceAuthUniqueId() {
        return deviceAuthUniqueId;
    }

    public void setDeviceAuthUniqueId(String deviceAuthUniqueId) {
        this.deviceAuthUniqueId = deviceAuthUniqueId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }
}
