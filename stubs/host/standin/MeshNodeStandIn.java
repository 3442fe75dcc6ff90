package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.melreza.sdk.standin.StandInCloud;
import com.melreza.webservice.sdk.model.ServicePreference;
import com.melreza.webservice.sdk.model.auth.v3.OAuthResultModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.installation.blecontrolservice.BLeControlService;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the BLE mesh nodes (a device that cannot be had here): the nodes in radio range of
 * the phone, each answering the text commands written to its Rx characteristic the way the app's
 * BLeControlHelper expects. A first node registers the mesh network in the stand-in cloud when its
 * Wi-Fi is applied; another node joins that network's shadow when its backhaul is applied. Tests
 * configure the nodes (how many, their signal); the Robolectric shadows ShadowMeshNodeScanner,
 * ShadowMeshNodeDevice and ShadowMeshNodeGatt put them on the air.
 */
public final class MeshNodeStandIn {

    /** Prefix of the backhaul id in the reported shadow; the app strips it. */
    public static final String BH_ID_PREFIX = "ASKEY5630W-";

    private static final List<Node> nodes = new ArrayList<>();

    private MeshNodeStandIn() {
    }

    /** Forgets all nodes. */
    public static synchronized void reset() {
        nodes.clear();
    }

    /**
     * Powers up a node in range. signal is what it reports for the backhaul of a known network:
     * "good", "poor" or "none".
     */
    public static synchronized Node add(String mac, int rssi, String signal) {
        Node node = new Node(mac, rssi, signal);
        nodes.add(node);
        return node;
    }

    public static synchronized Node find(String mac) {
        for (Node node : nodes) {
            if (node.mac.equalsIgnoreCase(mac)) return node;
        }
        return null;
    }

    /** The nodes that advertise: in range and with their BLE server on. */
    public static synchronized List<Node> advertising() {
        List<Node> list = new ArrayList<>();
        for (Node node : nodes) {
            if (node.bleEnabled) list.add(node);
        }
        return list;
    }

    /**
     * Host side of the app's bindService: Robolectric hands the app the binder of a running
     * BLeControlService.
     */
    public static void bindBLeControlService(Application app) {
        BLeControlService service = Robolectric.setupService(BLeControlService.class);
        Intent intent = new Intent(app, BLeControlService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BLeControlService.class), service.onBind(intent));
    }

    public static final class Node {
        public final String mac;
        public final String name;
        public int rssi;
        public String signal;
        boolean bleEnabled = true;

        private final Map<String, String> told = new HashMap<>();
        private String network;
        private String room = "";
        /** The stand-in cloud device (mesh network) this node belongs to, once registered or joined. */
        private String deviceId;

        Node(String mac, int rssi, String signal) {
            this.mac = mac.toUpperCase(Locale.US);
            this.name = "MeshNode-" + this.mac.replace(":", "").substring(8);
            this.rssi = rssi;
            this.signal = signal;
        }

        private String uniqueId() {
            return "node-" + mac.replace(":", "").toLowerCase(Locale.US);
        }

        private String groupId() {
            return "mesh-" + mac.replace(":", "").toLowerCase(Locale.US);
        }

        /** Handles one command: "g <key> [value]", "s <key> <value>" or "ap <key>". */
        synchronized List<String> answer(String command) {
            String[] t = command.trim().split(" ", 3);
            String verb = t[0];
            String key = t.length > 1 ? t[1] : "";
            String value = t.length > 2 ? t[2] : "";
            List<String> replies = new ArrayList<>();
            try {
                if (verb.equals("g")) {
                    replies.add(get(key, value));
                } else if (verb.equals("s")) {
                    replies.add(set(key, value));
                } else if (verb.equals("ap") && key.equals("wifi-setting")) {
                    registerNetwork();
                    replies.add("ok:ap-wifi");
                } else if (verb.equals("ap") && key.equals("b.wifi-setting")) {
                    replies.add(joinNetwork() ? "ok:b.ap-wifi" : "err:b.ap-wifi");
                } else {
                    replies.add("err:" + key);
                }
            } catch (RuntimeException | JSONException e) {
                replies.add("err:" + key);
            }
            return replies;
        }

        private String get(String key, String value) {
            switch (key) {
                case "mod":
                    return "mod:" + RuntimeEnvironment.getApplication().getString(R.string.model_ap5640w_ap5650w);
                case "g.id":
                    return "g.id:" + groupId();
                case "g.na":
                    return "g.na:" + (network == null ? "" : network);
                case "sig":
                    return networkOfBackhaul(value) == null ? "sig none" : "sig " + signal;
                default:
                    return "err:" + key;
            }
        }

        private String set(String key, String value) throws JSONException {
            told.put(key, value);
            switch (key) {
                case "g.na":
                    network = value;
                    return "ok:net";
                case "n.rm":
                    room = value;
                    updateRoom();
                    return "ok:rm";
                case "ble.enable":
                    bleEnabled = !value.equals("0");
                    return "ok:ble.disable";
                default:
                    // ssid, ssid.size, ssid.<i>, pwd..., b.id, b.pwd.size, b.pwd.<i>, setup.complete
                    return "ok:" + key;
            }
        }

        /** A value sent whole ("s pwd x") or in parts ("s pwd.size n" then "s pwd.<i> part"). */
        private String assembled(String key) {
            String size = told.get(key + ".size");
            if (size == null) return told.get(key);
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= Integer.parseInt(size.trim()); i++) {
                sb.append(told.get(key + "." + i));
            }
            return sb.toString();
        }

        /** The signed-in user of the app, who becomes the owner of the network. */
        private static String ownerUserId() {
            OAuthResultModel model = ServicePreference.getAuthV3UserDataModel(RuntimeEnvironment.getApplication());
            StandInCloud.Account account = model == null ? null : StandInCloud.get().userOfToken(model.getAccessToken());
            return account == null ? null : account.userId;
        }

        private void registerNetwork() throws JSONException {
            String ssid = assembled("ssid");
            String pwd = assembled("pwd");
            String name = network == null ? ssid : network;
            StandInCloud cloud = StandInCloud.get();
            String model = RuntimeEnvironment.getApplication().getString(R.string.model_ap5640w_ap5650w);
            synchronized (cloud) {
                StandInCloud.Device device = cloud.device(model, groupId());
                if (device == null) {
                    device = cloud.addDevice(StandInCloud.newId("device"), model, groupId(), name, ownerUserId());
                }
                device.displayName = name;
                JSONObject reported = new JSONObject();
                reported.put("mesh_grpName", name);
                reported.put("online", true);
                reported.put("removing_network", false);
                reported.put("upgrade_fw", false);
                reported.put("auto_fw_update", false);
                reported.put("new_fw_version", "");
                reported.put("wifi_ssid_2G", ssid);
                reported.put("wifi_pwd_2G", pwd);
                reported.put("wifi_encryption_2G", "WPA2");
                reported.put("wifi_guest_enable", false);
                reported.put("wifi_ssid_guest", ssid + "-Guest");
                reported.put("wifi_pwd_guest", pwd);
                reported.put("wifi_encryption_guest", "WPA2");
                reported.put("web_gui_pwd_chaNumber", 8);
                reported.put("bh_id", BH_ID_PREFIX + groupId().substring(5).toUpperCase(Locale.US));
                reported.put("bh_key", StandInCloud.newId("bh").substring(3));
                reported.put("blk_clients", new JSONArray());
                reported.put("mesh_node", new JSONArray().put(nodeEntry("CAP", 1)));
                device.reported = reported;
                deviceId = device.deviceId;
            }
        }

        /** The network whose reported backhaul id is the one given (with or without its prefix). */
        private static StandInCloud.Device networkOfBackhaul(String bhId) {
            StandInCloud cloud = StandInCloud.get();
            synchronized (cloud) {
                for (StandInCloud.Device device : cloud.devices.values()) {
                    String id = device.reported.optString("bh_id");
                    if (!bhId.isEmpty() && (id.equals(bhId) || id.equals(BH_ID_PREFIX + bhId))) return device;
                }
            }
            return null;
        }

        private boolean joinNetwork() throws JSONException {
            StandInCloud.Device device = networkOfBackhaul(told.containsKey("b.id") ? told.get("b.id") : "");
            if (device == null || !device.reported.optString("bh_key").equals(assembled("b.pwd"))) {
                return false;
            }
            synchronized (StandInCloud.get()) {
                JSONArray meshNodes = device.reported.optJSONArray("mesh_node");
                if (meshNodes == null) {
                    meshNodes = new JSONArray();
                    device.reported.put("mesh_node", meshNodes);
                }
                if (indexIn(meshNodes) < 0) {
                    meshNodes.put(nodeEntry("RE", meshNodes.length() + 1));
                }
                deviceId = device.deviceId;
            }
            return true;
        }

        private int indexIn(JSONArray meshNodes) {
            for (int i = 0; i < meshNodes.length(); i++) {
                JSONObject entry = meshNodes.optJSONObject(i);
                if (entry != null && uniqueId().equals(entry.optString("device_unique"))) return i;
            }
            return -1;
        }

        private void updateRoom() throws JSONException {
            StandInCloud cloud = StandInCloud.get();
            synchronized (cloud) {
                StandInCloud.Device device = deviceId == null ? null : cloud.devices.get(deviceId);
                JSONArray meshNodes = device == null ? null : device.reported.optJSONArray("mesh_node");
                int index = meshNodes == null ? -1 : indexIn(meshNodes);
                if (index >= 0) meshNodes.getJSONObject(index).put("room", room);
            }
        }

        private JSONObject nodeEntry(String type, int number) throws JSONException {
            String ip = "192.168.1." + number;
            String mac5G = mac.substring(0, 15) + String.format(Locale.US, "%02X", (Integer.parseInt(mac.substring(15), 16) + 1) & 0xff);
            return new JSONObject()
                    .put("device_unique", uniqueId())
                    .put("room", room)
                    .put("type", type)
                    .put("model_name", type.equals("CAP") ? "AP5640W" : "AP5650W")
                    .put("serial_no", "SN" + mac.replace(":", ""))
                    .put("uptime", "0:00:00:10")
                    .put("fw_version", "1.0.0")
                    .put("fw_date", "2018-01-01")
                    .put("fw_status", "Newest")
                    .put("client_numbers", 0)
                    .put("rebooting", false)
                    .put("removing_node", false)
                    .put("band_info", new JSONArray()
                            .put(new JSONObject().put("band_name", "2.4G").put("mesh_mac", mac).put("mesh_ip", ip))
                            .put(new JSONObject().put("band_name", "5G").put("mesh_mac", mac5G).put("mesh_ip", ip)))
                    .put("conn_clients", new JSONArray());
        }
    }
}
