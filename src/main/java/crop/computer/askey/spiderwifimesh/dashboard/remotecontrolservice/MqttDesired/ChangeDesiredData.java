/*
 * Turns each dashboard setting change into a desired-state update for the current device and
 * publishes it. Every public method fills a new map with fixed property keys and passes it to
 * publishDesired. publishDesired reads the device info held by UserInfo and copies each entry into
 * a NoDataMqttDesiredBuilder made for that device id. It then publishes the builder on the
 * device's shadow topic through the IoT service. If UserInfo has no device info yet, the change is
 * dropped and no error or message is produced.
 */
package crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttDesired;

import android.app.Application;
import android.content.Context;

import com.melreza.sdk.device.response.IoTDeviceInfoResponse;
import com.melreza.webservice.sdk.service.iot.AskeyIoTService;

import crop.computer.askey.spiderwifimesh.dashboard.model.BlkClient;
import crop.computer.askey.spiderwifimesh.dashboard.model.DesiredMeshNode;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.useruinfo.UserInfo;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ChangeDesiredData {
    private static String TAG = ChangeDesiredData.class.getSimpleName();

    /**
     * Static, so all instances share it. Each publishDesired call overwrites it from UserInfo, so
     * it holds whatever value the latest publish read.
     */
    private static IoTDeviceInfoResponse mIoTDeviceInfoResponse = null;
    private Application application = null;
    private Context context = null;

    /**
     * These strings become property names in the published desired object, so changing one changes
     * the message that is sent.
     */
    private static final String WIFI_SSID_2G = "wifi_ssid_2G";
    private static final String WIFI_PWD_2G = "wifi_pwd_2G";
    private static final String WIFI_SSID_5G = "wifi_ssid_5G";
    private static final String WIFI_PWD_5G = "wifi_pwd_5G";

    private static final String PARENTAL_CONTROL_ENABLE = "blk_enable";
    private static final String PARENTAL_CONTROL_CLIENTS = "blk_clients";

    private static final String WIFI_ENABLE_GUEST = "wifi_guest_enable";
    private static final String WIFI_SSID_GUEST = "wifi_ssid_guest";
    private static final String WIFI_PWD_GUEST = "wifi_pwd_guest";
    private static final String WIFI_ENCRYPTION_GUEST = "wifi_encryption_guest";
    private static final String MESH_GRP_NAME = "mesh_grpName";
    private static final String MESH_NODE = "mesh_node";

    private static final String AUTO_FW_UPDATE = "auto_fw_update";
    private static final String MANUAL_FW_UPDATE = "manual_fw_update";
    private static final String REMOVE_NETWORK = "remove_network";
    private static final String RESET_WEB_GUI_PWD = "reset_web_gui_pwd";

    private static final String WIFI_ENCRYPTION_2G = "wifi_encryption_2G";
    private static final String WIFI_ENCRYPTION_5G = "wifi_encryption_5G";

    public ChangeDesiredData(Application application){
        this.application = application;
    }

    /**
     * Only the keys present in the map are published, so each public method updates just the
     * settings it puts in. Order does not matter, because the builder collects the entries into
     * its own map.
     */
    private void publishDesired( HashMap<Object, Object> hashMap) {
        mIoTDeviceInfoResponse = UserInfo.getDeviceInfoResponse();
        // Without device info nothing is published and the caller gets no sign that the change was
        // skipped.
        if (mIoTDeviceInfoResponse != null) {

            NoDataMqttDesiredBuilder noDataMqttDesiredBuilder = new NoDataMqttDesiredBuilder(mIoTDeviceInfoResponse.getDeviceid());

            Set<Object> set = hashMap.keySet();
            Iterator<Object> it = set.iterator();
            while (it.hasNext()) {
                Object key = it.next();
                // The map is typed with Object keys, so toString turns each key into the property
                // name. Every caller here puts String constants, so the names pass through
                // unchanged.
                noDataMqttDesiredBuilder.addCommand(key.toString(), hashMap.get(key));
            }

            // Only the key set is logged, so credential values such as the passwords from
            // setWiFiCredential do not reach the log.
            LOG.e(TAG, "builder keys: " + hashMap.keySet());
            AskeyIoTService.getInstance(application.getApplicationContext())
                    .publishDesiredMessage(mIoTDeviceInfoResponse.getShadowTopic(), noDataMqttDesiredBuilder);
        }
    }


    public void fwUpdate(boolean update){
        HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
        hashMap.put(MANUAL_FW_UPDATE, update);
        publishDesired(hashMap);
    }

    /**
     * Publishes manual_fw_update as false, the value fwUpdate(false) sends.
     */
    public void cleanFwUpdate(){
        fwUpdate(false);
    }

    public void setGuestEnable(boolean enable){
        HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
        hashMap.put(WIFI_ENABLE_GUEST, enable);
        publishDesired(hashMap);
    }

    public void setGrpName(String name){
        HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
        hashMap.put(MESH_GRP_NAME, name);
        publishDesired(hashMap);
    }

    public void setGuestWiFiCredential(String ssid, String password, String encryption){
        HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
        hashMap.put(WIFI_SSID_GUEST, ssid);
        hashMap.put(WIFI_PWD_GUEST, password);
        hashMap.put(WIFI_ENCRYPTION_GUEST, encryption);
        publishDesired(hashMap);
    }

    public void deleteNetwork(boolean remove){
        HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
        hashMap.put(REMOVE_NETWORK, remove);
        publishDesired(hashMap);
    }

    /**
     * Publishes remove_network as false, the value deleteNetwork(false) sends.
     */
    public void cleanDeleteNetwork(){
        deleteNetwork(false);
    }

    /**
     * Sends the same SSID, password and security for both the 2G and 5G keys in one message. When
     * security is exactly "None", the password becomes an empty string. For example, ("Home",
     * "abc", "None") publishes wifi_pwd_2G and wifi_pwd_5G as "". equals is called on security, so
     * it must not be null.
     */
    public void setWiFiCredential(String ssid, String password, String security){
        String pwd = password;
        if (security.equals("None")){
            pwd = "";
        }
        HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
        hashMap.put(WIFI_SSID_2G, ssid);//wifi_ssid_2G
        hashMap.put(WIFI_SSID_5G, ssid);//wifi_ssid_5G
        hashMap.put(WIFI_PWD_2G, pwd);//wifi_pwd_2G
        hashMap.put(WIFI_PWD_5G, pwd);//wifi_pwd_5G
        hashMap.put(WIFI_ENCRYPTION_2G, security);//wifi_encryption_2G
        hashMap.put(WIFI_ENCRYPTION_5G, security);//wifi_encryption_5G
        publishDesired(hashMap);
    }

    public void setAutoFwUpdate(boolean enable){
        HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
        hashMap.put(AUTO_FW_UPDATE, enable);
        publishDesired(hashMap);
    }

    public void setResetWebGuiPwd(boolean reset){
        HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
        hashMap.put(RESET_WEB_GUI_PWD, reset);
        publishDesired(hashMap);
    }

    public void setBlkClients(List<BlkClient> blkClients){
        HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
        // blk_enable is sent as true every time, so sending a list also turns parental control on,
        // even when the list is empty.
        hashMap.put(PARENTAL_CONTROL_ENABLE, true);//blk_enable
        hashMap.put(PARENTAL_CONTROL_CLIENTS, blkClients);//blk_clients
        publishDesired(hashMap);
    }

    /**
     * The list object itself goes into the map and is serialized with the rest of the message when
     * the builder converts it to JSON.
     */
    public void setMeshNode(List<DesiredMeshNode> meshNodeList){
        HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
        hashMap.put(MESH_NODE, meshNodeList);
        publishDesired(hashMap);
    }

}
