/*
 * Keeps process-wide state in static fields: the cert and pk strings and the last device info
 * response, each read and replaced through static getters and setters. The constructor also writes
 * the email and password into static fields rather than into the new instance.
 */
package crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.useruinfo;

import com.melreza.sdk.device.response.IoTDeviceInfoResponse;

public class UserInfo {
    private static String cert = "";
    private static String pk = "";
    private static IoTDeviceInfoResponse deviceInfoResponse = null;

    public static String getCert() {
        return cert;
    }

    public static String getPk() {
        return pk;
    }

    public static IoTDeviceInfoResponse getDeviceInfoResponse() {
        return deviceInfoResponse;
    }

    /**
     * The response stays null until this is called, so callers of getDeviceInfoResponse must
     * handle null.
     */
    public static void setDeviceInfoResponse(IoTDeviceInfoResponse mDeviceInfoResponse) {
        deviceInfoResponse = mDeviceInfoResponse;
    }

    public static void setCert(String mCert) {
        cert = mCert;
    }

    public static void setPk(String mPk) {
        pk = mPk;
    }

    private static String userID;
    private static String userEmail;
    private boolean isUserConfirmed = false;
    private static String userPwd;

    /**
     * Both values go into static fields, so building another instance replaces the email and
     * password seen through every instance.
     */
    public UserInfo(String userEmail, String userPwd) {
        UserInfo.userEmail = userEmail;
        UserInfo.userPwd = userPwd;
    }

}
