package com.melreza.sdk.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN, not the vendor's code: a plain in-process stand-in of the vendor cloud, which cannot be
 * had here. It holds the accounts (keyed by email), the tokens, the device registry and one shadow
 * document (reported state) per device. The stand-in SDK classes under com.melreza.sdk answer from it.
 * Mail it would send is printed on standard output as "MAIL to <email>: <code>".
 * Optional seed: a JSON file named by the system property standin.cloud:
 * {"accounts":[{"email","password","userid"?,"confirmed"?}],
 *  "devices":[{"owner":email,"deviceid"?,"uniqueid","devicemodel","displayname","reported":{...}}]}
 */
public final class StandInCloud {

    /** The AWS-style IoT endpoint the device lookup answers; the hosts file maps it to this machine. */
    public static final String IOT_ENDPOINT = "standin-ats.iot.us-east-1.amazonaws.com";

    public static final class Account {
        public String email;
        public String password;
        public String userId;
        public boolean confirmed;
        public String confirmCode;
        public String resetCode;
    }

    public static final class Device {
        public String deviceId;
        public String uniqueId;
        public String model;
        public String displayName;
        public String ownerUserId;
        public JSONObject reported = new JSONObject();
    }

    private static StandInCloud instance;

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** access token to user id */
    public final Map<String, String> accessTokens = new LinkedHashMap<>();
    /** refresh token to user id */
    public final Map<String, String> refreshTokens = new LinkedHashMap<>();
    /** auth code (from sign-in) to user id */
    public final Map<String, String> authCodes = new LinkedHashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();

    public static synchronized StandInCloud get() {
        if (instance == null) {
            instance = new StandInCloud();
            instance.seed(System.getProperty("standin.cloud"));
        }
        return instance;
    }

    /** Forgets everything and reads the seed again (each test starts from its seed). */
    public static synchronized void reset() {
        instance = null;
    }

    private void seed(String path) {
        if (path == null || path.isEmpty()) return;
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            JSONArray list = seed.optJSONArray("accounts");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject a = list.getJSONObject(i);
                Account account = addAccount(a.getString("email"), a.getString("password"));
                account.userId = a.optString("userid", account.userId);
                account.confirmed = a.optBoolean("confirmed", true);
            }
            list = seed.optJSONArray("devices");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject d = list.getJSONObject(i);
                Account owner = accounts.get(d.getString("owner"));
                Device device = addDevice(d.optString("deviceid", newId("device")), d.getString("devicemodel"),
                        d.getString("uniqueid"), d.optString("displayname", d.getString("uniqueid")),
                        owner == null ? null : owner.userId);
                JSONObject reported = d.optJSONObject("reported");
                if (reported != null) device.reported = reported;
            }
        } catch (Exception e) {
            throw new IllegalStateException("standin.cloud seed " + path + ": " + e, e);
        }
    }

    public synchronized Account addAccount(String email, String password) {
        Account account = new Account();
        account.email = email;
        account.password = password;
        account.userId = newId("user");
        accounts.put(email, account);
        return account;
    }

    public synchronized Account accountByUserId(String userId) {
        for (Account a : accounts.values()) {
            if (a.userId.equals(userId)) return a;
        }
        return null;
    }

    /** The account an access token was issued to, or null. */
    public synchronized Account userOfToken(String accessToken) {
        String userId = accessTokens.get(accessToken);
        return userId == null ? null : accountByUserId(userId);
    }

    public synchronized Device addDevice(String deviceId, String model, String uniqueId, String displayName,
                                         String ownerUserId) {
        Device device = new Device();
        device.deviceId = deviceId;
        device.model = model;
        device.uniqueId = uniqueId;
        device.displayName = displayName;
        device.ownerUserId = ownerUserId;
        devices.put(device.deviceId, device);
        return device;
    }

    public synchronized Device device(String model, String uniqueId) {
        for (Device d : devices.values()) {
            if (d.model.equals(model) && d.uniqueId.equals(uniqueId)) return d;
        }
        return null;
    }

    public synchronized List<Device> devicesOf(String userId) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values()) {
            if (userId != null && userId.equals(d.ownerUserId)) list.add(d);
        }
        return list;
    }

    public synchronized void mail(String email, String code) {
        System.out.println("MAIL to " + email + ": " + code);
    }

    public static String newId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /** A six-digit code such as the mailed confirmation and reset codes. */
    public static String newCode() {
        return String.valueOf(100000 + (int) (Math.random() * 900000));
    }
}
