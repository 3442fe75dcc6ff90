/*
 * Builds the text commands sent to a node over BLE and reads its acknowledgements. Commands take
 * three forms: "g <key>" reads a value, "s <key> <value>" sets one, and "ap <key>" applies a group
 * of settings, with the key strings held in the shared constants. Long values can be cut with
 * splitToArray and sent as a size command followed by numbered part commands. getOkState turns a
 * reply containing an "ok:<key>" marker into an OkState, so the caller can tell which step was
 * confirmed.
 */
package crop.computer.askey.spiderwifimesh.installation.blecontrolservice;

import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.Locale;

public class BLeControlHelper {

  private static final String TAG = BLeControlHelper.class.getSimpleName();

  /**
   * Identifies which acknowledgement a reply carried; NONE means no known marker was found.
   */
  public enum OkState {
    NONE,
    SSID,
    SSID_,
    SSID_SIZE,
    PWD,
    PWD_,
    PWD_SIZE,
    WIFI_APPLIED,
    NETWORK,
    REGISTRATION,
    ROOM,
    BH_SSID,
    BH_PWD,
    BH_PWD_SIZE,
    BH_PWD_,
    BH_WIFI_APPLIED,
    SETUP_COMPLETE,
    BLE_DISABLE
  }

  public static final String GROUP_NAME = "g.na";
  public static final String GROUP_ID = "g.id";

  public static final String MODEL = "mod";

  public static final String POSITION_SIGNAL = "sig";

  /**
   * Keys ending in ".size" carry an integer, while keys ending in a dot get a part number
   * appended, e.g. PWD_ + 3 gives "pwd.3".
   */
  public static final String PWD_SIZE = "pwd.size";
  public static final String PWD_ = "pwd.";
  public static final String PWD = "pwd";
  public static final String SSID_SIZE = "ssid.size";
  public static final String SSID_ = "ssid.";
  public static final String SSID = "ssid";
  public static final String WIFI_SETTING = "wifi-setting";
  public static final String BH_WIFI_SETTING = "b.wifi-setting";
  public static final String SETUP_COMPLETE = "setup.complete";
  public static final String NODE_ROOM = "n.rm";
  public static final String NODE_TYPE = "n.ty";

  public static final String BH_SSID = "b.id";
  public static final String BH_PWD = "b.pwd";
  public static final String BH_PWD_SIZE = "b.pwd.size";
  public static final String BH_PWD_ = "b.pwd.";

  public static final String BLE_ENABLE = "ble.enable";

  public static String createGetCmd(String id) {
    return "g " + id;
  }

  public static String createDetectPositionSignal(String wifiId) {
    // Only %s placeholders are used, so the default locale cannot change the output; wifiId "x"
    // gives "g sig x".
    return String.format("g %s %s", POSITION_SIGNAL, wifiId);
  }

  public static String createSetCmd(String key, String value) {
    // The value is inserted unchanged, so createSetCmd("n.rm", "Living room") gives "s n.rm Living
    // room", with its space kept.
    return String.format(Locale.US, "s %s %s", key, value);
  }

  public static String createApplyCmd(String key) {
    return String.format(Locale.US, "ap %s", key);
  }

  public static String createSetGroupNameCmd(String name) {
    return createSetCmd(GROUP_NAME, name);
  }

  public static String createSetSetupCompleteCmd() {
    // Produces "s setup.complete 1".
    return createSetCmd(SETUP_COMPLETE, String.valueOf(1));
  }

  public static String createSetRoomNameCmd(String name) {
    return createSetCmd(NODE_ROOM, name);
  }

  public static String createSetSsidSizeCmd(int size) {
    return createSetCmd(SSID_SIZE, String.valueOf(size));
  }

  public static String createSetSsidPartCmd(int num, String part) {
    // The part number is appended by string concatenation: num 0 gives key "ssid.0", and the
    // caller decides whether numbering starts at 0 or 1.
    return createSetCmd(SSID_+num, part);
  }

  public static String createSetPwdSizeCmd(int size) {
    return createSetCmd(PWD_SIZE, String.valueOf(size));
  }

  public static String createSetPwdPartCmd(int num, String part) {
    return createSetCmd(PWD_+num, part);
  }

  public static String createSetSsidCmd(String ssid) {
    return createSetCmd(SSID, ssid);
  }

  public static String createSetPwdCmd(String pwd) {
    return createSetCmd(PWD, pwd);
  }


  public static String createApplyWifi() {
    return createApplyCmd(WIFI_SETTING);
  }

  public static String createSetBhSsidCmd(String ssid) {
    return createSetCmd(BH_SSID, ssid);
  }

  public static String createSetBhPwdCmd(String pwd) {
    return createSetCmd(BH_PWD, pwd);
  }

  public static String createSetBhPwdSizeCmd(int size) {
    return createSetCmd(BH_PWD_SIZE, String.valueOf(size));
  }

  public static String createSetBhPwdPartCmd(int num, String part) {
    // Same scheme as the SSID and password parts, under the "b.pwd." prefix, e.g. num 2 gives "s
    // b.pwd.2 <part>".
    return createSetCmd(BH_PWD_+num, part);
  }

  public static String createApplyBhWifiCmd() {
    return createApplyCmd(BH_WIFI_SETTING);
  }

  public static String createDisableBLeServerCmd() {
    // Produces "s ble.enable 0".
    return createSetCmd(BLE_ENABLE, "0");
  }

  public static String[] splitToArray(String source, int len) {
    // len must be positive. The part count rounds up: a length of 10 with len 4 gives 3 parts, and
    // an empty source gives 0 parts and an empty array.
    int parts = (int) Math.ceil((double) source.length() / (double) len);
    String[] result = new String[parts];

    for(int i=0; i<parts; i++) {
      // Every part except the last is a full slice; the last takes the remainder. Length 10 with
      // len 4 gives "abcd", "efgh", "ij". Length 8 gives "abcd", "efgh", because at i=1, 8 < 8 is
      // false and substring(4) returns the rest.
      if ((i + 1) * len < source.length()) {
        result[i] = source.substring(i*len, (i+1)*len);
      } else {
        result[i] = source.substring(i*len);
      }
    }

    return result;
  }

  // Longer keys are checked before the shorter keys they start with.
  public static OkState getOkState(String data) {
    // Markers are matched anywhere in data, and the first matching branch wins. "ok:b.pwd.size"
    // also contains "ok:b.pwd." and "ok:b.pwd", yet it yields BH_PWD_SIZE. data must not be null.
    OkState state = OkState.NONE;
    if(data.contains("ok:rm")) {
      LOG.d(TAG, "Room setup");
      state = OkState.ROOM;
    }
    else if(data.contains("ok:net")) {
      LOG.d(TAG, "Network Name setup");
      state = OkState.NETWORK;
    }
    else if(data.contains("ok:ssid.size")) {
      LOG.d(TAG, "SSID Size setup");
      state = OkState.SSID_SIZE;
    }
    else if(data.contains("ok:ssid.")) {
      LOG.d(TAG, "SSID Part setup");
      state = OkState.SSID_;
    }
    else if(data.contains("ok:ssid")) {
      LOG.d(TAG, "SSID setup");
      state = OkState.SSID;
    }
    else if(data.contains("ok:pwd.size")) {
      LOG.d(TAG, "Password Size setup");
      state = OkState.PWD_SIZE;
    }
    else if(data.contains("ok:pwd.")) {
      LOG.d(TAG, "Password Part setup");
      state = OkState.PWD_;
    }
    else if(data.contains("ok:pwd")) {
      LOG.d(TAG, "Password setup");
      state = OkState.PWD;
    }
    else if(data.contains("ok:ap-wifi")) {
      LOG.d(TAG, "Wi-Fi Applied");
      state = OkState.WIFI_APPLIED;
    }
    else if(data.contains("ok:b.id")) {
      LOG.d(TAG, "Backhaul SSID setup");
      state = OkState.BH_SSID;
    }
    else if(data.contains("ok:b.pwd.size")) {
      LOG.d(TAG, "Backhaul Password Size setup");
      state = OkState.BH_PWD_SIZE;
    }
    else if(data.contains("ok:b.pwd.")) {
      LOG.d(TAG, "Backhaul Password Part setup");
      state = OkState.BH_PWD_;
    }
    else if(data.contains("ok:b.pwd")) {
      LOG.d(TAG, "Backhaul Password setup");
      state = OkState.BH_PWD;
    }
    else if(data.contains("ok:b.ap-wifi")) {
      LOG.d(TAG, "Backhaul Wi-Fi Applied");
      state = OkState.BH_WIFI_APPLIED;
    }
    else if(data.contains("ok:ble.disable")) {
      LOG.d(TAG, "BLE disable");
      state = OkState.BLE_DISABLE;
    }
    else if(data.contains("ok:setup.complete")) {
      LOG.d(TAG, "Setup complete");
      state = OkState.SETUP_COMPLETE;
    }
    return state;
  }
}
