/*
 * Network parses a device-state JSON string, reading the object at state.reported, into
 * network-wide settings, a list of Mesh nodes, a merged client list and a blocked-client list. The
 * constructor runs three steps in a fixed order: settings, then blocked clients, then mesh nodes.
 * The mesh step ends by matching every client against the blocked list, which would still be empty
 * if the order were swapped. Firmware version, model name and firmware date are copied from the
 * node of type CAP. The client count is the size of the merged list, not any per-node reported
 * count.
 */
package crop.computer.askey.spiderwifimesh.dashboard.model;

import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Network {

    public static String TAG = Network.class.getSimpleName();

    private final String REPORTED = "reported";

    private final String MESH_GRP_NAME = "mesh_grpName";
    private final String UPGRADE_FW = "upgrade_fw";
    private final String AUTO_UPDATE_FW = "auto_fw_update";
    private final String REMOVING_NETWORK = "removing_network";
    private final String ONLINE = "online";
    private final String WEB_GUI_PWD_CHARE_NO = "web_gui_pwd_chaNumber";
    private final String NEW_FW_VERSION = "new_fw_version";
    private final String BH_ID = "bh_id";
    private final String BH_KEY = "bh_key";
    private final String AUTO_FW_UPDATE = "auto_fw_update";

    private final String WIFI_SSID_2G = "wifi_ssid_2G";
    private final String WIFI_PWD_2G = "wifi_pwd_2G";
    private final String WIFI_ENCRYPTION_2G = "wifi_encryption_2G";

    private final String WIFI_SSID_5G_L = "wifi_ssid_5G_L";
    private final String WIFI_PWD_5G_L = "wifi_ssid_5G_L";
    private final String WIFI_ENCRYPTION_5G_L = "wifi_encryption_5G_L";

    private final String WIFI_SSID_5G_H = "wifi_ssid_5G_H";
    private final String WIFI_PWD_5G_H = "wifi_pwd_5G_H";
    private final String WIFI_ENCRYPTION_5G_H = "wifi_encryption_5G_H";

    private final String WIFI_SSID_GUEST = "wifi_ssid_guest";
    private final String WIFI_PWD_GUEST = "wifi_pwd_guest";
    private final String WIFI_ENCRYPTION_GUEST = "wifi_encryption_guest";
    private final String WIFI_ENABLE_GUEST = "wifi_guest_enable";

    private final String BLK_CLIENTS = "blk_clients";
    private final String MESH_NODE = "mesh_node";

    private String fw = "";
    private String bhId = "";
    private String bhKey = "";
    private String modelName = "";
    private String upTime = "";
    private String capfwDate = "";
    private String newfwVersion = "";
    private String meshGrpName = "";
    private String networkSSID = "";
    private String networkPWD = "";
    private String networkEncryption = "";
    private String guestSSID = "";
    private String guestPwd = "";
    private String guestEncryption = "";
    /**
     * A fixed value that is never read from JSON.
     */
    private final String GUI_userName = "admin";
    private int meshNodeNumber = 0;
    private int clientNumber = 0;
    /**
     * Stays 0 unless web_gui_pwd_chaNumber is present, because the parse passes the current value
     * back as its fallback.
     */
    private int GUI_userPwdCharNo = 0;
    private boolean isOnline = false;
    private boolean isRemovingNetwork = false;
    private boolean isAutoUpdate = false;
    private boolean isUpdatingFw = false;
    private boolean isGuestEnable = false;
    private boolean reset_GUI_FactoryPwd = false;

    private JSONArray jsonBlkClientsArray = null;
    private JSONArray jsonMeshNodeArray = null;

    /**
     * All three lists are created in the constructor, so they are never null, even when the
     * response is null.
     */
    private ArrayList<Mesh> meshList;
    private ArrayList<Client> clientsList;
    private ArrayList<BlkClient> blkClientsList;

    public Network(String response) throws JSONException {
        meshList = new ArrayList<>();
        clientsList = new ArrayList<>();
        blkClientsList = new ArrayList<>();
        // A null response yields an object with empty lists and default fields, without an
        // exception.
        if (response != null) {

            JSONObject jsonResObj = new JSONObject(response);

            JSONObject jsonStateObj = null;
            JSONObject jsonReportedObj = null;

            // Unlike the has()-guarded reads elsewhere, a missing "state" or "reported" object
            // throws JSONException here.
            jsonStateObj = jsonResObj.getJSONObject("state");
            jsonReportedObj = jsonStateObj.getJSONObject(REPORTED);

            // blkClientInfo must run before meshInfo, because meshInfo finishes by comparing
            // clients against blkClientsList.
            networkInfo(jsonReportedObj);
            blkClientInfo(jsonReportedObj);
            meshInfo(jsonReportedObj);
        }
    }

    public String getBhId() {
        return bhId;
    }

    public String getBhKey() {
        return bhKey;
    }

    public String getModelName() {
        return modelName;
    }

    public String getUpTime() {
        return upTime;
    }

    public String getCapFwDate() {
        return capfwDate;
    }

    public String getNewfwVersion() {
        return newfwVersion;
    }

    public boolean isRemovingNetwork() {
        return isRemovingNetwork;
    }

    public boolean isAutoUpdate() {
        return isAutoUpdate;
    }

    public boolean isUpdatingFw() {
        return isUpdatingFw;
    }

    public ArrayList<BlkClient> getBlkClientsList() {
        return blkClientsList;
    }

    public String getFw() {
        return fw;
    }

    public String getGrpName() {
        return meshGrpName;
    }

    public String getNetworkSSID() {
        return networkSSID;
    }

    public String getNetworkPWD() {
        return networkPWD;
    }

    public String getNetworkEncryption() {
        return networkEncryption;
    }

    public String getGuestSSID() {
        return guestSSID;
    }

    public String getGuestPwd() {
        return guestPwd;
    }

    public String getGuestEncryption() {
        return guestEncryption;
    }

    public String getGUI_userName() {
        return GUI_userName;
    }

    public int getGUI_userPwdCharNo() {
        return GUI_userPwdCharNo;
    }

    public int getMeshNodeNumber() {
        return meshNodeNumber;
    }

    public int getClientNumber() {
        return clientNumber;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public boolean isGuestEnable() {
        return isGuestEnable;
    }

    public ArrayList<Mesh> getMeshList() {
        return meshList;
    }

    public ArrayList<Client> getClientsList() {
        return clientsList;
    }

    private void networkInfo(JSONObject jsonReportedObj) throws JSONException {

        if(jsonReportedObj != null) {
            meshGrpName = jsonReportedObj.has(MESH_GRP_NAME) ? jsonReportedObj.getString(MESH_GRP_NAME) : "";
            isOnline = jsonReportedObj.has(ONLINE) ? jsonReportedObj.getBoolean(ONLINE) : false;
            isRemovingNetwork = jsonReportedObj.has(REMOVING_NETWORK) ? jsonReportedObj.getBoolean(REMOVING_NETWORK) : false;
            isUpdatingFw = jsonReportedObj.has(UPGRADE_FW) ? jsonReportedObj.getBoolean(UPGRADE_FW) : false;
            isAutoUpdate = jsonReportedObj.has(AUTO_UPDATE_FW) ? jsonReportedObj.getBoolean(AUTO_UPDATE_FW) : false;
            newfwVersion = jsonReportedObj.has(NEW_FW_VERSION) ? jsonReportedObj.getString(NEW_FW_VERSION) : "";

            // The main network name, password and encryption are taken from the 2G keys.
            networkSSID = jsonReportedObj.has(WIFI_SSID_2G) ? jsonReportedObj.getString(WIFI_SSID_2G) : "";
            networkPWD = jsonReportedObj.has(WIFI_PWD_2G) ? jsonReportedObj.getString(WIFI_PWD_2G) : "";
            networkEncryption = jsonReportedObj.has(WIFI_ENCRYPTION_2G) ? jsonReportedObj.getString(WIFI_ENCRYPTION_2G) : "";
            guestSSID = jsonReportedObj.has(WIFI_SSID_GUEST) ? jsonReportedObj.getString(WIFI_SSID_GUEST) : "";
            guestPwd = jsonReportedObj.has(WIFI_PWD_GUEST) ? jsonReportedObj.getString(WIFI_PWD_GUEST) : "";
            guestEncryption = jsonReportedObj.has(WIFI_ENCRYPTION_GUEST) ? jsonReportedObj.getString(WIFI_ENCRYPTION_GUEST) : "";

            isGuestEnable = jsonReportedObj.has(WIFI_ENABLE_GUEST) ? jsonReportedObj.getBoolean(WIFI_ENABLE_GUEST) : false;

            GUI_userPwdCharNo = jsonReportedObj.has(WEB_GUI_PWD_CHARE_NO) ? jsonReportedObj.getInt(WEB_GUI_PWD_CHARE_NO) : GUI_userPwdCharNo;

            String rawBhId = jsonReportedObj.has(BH_ID) ? jsonReportedObj.getString(BH_ID) : "";
            // The fixed prefix is removed wherever it occurs, so a value of that prefix followed
            // by "0A1B" becomes "0A1B"; a value lacking the prefix, including a missing key, gives
            // "".
            bhId = (rawBhId.contains("ASKEY5630W-")) ? rawBhId.replace("ASKEY5630W-", "") : "";

            bhKey = jsonReportedObj.has(BH_KEY) ? jsonReportedObj.getString(BH_KEY) : "";
        }
    }

    /**
     * Appends one BlkClient per element of blk_clients to blkClientsList; if the key is absent,
     * the list stays empty.
     */
    private void blkClientInfo(JSONObject response) throws JSONException {


        if(response != null){

            if(response.has(BLK_CLIENTS)) {
                jsonBlkClientsArray = response.getJSONArray(BLK_CLIENTS);

                if(jsonBlkClientsArray != null) {
                    for (int i = 0; i < jsonBlkClientsArray.length(); i++) {
                        JSONObject bc = jsonBlkClientsArray.getJSONObject(i);
                        BlkClient blkClient = new BlkClient(bc);
                        blkClientsList.add(blkClient);
                    }
                }
            }else{
                jsonBlkClientsArray = null;
            }

        }
    }

    /**
     * Parses each mesh_node element into a Mesh, gathers every node's clients into clientsList,
     * counts them, then flags the blocked ones.
     */
    private void meshInfo(JSONObject response) throws JSONException {

        if(response != null){

            if(response.has(MESH_NODE)) {
                jsonMeshNodeArray = response.getJSONArray(MESH_NODE);

                if(jsonMeshNodeArray != null){
                    // Counts every array entry up front, before any node is parsed.
                    meshNodeNumber = jsonMeshNodeArray.length();

                    for (int i = 0; i < jsonMeshNodeArray.length(); i++) {
                        JSONObject mesh = jsonMeshNodeArray.getJSONObject(i);
                        Mesh m = new Mesh(mesh);
                        // If more than one node has type CAP, the last one in the array supplies
                        // the copied values.
                        copyCAPInfo(m);
                        meshList.add(m);
                        clientsList.addAll(m.getClientList());
                    }

                    // The total of parsed Client objects across all nodes, which can differ from
                    // the client_numbers each node reports.
                    clientNumber = clientsList.size();

                    // Only reached when mesh_node is present, so without that key no client is
                    // ever marked as blocked.
                    compareBlkClient();
                }

            }else{
                jsonMeshNodeArray = null;
            }

        }
    }

    /**
     * Copies firmware version, model name and firmware date into the network-wide fields only for
     * a node whose type is CAP; other nodes leave them unchanged.
     */
    private void copyCAPInfo(Mesh mesh) {

        if(mesh.isConnectedToRG()){
            fw = mesh.getFwVersion();
            modelName = mesh.getModelName();
            capfwDate = mesh.getFwDate();
        }
    }

    /**
     * Marks each client that some blocked entry equals, where BlkClient.equals decides the match,
     * and passes that entry's data to the client. The nested loops cost clients times blocked
     * entries. When several blocked entries match one client, upDateBlkData runs once for each
     * match in list order.
     */
    private void compareBlkClient() {
        if (blkClientsList.size() != 0) {
            for (Client client : clientsList) {

                if (blkClientsList.size() != 0) {
                    for (BlkClient bc : blkClientsList) {
                        if (bc.equals(client)) {
                            client.setHasBlk(true);
                            client.upDateBlkData(bc);
                        }
                    }
                }
            }

            // Logs the whole client list, and only when at least one blocked entry exists.
            LOG.d(TAG, "clientsList :" + clientsList);
        }
    }

    @Override
    public String toString() {
        return "networkName :" + meshGrpName +
                "\nisOnline :" + isOnline +
                "\nnetworkSSID :" +  networkSSID +
                "\nnetworkPWD :" + networkPWD +
                "\nnetworkEncryption :" + networkEncryption +
                "\nguestSSID :" + guestSSID +
                "\nguestPwd :" + guestPwd +
                "\nisGuestEnable :"+  isGuestEnable +
                "\nGUI_userPwdCharNo :"+  GUI_userPwdCharNo;

    }
}
