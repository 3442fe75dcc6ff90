package com.melreza.sdk.device.response;

/**
 * STAND-IN for the vendor's client SDK (not served): one device of the user's device list.
 */
public class UserIoTDevice {

    private String devicemodel;
    private String uniqueid;
    private String deviceid;
    private String displayname;

    public UserIoTDevice(String deviceid, String devicemodel, String uniqueid, String displayname) {
        this.deviceid = deviceid;
        this.devicemodel = devicemodel;
        this.uniqueid = uniqueid;
        this.displayname = displayname;
    }

    public String getDevicemodel() {
        return devicemodel;
    }

    public String getUniqueid() {
        return uniqueid;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public String getDisplayname() {
        return displayname;
    }

    @Override
    public String toString() {
        return displayname + "/" + devicemodel + "/" + uniqueid;
    }
}
