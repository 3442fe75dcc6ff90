package crop.computer.askey.spiderwifimesh.helper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import crop.computer.askey.spiderwifimesh.R;

import java.util.Set;

/**
 * The Preference of user
 */
public class UserPreference {

    private static final String TAG = UserPreference.class.getSimpleName();
    /**
     * SP_USER holds the user id and, after a clean, FIRST_LAUNCH. Every other key below lives in a
     * per-user file named by that id.
     */
    public final static String SP_USER = "UserPreference.sp.user";
    public static final String KEY_USER_ID = "UserPreference.key.user.id";
    public final static String KEY_NETWORK = "UserPreference.key.network";
    public final static String KEY_INSTALLED_DEVICE_MAC_SET = "UserPreference.key.installed.device.ids";
    public final static String KEY_INSTALLATION_STATUS = "UserPreference.key.installation.status";
    public final static String KEY_ACCOUNT_EMAIL = "UserPreference.key.email";
    public final static String KEY_ACCOUNT_PASSWORD = "UserPreference.key.password";
    public final static String KEY_BH_SSID = "UserPreference.key.bh.ssid";
    public final static String KEY_BH_PWD = "UserPreference.key.bh.pwd";
    public final static String KEY_BH_PWD_SIZE = "UserPreference.key.bh.pwd.size";

    /**
     * These are the values of KEY_INSTALLATION_STATUS. STATUS_FIRST_USE is what
     * getInstallationStatus returns when nothing is stored.
     */
    public final static String STATUS_CAP_INSTALLED = "UserPreference.status.cap.installed";
    public final static String STATUS_INSTALLATION_FINISHED = "UserPreference.status.installation.finished";
    public final static String STATUS_FIRST_USE = "UserPreference.status.first.use";


    /**
     * Caches the last id read or written. getUserId reloads it from SP_USER on every call.
     */
    private static String mUserId = "";


    /**
     * Cleans up the information of  user and bind user spf
     *
     * @param application application
     */
    public static void cleanUserPrefs(Application application) {
        // commit() writes synchronously, so the clear is done before FIRST_LAUNCH is put back.
        // Only SP_USER is cleared. Once the id is gone, the per-user accessors stop resolving to
        // the previous user's file.
        SharedPreferences preferences = application.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        SharedPreferences prefs = application.getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(PreferencesUtils.FIRST_LAUNCH, false).apply();
    }

    /**
     * Save the userId, account email and password
     *
     * @param context context
     * @param userId  id
     * @param email   email
     * @param pwd     password
     */
    public static void setAccountInfo(Context context, String userId, String email, String pwd) {
        // setUserId must run first. The email and password are written to the file named by the
        // id, and apply() makes the new id readable at once.
        setUserId(context, userId);
        setAccountEmail(context, email);
        setAccountPassword(context, pwd);
    }


    /**
     * Returns the app's user id saved in SPF.
     *
     * @param context context
     * @return userId App user id
     */
    public static String getUserId(Context context) {
        mUserId = context.getApplicationContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE).getString(KEY_USER_ID, "");
        return mUserId;
    }

    /**
     * Save the userId in appPrefs for app's user id.
     *
     * @param context context
     * @param userId  user id
     */
    public static void setUserId(Context context, String userId) {
        mUserId = userId;
        context.getApplicationContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE).edit().putString(KEY_USER_ID, userId).apply();
    }


    private static SharedPreferences getUserPreference(Context context) {
        // The file name is the stored user id, so changing the id moves every getter and setter
        // below to a different file.
        return context.getApplicationContext().getSharedPreferences(getUserId(context), Context.MODE_PRIVATE);
    }


    /**
     * Returns the network saved in preference
     *
     * @param context context
     * @return network name
     */
    public static String getNetwork(Context context) {
        // Falls back to the default_network_name string resource when nothing is saved.
        return getUserPreference(context).getString(KEY_NETWORK, context.getString(R.string.default_network_name));
    }


    /**
     * Save the network in preference
     *
     * @param context context
     * @param network network name
     */
    public static void setNetwork(Context context, String network) {
        getUserPreference(context).edit().putString(KEY_NETWORK, network).apply();
    }


    /**
     * Returns the email saved in preference
     *
     * @param context context
     * @return email
     */
    public static String getAccountEmail(Context context) {
        return getUserPreference(context).getString(KEY_ACCOUNT_EMAIL, "");
    }


    /**
     * Save the email in preference
     *
     * @param context context
     * @param email   email
     */
    public static void setAccountEmail(Context context, String email) {
        getUserPreference(context).edit().putString(KEY_ACCOUNT_EMAIL, email).apply();
    }



    /**
     * Returns the account password saved in preference
     *
     * @param context context
     * @return password of account
     */
    public static String getAccountPassword(Context context) {
        return getUserPreference(context).getString(KEY_ACCOUNT_PASSWORD, "");
    }


    /**
     * Save the account password in preference
     *
     * @param context  context
     * @param password password of account
     */
    public static void setAccountPassword(Context context, String password) {
        getUserPreference(context).edit().putString(KEY_ACCOUNT_PASSWORD, password).apply();
    }


    /**
     * Returns the mac set saved in preference
     *
     * @param context context
     * @return mac set
     */
    public static String getInstalledDeviceMacSet(Context context) {
        return getUserPreference(context).getString(KEY_INSTALLED_DEVICE_MAC_SET, "");
    }


    /**
     * Save the mac set in preference
     *
     * @param context context
     * @param macSet  mac set
     */
    public static void setInstalledDeviceMacSet(Context context, Set<String> macSet) {
        // Stored as the set's toString(), for example {"aa","bb"} becomes "[aa, bb]" in the set's
        // iteration order. The getter returns that string, not a set. A null set throws.
        getUserPreference(context).edit().putString(KEY_INSTALLED_DEVICE_MAC_SET, macSet.toString()).apply();
    }


    /**
     * Returns the installation status
     *
     * @param context context
     * @return installation status
     */
    public static String getInstallationStatus(Context context) {
        return getUserPreference(context).getString(KEY_INSTALLATION_STATUS, STATUS_FIRST_USE);
    }


    /**
     * Save the installation status
     *
     * @param context context
     * @param status  status
     */
    public static void setInstallationStatus(Context context, String status) {
        getUserPreference(context).edit().putString(KEY_INSTALLATION_STATUS, status).apply();
    }


    /**
     * Returns the Backhaul ssid saved in preference
     *
     * @param context context
     * @return Backhaul ssid
     */
    public static String getBhSsid(Context context) {
        return getUserPreference(context).getString(KEY_BH_SSID, "");
    }


    /**
     * Save the Backhaul ssid in preference
     *
     * @param context context
     * @param bhSsid  Backhaul ssid
     */
    public static void setBhSsid(Context context, String bhSsid) {
        getUserPreference(context).edit().putString(KEY_BH_SSID, bhSsid).apply();
    }


    /**
     * Returns the Backhaul pwd saved in preference
     *
     * @param context context
     * @return Backhaul password
     */
    public static String getBhPwd(Context context) {
        return getUserPreference(context).getString(KEY_BH_PWD, "");
    }


    /**
     * Save the Backhaul pwd in preference
     *
     * @param context context
     * @param bhPwd   Backhaul password
     */
    public static void setBhPwd(Context context, String bhPwd) {
        getUserPreference(context).edit().putString(KEY_BH_PWD, bhPwd).apply();
    }


    /**
     * Returns the Backhaul pwd size saved in preference
     *
     * @param context context
     * @return the size Backhaul password
     */
    public static int getBhPwdSize(Context context) {
        // Returns 0 when no size has been saved.
        return getUserPreference(context).getInt(KEY_BH_PWD_SIZE, 0);
    }


    /**
     * Save the Backhaul pwd size in preference
     *
     * @param context context
     * @param size    size Backhaul password
     */
    public static void setBhPwdSize(Context context, int size) {
        getUserPreference(context).edit().putInt(KEY_BH_PWD_SIZE, size).apply();
    }

}
