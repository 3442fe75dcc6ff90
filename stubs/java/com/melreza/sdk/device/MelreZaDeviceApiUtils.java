package com.melreza.sdk.device;

import com.melreza.sdk.core.api.response.BasicResponse;
import com.melreza.sdk.device.response.AWSIoTCertResponse;
import com.melreza.sdk.device.response.IoTDeviceInfoResponse;
import com.melreza.sdk.device.response.UserIoTDevice;
import com.melreza.sdk.device.response.UserIoTDeviceListResponse;
import com.melreza.sdk.standin.StandInCloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * STAND-IN for the vendor's client SDK (not served): the device registry, IoT certificate and shadow
 * (REST) calls, answered from the in-process cloud stand-in {@link StandInCloud}. The certificate it
 * hands out is the PEM pair iot-client-cert.pem / iot-client-key.pem in the folder named by the
 * system property standin.iot.dir (default stubs/host), which the IoT broker stand-in trusts.
 */
public class MelreZaDeviceApiUtils {

    public static final int OK = 200;
    public static final int UNAUTHORIZED = 401;
    public static final int DEVICE_NOT_FOUND = 400005;
    public static final int SHADOW_NOT_FOUND = 400006;

    private static final MelreZaDeviceApiUtils instance = new MelreZaDeviceApiUtils();

    public static MelreZaDeviceApiUtils getInstance() {
        return instance;
    }

    public AWSIoTCertResponse getIotCert(String accessToken) {
        AWSIoTCertResponse response = new AWSIoTCertResponse();
        if (StandInCloud.get().userOfToken(accessToken) == null) {
            return fill(response, UNAUTHORIZED, "oauth.token.invalid");
        }
        try {
            File dir = new File(System.getProperty("standin.iot.dir", "stubs/host"));
            response.setCertificatePem(read(new File(dir, "iot-client-cert.pem")));
            response.setPrivateKey(read(new File(dir, "iot-client-key.pem")));
            return fill(response, OK, "OK");
        } catch (IOException e) {
            return fill(response, 500, e.toString());
        }
    }

    public UserIoTDeviceListResponse userIoTDeviceList(String accessToken) {
        UserIoTDeviceListResponse response = new UserIoTDeviceListResponse();
        StandInCloud.Account account = StandInCloud.get().userOfToken(accessToken);
        if (account == null) {
            return fill(response, UNAUTHORIZED, "oauth.token.invalid");
        }
        for (StandInCloud.Device d : StandInCloud.get().devicesOf(account.userId)) {
            response.getDevices().add(new UserIoTDevice(d.deviceId, d.model, d.uniqueId, d.displayName));
        }
        return fill(response, OK, "OK");
    }

    public IoTDeviceInfoResponse lookupIoTDevice(String accessToken, String model, String uniqueId) {
        IoTDeviceInfoResponse response = new IoTDeviceInfoResponse();
        if (StandInCloud.get().userOfToken(accessToken) == null) {
            return fill(response, UNAUTHORIZED, "oauth.token.invalid");
        }
        StandInCloud.Device d = StandInCloud.get().device(model, uniqueId);
        if (d == null) {
            return fill(response, DEVICE_NOT_FOUND, "device.lookup.notfound");
        }
        response.setDeviceid(d.deviceId);
        response.setGri(d.model + ":" + d.uniqueId);
        response.setIotThingname(d.deviceId);
        response.setShadowTopic("$aws/things/" + d.deviceId + "/shadow/update");
        response.setReportTopic("$aws/things/" + d.deviceId + "/shadow/update/accepted");
        response.setRestEndpoint("https://" + StandInCloud.IOT_ENDPOINT);
        return fill(response, OK, "OK");
    }

    public BasicResponse removeIoTDevice(String accessToken, String deviceId) {
        StandInCloud.Account account = StandInCloud.get().userOfToken(accessToken);
        if (account == null) {
            return new BasicResponse(UNAUTHORIZED, "oauth.token.invalid");
        }
        synchronized (StandInCloud.get()) {
            StandInCloud.Device d = StandInCloud.get().devices.get(deviceId);
            if (d == null || !account.userId.equals(d.ownerUserId)) {
                return new BasicResponse(DEVICE_NOT_FOUND, "device.lookup.notfound");
            }
            StandInCloud.get().devices.remove(deviceId);
        }
        return new BasicResponse(OK, "OK");
    }

    /** The shadow document {"state":{"reported":{..}}} of a device, or {"code":..,"message":..}. */
    public String getThingShadow(String deviceId) {
        try {
            synchronized (StandInCloud.get()) {
                StandInCloud.Device d = deviceId == null ? null : StandInCloud.get().devices.get(deviceId);
                if (d == null) {
                    return new JSONObject().put("code", SHADOW_NOT_FOUND).put("message", "shadow.notfound").toString();
                }
                return new JSONObject().put("state", new JSONObject().put("reported", d.reported)).toString();
            }
        } catch (JSONException e) {
            return "{\"code\":500,\"message\":\"" + e.getMessage() + "\"}";
        }
    }

    private static <T extends BasicResponse> T fill(T response, int code, String message) {
        response.setCode(code);
        response.setMessage(message);
        return response;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
