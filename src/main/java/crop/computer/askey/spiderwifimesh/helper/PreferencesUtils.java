/*
 * Static helpers over SharedPreferences: constants name the keys, typed save and get methods wrap
 * single values with fixed defaults, and mesh, client and blocked-client lists are stored as Gson
 * JSON strings. Apart from cleanUserSpfs, which opens USER_PREFS_FILE itself, every method works
 * on the SharedPreferences the caller passes in. saveNetworkReportedData copies one Network
 * snapshot into many keys through the single-value savers, then logs the saved SSID.
 */
package crop.computer.askey.spiderwifimesh.helper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import crop.computer.askey.spiderwifimesh.dashboard.model.BlkClient;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;
import crop.computer.askey.spiderwifimesh.dashboard.model.Mesh;
import crop.computer.askey.spiderwifimesh.dashboard.model.Network;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

public class PreferencesUtils {

    /**
     * Log tag taken from the class name.
     */
    private static String TAG = PreferencesUtils.class.getSimpleName();

    /**
     * Only cleanUserSpfs opens this file by name. The other methods touch it only when the caller
     * passes it in.
     */
    public static final String USER_PREFS_FILE = "com.file.user";
    public static final String AUTO_UPGRADE_FW = "auto_upgrade_fw";
    public static final String UNIQUE_ID = "uuid";
    public static final String GUEST_SSID = "guest_ssid";
    public static final String GUEST_KEY = "guest_key";
    public static final String GUEST_ENCRYPTION = "guest_encryption";
    public static final String GUEST_ENABLE = "guest_enable";
    public static final String FW_DATE = "fw_date";
    public static final String FIRMWARE_VERSION = "firmware_version";
    public static final String MODEL_NAME = "model_name";
    public static final String FW_UPGRADING = "fw_upgrading";
    public static final String NETWORK_SSID = "network_ssid";
    public static final String NETWORK_KEY = "network_key";
    public static final String NETWORK_ENCRYPTION = "network_encryption";
    public static final String MESH_GRP_NAME = "mesh_grpName";
    public static final String DEVICE_DISPLAY_NAME = "device_display_name";
    public static final String FIRST_LAUNCH = "first_launch";
    public static final String NEW_FW_VERSION = "new_fw_version";
    public static final String NEW_FW_AVAILABLE = "new_fw_available";
    public static final String MODULE = "module";
    public static final String WEB_GUI_PWD_CHARE_NO = "web_gui_pwd_chaNumber";
    public static final String WIFI_ENABLE_GUEST = "wifi_guest_enable";
    public static final String WIFI_ENCRYPTION_2G = "wifi_encryption_2G";
    public static final String MESH_CLIENT_NO = "mesh_client_number";
    public static final String MESH_BLK_CLIENT_NO = "mesh_blk_client_number";
    public static final String BLK_CLIENT_NO = "blk_client_number";
    public static final String MESH_NODE_NO = "mesh_node_number";
    public static final String DEVICE_ID = "device_id";
    public static final String SPEED_TEST_NODE = "speed_test_node";
    public static final String DOWNLOAD_SPEED = "download_speed";
    public static final String UPLOAD_SPEED = "upload_speed";
    public static final String SPEED_TEST_TIME = "speed_test_time";
    public static final String ONLINE = "online";
    public static final String CLIENT_LIST = "client_list";
    public static final String BLK_CLIENT_LIST = "blk_client_list";
    public static final String MESH_LIST = "mesh_list";
    public static final String CLIENT_LOCAL_NAME = "name";
    public static final String CLIENT_LOCAL_TYPE = "type";
    public static final String SYSTEM_REBOOTING = "system_rebooting";
    public static final String REMOVING_NETWORK = "removing_network";


    /**
     * Cleans up the information  in user  spf
     *
     * @param application application
     */
    public static void cleanUserSpfs(Application application) {
        // Both getSharedPreferences calls for the same name return the same instance within the
        // process. The two edits are applied in order, so the clear runs before the flag is
        // written. As a result, the file holds only FIRST_LAUNCH=false.
        SharedPreferences preferences = application.getSharedPreferences(USER_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
        SharedPreferences prefs = application.getSharedPreferences(USER_PREFS_FILE, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(PreferencesUtils.FIRST_LAUNCH, false).apply();
    }


    /**
     * Saves the reported data of network in user spf
     *
     * @param userPref            preference
     * @param networkReportedData network
     */
    public static void saveNetworkReportedData(SharedPreferences userPref, Network networkReportedData) {
        // Each save below opens its own editor and applies it separately, so the 19 values are
        // written one at a time. The network encryption is stored under both WIFI_ENCRYPTION_2G
        // and NETWORK_ENCRYPTION, and the guest-enable flag under both WIFI_ENABLE_GUEST and
        // GUEST_ENABLE.
        saveStringSpfs(userPref, PreferencesUtils.MESH_GRP_NAME, networkReportedData.getGrpName());
        saveStringSpfs(userPref, PreferencesUtils.WIFI_ENCRYPTION_2G, networkReportedData.getNetworkEncryption());
        saveStringSpfs(userPref, PreferencesUtils.FIRMWARE_VERSION, networkReportedData.getFw());
        saveStringSpfs(userPref, PreferencesUtils.MODEL_NAME, networkReportedData.getModelName());
        saveStringSpfs(userPref, PreferencesUtils.FW_DATE, networkReportedData.getCapFwDate());
        saveStringSpfs(userPref, PreferencesUtils.NEW_FW_VERSION, networkReportedData.getNewfwVersion());
        saveStringSpfs(userPref, PreferencesUtils.NETWORK_SSID, networkReportedData.getNetworkSSID());
        saveStringSpfs(userPref, PreferencesUtils.NETWORK_KEY, networkReportedData.getNetworkPWD());
        saveStringSpfs(userPref, PreferencesUtils.NETWORK_ENCRYPTION, networkReportedData.getNetworkEncryption());
        saveStringSpfs(userPref, PreferencesUtils.GUEST_SSID, networkReportedData.getGuestSSID());
        saveStringSpfs(userPref, PreferencesUtils.GUEST_KEY, networkReportedData.getGuestPwd());
        saveStringSpfs(userPref, PreferencesUtils.GUEST_ENCRYPTION, networkReportedData.getGuestEncryption());
        saveIntSpfs(userPref, PreferencesUtils.WEB_GUI_PWD_CHARE_NO, networkReportedData.getGUI_userPwdCharNo());
        saveBooleanSpfs(userPref, PreferencesUtils.WIFI_ENABLE_GUEST, networkReportedData.isGuestEnable());
        saveBooleanSpfs(userPref, PreferencesUtils.ONLINE, networkReportedData.isOnline());
        saveBooleanSpfs(userPref, PreferencesUtils.FW_UPGRADING, networkReportedData.isUpdatingFw());
        saveBooleanSpfs(userPref, PreferencesUtils.AUTO_UPGRADE_FW, networkReportedData.isAutoUpdate());
        saveBooleanSpfs(userPref, PreferencesUtils.GUEST_ENABLE, networkReportedData.isGuestEnable());
        saveBooleanSpfs(userPref, PreferencesUtils.REMOVING_NETWORK, networkReportedData.isRemovingNetwork());



        LOG.d(TAG, "network :" + networkReportedData.toString());
        printLog(userPref);
    }

    private static void printLog(SharedPreferences userPref) {

        // Only the SSID is read back from the preferences; the password column is always the fixed
        // "******". Locale.US keeps the formatting the same on every device locale.
        String data = String.format(Locale.US,
                "SSID: [%s] \t PWD: [%s]",
                getStringSpfs(userPref, PreferencesUtils.NETWORK_SSID),
                "******");


        LOG.e(TAG, data);
    }

    /**
     * Save the string into preferences
     *
     * @param settings preferences
     * @param key      key
     * @param value    value
     */
    public static void saveStringSpfs(SharedPreferences settings, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after this sees the new value.
        settings.edit().putString(key, value).apply();
    }

    /**
     * Save the boolean into preferences
     *
     * @param settings preferences
     * @param key      key
     * @param value    value
     */
    public static void saveBooleanSpfs(SharedPreferences settings, String key, boolean value) {
        settings.edit().putBoolean(key, value).apply();
    }


    /**
     * Save the int into preferences
     *
     * @param settings preferences
     * @param key      key
     * @param value    value
     */
    public static void saveIntSpfs(SharedPreferences settings, String key, int value) {
        settings.edit().putInt(key, value).apply();
    }

    /**
     * Returns the value
     *
     * @param settings preferences
     * @param key      key
     * @return value
     */
    public static String getStringSpfs(SharedPreferences settings, String key) {
        // A missing key gives an empty string. A key stored with another type makes getString
        // throw a ClassCastException.
        return settings.getString(key, "");
    }


    /**
     * Returns the value
     *
     * @param settings preferences
     * @param key      key
     * @return value
     */
    public static boolean getBooleanSpfs(SharedPreferences settings, String key) {
        // A missing key reads as false, so an absent flag cannot be told apart from one saved as
        // false.
        return settings.getBoolean(key, false);
    }

    /**
     * Returns the value
     *
     * @param settings preferences
     * @param key      key
     * @return value
     */
    public static int getIntSpfs(SharedPreferences settings, String key) {
        // A missing key reads as 0, the same as a stored zero.
        return settings.getInt(key, 0);
    }



    /**
     * Saves the list as JSON
     *
     * @param prefs     preferences
     * @param meshList  list
     * @param shareName key
     */
    public static void saveMeshListSpfs(SharedPreferences prefs, ArrayList<Mesh> meshList, String shareName) {
        Gson gson = new Gson();
        // A null list is written as the JSON text "null", and an empty list as "[]".
        String json = gson.toJson(meshList);
        prefs.edit().putString(shareName, json).apply();
    }


    /**
     * Returns the list
     *
     * @param prefs     preferences
     * @param shareName key
     */
    public static ArrayList<Mesh> getMeshListSpfs(SharedPreferences prefs, String shareName) {
        Gson gson = new Gson();
        String json = prefs.getString(shareName, "");
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Mesh
        // objects rather than generic maps.
        Type type = new TypeToken<ArrayList<Mesh>>() {
        }.getType();
        // When the key is missing, the empty string makes Gson return null, so callers must check
        // for null as well as for an empty list.
        return gson.fromJson(json, type);
    }


    /**
     * Saves the list as JSON
     *
     * @param prefs     preferences
     * @param clientList list
     * @param shareName key
     */
    public static void saveClientListSpfs(SharedPreferences prefs, ArrayList<Client> clientList, String shareName) {
        // Stored the same way as the mesh list; any key can be passed, so one file can hold
        // several client lists.
        Gson gson = new Gson();
        String json = gson.toJson(clientList);
        prefs.edit().putString(shareName, json).apply();
    }


    /**
     * Returns the list
     *
     * @param prefs     preferences
     * @param shareName key
     */
    public static ArrayList<Client> getClientListSpfs(SharedPreferences prefs, String shareName) {
        Gson gson = new Gson();
        String json = prefs.getString(shareName, "");
        Type type = new TypeToken<ArrayList<Client>>() {
        }.getType();
        // Returns null when shareName was never saved, just as getMeshListSpfs does.
        return gson.fromJson(json, type);
    }


    /**
     * Saves the list as JSON
     *
     * @param prefs     preferences
     * @param blkClientList list
     * @param shareName key
     */
    public static void saveBlkClientListSpfs(SharedPreferences prefs, ArrayList<BlkClient> blkClientList, String shareName) {
        Gson gson = new Gson();
        String json = gson.toJson(blkClientList);
        // Serialized the same way as the other lists, with the type erased at runtime;
        // getBlkClientListSpfs recovers the element type.
        prefs.edit().putString(shareName, json).apply();
    }


    /**
     * Returns the list
     *
     * @param prefs     preferences
     * @param shareName key
     */
    public static ArrayList<BlkClient> getBlkClientListSpfs(SharedPreferences prefs, String shareName) {
        Gson gson = new Gson();
        String json = prefs.getString(shareName, "");
        Type type = new TypeToken<ArrayList<BlkClient>>() {
        }.getType();
        // A missing key gives null here too. Malformed JSON under the key makes Gson throw a
        // JsonSyntaxException.
        return gson.fromJson(json, type);
    }

}
