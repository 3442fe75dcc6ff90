/*
 * Mesh turns one JSON object describing a mesh node into typed fields, doing all parsing in the
 * constructor so the getters only read stored values. A missing key falls back to an empty string,
 * zero or false, while a present key whose value cannot be read as the wanted type makes the
 * org.json getters throw JSONException out of the constructor. Band entries fill the MAC and IP
 * fields, and each entry of the connected-clients array becomes a Client in clientList. The reboot
 * and remove flags that have setters are kept apart from the parsed rebooting and removing values,
 * so callers can mark a node locally without changing what the JSON reported.
 */
package crop.computer.askey.spiderwifimesh.dashboard.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mesh {
    private final String TAG = Mesh.class.getSimpleName();
    private final String MESH_NODE_UNIQUE = "device_unique";
    private final String MESH_NODE_NAME = "mesh_nodeName";
    private final String MESH_NODE_MODEL = "model_name";
    private final String MESH_NODE_TYPE = "type";
    private final String MESH_NODE_ROOM = "room";
    private final String MESH_NODE_SERIAL_NO = "serial_no";
    private final String MESH_NODE_FW = "fw_version";
    private final String MESH_NODE_FW_DATE = "fw_date";
    private final String MESH_NODE_FW_STATUS = "fw_status";
    private final String MESH_NODE_UPTIME = "uptime";
    private final String MESH_NODE_CLIENT_NO = "client_numbers";
    private final String MESH_NODE_REMOVING_NODE = "removing_node";
    private final String MESH_NODE_REBOOTING = "rebooting";
    /**
     * The band_info keys that follow are looked up inside each element of the band_info array, not
     * in the node object itself.
     */
    private final String MESH_NODE_BAND_INFO = "band_info";
    private final String MESH_NODE_BAND_INFO_NAME = "band_name";
    private final String MESH_NODE_BAND_INFO_RSSI = "rssi";
    private final String MESH_NODE_BAND_INFO_MAC = "mesh_mac";
    private final String MESH_NODE_BAND_INFO_IP = "mesh_ip";
    private final String MESH_NODE_BAND_INFO_LINK_TIME = "link_time";
    private final String MESH_NODE_CONN_DEVICE = "conn_clients";

    /**
     * unique and nodeName start empty, but the constructor always reassigns them, to "" when the
     * key is absent.
     */
    private String unique = "";
    private String nodeName = "";
    private String room;
    private String modelName;
    private String nodeType;
    private String serialNumber;
    private String upTime;
    private String fwVersion;
    private String fwDate;
    /**
     * Set only when a band entry's name is exactly "2.4G" or "5G"; otherwise both stay "".
     */
    private String mac_2G;
    private String mac_5G;
    /**
     * Holds the mesh_ip of the last band entry, because each loop pass overwrites it, with "" when
     * that entry lacks the key.
     */
    private String ip;
    private boolean isConnectedToRG = false;
    /**
     * Local flags changed only through their setters; no JSON key feeds them.
     */
    private boolean rebootNode = false;
    private boolean reMoveNode = false;
    private JSONArray jsonBandsArray = null;
    private JSONArray jsonClientArray = null;
    /**
     * The constructor replaces -1 with client_numbers, or 0 when absent; it is not derived from
     * clientList, so the two counts can differ.
     */
    private int clientNumber = -1;
    private ArrayList<Client> clientList = null;
    private boolean isNeedFwUpgrade;
    private boolean rebooting = false;
    /**
     * The constructor always overwrites this initial value, to false when removing_node is
     * missing.
     */
    private boolean removingNode = true;

    public Mesh(JSONObject response) throws JSONException {
        // These defaults matter mainly for mac_2G, mac_5G and ip, which only parseBandInfo can
        // change; the other fields are reassigned just below.
        room = "";
        modelName = "";
        nodeType = "";
        serialNumber = "";
        upTime = "";
        fwVersion = "";
        fwDate = "";
        mac_2G = "";
        mac_5G = "";
        ip = "";
        isNeedFwUpgrade = false;
        rebooting = false;
        removingNode = true;
        unique = response.has(MESH_NODE_UNIQUE)? response.getString(MESH_NODE_UNIQUE) : "";
        nodeName = response.has(MESH_NODE_NAME) ? response.getString(MESH_NODE_NAME) : "";
        room = response.has(MESH_NODE_ROOM) ? response.getString(MESH_NODE_ROOM) : "";
        nodeType = response.has(MESH_NODE_TYPE) ? response.getString(MESH_NODE_TYPE) : "";
        modelName = response.has(MESH_NODE_MODEL) ? response.getString(MESH_NODE_MODEL) : "";
        serialNumber = response.has(MESH_NODE_SERIAL_NO) ? response.getString(MESH_NODE_SERIAL_NO) : "";
        upTime = response.has(MESH_NODE_UPTIME) ? response.getString(MESH_NODE_UPTIME) : "";
        fwVersion = response.has(MESH_NODE_FW) ? response.getString(MESH_NODE_FW) : "";
        fwDate = response.has(MESH_NODE_FW_DATE) ? response.getString(MESH_NODE_FW_DATE) : "";
        clientNumber = response.has(MESH_NODE_CLIENT_NO) ? response.getInt(MESH_NODE_CLIENT_NO) : 0;
        rebooting = response.has(MESH_NODE_REBOOTING) ? response.getBoolean(MESH_NODE_REBOOTING) : false;
        removingNode = response.has(MESH_NODE_REMOVING_NODE) ? response.getBoolean(MESH_NODE_REMOVING_NODE) : false;

        // Case-sensitive exact match, so a type of "cap" or " CAP" leaves the node marked as not
        // connected to RG.
        isConnectedToRG = (nodeType.equals("CAP"));

        String fwStatus = (response.has(MESH_NODE_FW_STATUS))? response.getString(MESH_NODE_FW_STATUS) : "";
        // A missing fw_status becomes "", which is neither "none" nor "Newest", so the node
        // reports that it needs an upgrade; only those two exact values give false.
        isNeedFwUpgrade = !(fwStatus.equals("none") || fwStatus.equals("Newest"));
        Log.d(TAG, "isNeedFwUpgrade :" + isNeedFwUpgrade);


        // parseClientData must run after unique is set, because each client is tagged with this
        // node's unique value.
        parseBandInfo(response);
        parseClientData(response);
    }

    public String getUnique() {
        return unique;
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * The only setter for a parsed field; it replaces the room read from JSON for this object
     * alone.
     */
    public void setRoom(String r) {
        this.room = r;
    }

    public String getModelName() {
        return modelName;
    }

    public String getNodeType() {
        return nodeType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getUpTime() {
        return upTime;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getFwDate() {
        return fwDate;
    }

    public boolean isConnectedToRG() {
        return isConnectedToRG;
    }

    public String getRoom() {
        return room;
    }

    public String getMac_2G() {
        return mac_2G;
    }

    public String getMac_5G() {
        return mac_5G;
    }

    public int getClientNumber() {
        return clientNumber;
    }

    public boolean isNeedFwUpgrade() {
        return isNeedFwUpgrade;
    }

    public String getIp() {
        return ip;
    }

    public boolean isRebooting() {
        return rebooting;
    }

    public boolean isRemoving() {
        return removingNode;
    }

    public boolean isRebootNode() {
        return rebootNode;
    }

    public void setRebootNode(boolean r) {
        this.rebootNode = r;
    }

    public boolean isReMoveNode() {
        return reMoveNode;
    }

    public void setReMoveNode(boolean r) {
        this.reMoveNode = r;
    }

    /**
     * Returns the internal list itself, never null once the constructor has finished; Network
     * appends its elements to its own combined list.
     */
    public ArrayList<Client> getClientList() {
        return clientList;
    }

    /**
     * Reads the band_info array, if present, and stores per-band MAC addresses and the IP; with
     * the key absent, the MAC and IP fields keep their "" defaults.
     */
    private void parseBandInfo(JSONObject response) throws JSONException {

        if(response != null) {
            if (response.has(MESH_NODE_BAND_INFO)) {
                jsonBandsArray = response.getJSONArray(MESH_NODE_BAND_INFO);

                String bandName = "";
                for (int i = 0; i < jsonBandsArray.length(); i++) {
                    // getJSONObject throws if an element is not an object, which aborts
                    // construction of the whole Mesh.
                    JSONObject jsonObject = jsonBandsArray.getJSONObject(i);
                    bandName = jsonObject.has(MESH_NODE_BAND_INFO_NAME) ? jsonObject.getString(MESH_NODE_BAND_INFO_NAME) : "";
                    ip = jsonObject.has(MESH_NODE_BAND_INFO_IP) ? jsonObject.getString(MESH_NODE_BAND_INFO_IP) : "";

                    // Any band name other than the two cases only updates ip, leaving both MAC
                    // fields as they were.
                    switch (bandName){
                        case "2.4G":
                            mac_2G = jsonObject.has(MESH_NODE_BAND_INFO_MAC) ? jsonObject.getString(MESH_NODE_BAND_INFO_MAC) : "";
                            break;
                        case "5G":
                            mac_5G = jsonObject.has(MESH_NODE_BAND_INFO_MAC) ? jsonObject.getString(MESH_NODE_BAND_INFO_MAC) : "";
                            break;
                    }
                }
            } else {
                jsonBandsArray = null;
            }
        }


    }

    /**
     * Builds one Client per element of conn_clients; the list is created before the null check so
     * that callers always receive a list, empty when the key is absent.
     */
    private void parseClientData(JSONObject response) throws JSONException {

        clientList = new ArrayList<>();
        if(response != null){

            if(response.has(MESH_NODE_CONN_DEVICE)) {
                jsonClientArray = response.getJSONArray(MESH_NODE_CONN_DEVICE);

                for (int i = 0; i < jsonClientArray.length(); i++) {
                    // A non-object element throws JSONException here, so one malformed client
                    // fails the whole node.
                    JSONObject client = jsonClientArray.getJSONObject(i);
                    Client c = new Client(client);
                    c.setConnectedMeshMac(unique);
                    clientList.add(c);
                }
            }else {
                jsonClientArray = null;
            }


        }
    }

    @Override
    public String toString() {
        return "room :" + room +
                "nodeType :" +  nodeType +
                "ip :" +  ip +
                "serialNumber :" +  serialNumber +
                "upTime :" + upTime +
                "fwVersion :" +  fwVersion +
                "isConnectedToRG :" +  isConnectedToRG +
                "clientNumber :" + clientNumber +
                "removingNode :"+  removingNode;
    }
}
