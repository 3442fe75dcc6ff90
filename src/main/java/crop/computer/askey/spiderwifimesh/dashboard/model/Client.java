/*
 * Models one device attached to the mesh, built from a router JSON entry, from a block-list record
 * (BlkClient) or from explicit values, and works out a red-icon flag from the inherited blocking
 * fields. upDateBlkData copies blk_mode, blk_pause, blk_sch and blk_date from a fresh BlkClient
 * and then caches computeIsRedIcon in isRedIcon. In schedule mode that check tests the current
 * weekday and hour against a 24-bit daily mask. checkLocalNameAndType overlays a name and type
 * saved in SharedPreferences. getIcon and getRedIcon turn the type into drawable IDs through
 * ClientType.
 */
package crop.computer.askey.spiderwifimesh.dashboard.model;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Client extends BlkClient implements Serializable {
    private String TAG = Client.class.getSimpleName();

    /**
     * Keys the JSONObject constructor looks up in one connected-device entry; a missing key gives
     * a fallback value instead of an exception.
     */
    private final String MESH_NODE_CONN_DEVICE = "conn_clients";                // 連線裝置
    private final String MESH_NODE_CONN_DEVICE_MAC = "mac";                     // mac
    private final String MESH_NODE_CONN_DEVICE_NAME = "name";                   // name
    private final String MESH_NODE_CONN_DEVICE_IP = "ip";                       // ip
    private final String MESH_NODE_CONN_DEVICE_BAND = "band_name";              // band
    private final String MESH_NODE_CONN_DEVICE_TX_RATE = "tx_phyRate";          // tx phyRate
    private final String MESH_NODE_CONN_DEVICE_RX_RATE = "rx_phyRate";          // rx phyRate
    private final String MESH_NODE_CONN_DEVICE_CONN_MODE = "conn_mode";         // conn mode
    private final String MESH_NODE_CONN_DEVICE_RSSI = "rssi";                   // rssi
    private final String MESH_NODE_CONN_DEVICE_IS_GUEST = "guest_mode";         // is guest
    private final String MESH_NODE_CONN_DEVICE_LINK_TIME = "link_time";         // link time
    private final String DEFAULT_NAME = "Unknown Name";

    private String mac = "";
    private String ip = "";
    private String name = "";
    private int phyRate = 0;
    private boolean isGuest = false;
    private String linkTime = "";
    private String bandName = "";
    private String connectedMeshMac = "";
    private boolean is5G = false;
    /**
     * ClientType code, where 0 is DEFAULT_TYPE; getIcon and getRedIcon map it to drawables on each
     * call, so changing it is enough to change the icon.
     */
    private int type = 0;
    private int icon = 0;
    private int rssi = 0;
    private int deviceType = 0;
    private boolean hasBlk = false;
    private boolean isOnline = true;

    /**
     * Cached result of computeIsRedIcon, refreshed only by upDateBlkData or setRedIcon; it does
     * not change on its own when the hour or day moves on.
     */
    private boolean isRedIcon = false;

    public boolean isHasBlk() {
        return hasBlk;
    }

    public void setHasBlk(boolean hasBlk) {
        this.hasBlk = hasBlk;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public String getLinkTime() {
        return linkTime;
    }

    public boolean is5G() {
        return is5G;
    }

    public String getBandName() {
        return bandName;
    }

    public String getConnectedMeshMac() {
        return connectedMeshMac;
    }

    public void setConnectedMeshMac(String connectedMeshMac) {
        this.connectedMeshMac = connectedMeshMac;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIcon() {
        icon = ClientType.getDeviceIcon(type);
        return icon;
    }

    public int getRedIcon() {
        return ClientType.getDeviceOnlineIcon(type);
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public int getPhyRate()
    {
        return phyRate;
    }

    public String getMac() {
        return mac;
    }

    public boolean isGuest() {
        return isGuest;
    }

    public boolean isRedIcon() {
        return isRedIcon;
    }

    /**
     * A paused block never yields red. Otherwise the mode decides: "on schedule" defers to
     * isInTime, "indefinite" and "for today" are always red, and any other mode string gives
     * false. blk_mode must be non-null when not paused, because a switch on a null String throws
     * NullPointerException.
     */
    private boolean computeIsRedIcon() {
        boolean isRed = false;

        // blk_pause是當前的一個狀態
        if (blk_pause == true) {
            isRed = false;
        } else {
            // 未被暫停時以blk_mode作為判斷依據
            switch (blk_mode) {
                case "on schedule":
                    isRed = isInTime();
                    break;
                case "indefinite":
                case "for today":
                    isRed = true;
                    break;
            }
        }
        return isRed;
    }

    /**
     * blk_sch holds one int per weekday, and its low 24 bits cover the hours, with the highest of
     * those bits standing for hour 0; a 0 bit means the hour is blocked. Example: a day value of 1
     * pads to 23 zeros followed by a 1, so every hour except 23 counts as blocked. A value wider
     * than 24 bits, or a negative one, yields a longer string and shifts the hour alignment, so
     * each mask must stay within 0 to 16777215.
     */
    private boolean isInTime() {
        // 1, 取得今天是星期幾
        int currentDaySkd = blk_sch[getCurrentDayOfWeek()];

        // 2, 取得現在是幾點
        int currentHourArea = getCurrentHour();

        // 3, 以二進位轉換
        String binary = String.format("%24s", Integer.toBinaryString(currentDaySkd)).replace(' ', '0');
        boolean isBlkTime;
        if (binary.charAt(currentHourArea) == '0')  {
            isBlkTime = true;
        } else {
            isBlkTime = false;
        }
        return isBlkTime;
    }

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the index is 0 to 6 and blk_sch needs
     * seven entries.
     */
    private int getCurrentDayOfWeek(){
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // 由於 sch 是星期天為一個禮拜的首天，所以須將 -1 處理
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    private int getCurrentHour() {
        final Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY);
    }

    public void setRedIcon(boolean redIcon) {
        isRedIcon = redIcon;
    }

    /**
     * Copies identity and blocking fields from a block record; blk_sch is assigned by reference,
     * so both objects share one array. isRedIcon is not computed here and stays false until
     * upDateBlkData runs.
     */
    public Client(BlkClient blkClient) {
        super();
        mac = blkClient.blk_mac;
        name = blkClient.blk_name;
        ip = "";
        this.blk_sch = blkClient.blk_sch;
        this.blk_pause = blkClient.blk_pause;
        this.blk_mode = blkClient.blk_mode;
        this.blk_date = blkClient.blk_date;
    }

    /**
     * Only the name and mesh MAC are set; mac stays empty and isOnline keeps its default of true.
     */
    public Client(String name, String meshMac) {
        this.connectedMeshMac = meshMac;
        this.name = name;
    }

    public Client(String mac, String ip,
                  String name, String linkTime, String bandName,
                  String connectedMeshMac, boolean is5G, int type,
                  int icon, int rssi, int phyRate, int deviceType, boolean isOnline,
                  boolean isInBlkTime, boolean hasBlk, String blkMode, int[]blkSch, boolean isGuest) {
        super();
        this.mac = mac;
        this.ip = ip;
        this.name = name;
        this.linkTime = linkTime;
        this.bandName = bandName;
        this.connectedMeshMac = connectedMeshMac;
        this.is5G = is5G;
        this.type = type;
        this.icon = icon;
        this.rssi = rssi;
        this.phyRate = phyRate;
        this.deviceType = deviceType;
        this.hasBlk = hasBlk;
        this.isOnline = isOnline;
        this.blk_sch = blkSch;
        this.blk_mode = blkMode;
        this.isGuest = isGuest;
    }

    /**
     * getInt or getBoolean throws JSONException when a present value cannot be converted. type is
     * still 0 at this point, so icon starts as the default drawable until getIcon recomputes it.
     */
    public Client(JSONObject jsonObject) throws JSONException {
        super();
        // 解析连线装置
        mac = jsonObject.has(MESH_NODE_CONN_DEVICE_MAC) ? jsonObject.getString(MESH_NODE_CONN_DEVICE_MAC): "";
        ip = jsonObject.has(MESH_NODE_CONN_DEVICE_IP) ? jsonObject.getString(MESH_NODE_CONN_DEVICE_IP): "";
        name = jsonObject.has(MESH_NODE_CONN_DEVICE_NAME) ? jsonObject.getString(MESH_NODE_CONN_DEVICE_NAME): DEFAULT_NAME;
        bandName = jsonObject.has(MESH_NODE_CONN_DEVICE_BAND) ? jsonObject.getString(MESH_NODE_CONN_DEVICE_BAND) : "";
        isGuest = jsonObject.has(MESH_NODE_CONN_DEVICE_IS_GUEST) ? jsonObject.getBoolean(MESH_NODE_CONN_DEVICE_IS_GUEST): false;
        phyRate = jsonObject.has(MESH_NODE_CONN_DEVICE_TX_RATE) ? jsonObject.getInt(MESH_NODE_CONN_DEVICE_TX_RATE): 0;
        linkTime = jsonObject.has(MESH_NODE_CONN_DEVICE_LINK_TIME) ? jsonObject.getString(MESH_NODE_CONN_DEVICE_LINK_TIME): "";
        rssi = jsonObject.has(MESH_NODE_CONN_DEVICE_RSSI) ? jsonObject.getInt(MESH_NODE_CONN_DEVICE_RSSI): 0;

        // Exact, case-sensitive match: only a band_name of "5G" sets is5G, so a value such as "5g"
        // gives false.
        is5G = bandName.equals("5G") ? true: false;
        icon = ClientType.getDeviceIcon(type);
    }

    /*
     * 建立离线Client
     */
    public static Client createOfflineBlkClient(BlkClient blkClient) {
        // Builds an offline entry marked as having a block: no IP, band or mesh MAC, default type,
        // zero counters, and a fresh seven-slot schedule so isInTime can index any weekday.
        return new Client(blkClient.blk_mac, "", blkClient.blk_name, "0:0:0:0", "", "", false, ClientType.DEFAULT_TYPE, 0, 0, 0, 0, false, false, true, "", new int[7], false);
    }

    /*
     * 尝试从SharedPreferences取出被修改过的名字做刷新
     */
    public void checkLocalNameAndType(Application application)
    {
        // Per-device overrides live in the "com.file.user" preferences, under keys made of the MAC
        // followed by "name" or "type".
        SharedPreferences sprfDevice = application.getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
        String prfName = PreferencesUtils.getStringSpfs(sprfDevice, mac + "name");
        int prfType = PreferencesUtils.getIntSpfs(sprfDevice, mac + "type");
        // An empty stored name keeps the current name. A stored type of 0 resets type to
        // DEFAULT_TYPE, which drops any type set earlier through setType.
        this.name = prfName.length() != 0 ? prfName : this.name;
        this.type = prfType != 0 ? prfType : ClientType.DEFAULT_TYPE;
    }

    /*
     * 更新BLK资料
     */
    public void upDateBlkData(BlkClient blkClient) {
        this.blk_mode = blkClient.blk_mode;
        this.blk_sch = blkClient.blk_sch;
        this.blk_pause = blkClient.blk_pause;
        this.blk_date = blkClient.blk_date;
        // This runs after all four blk fields are copied, because computeIsRedIcon reads them.
        this.isRedIcon = computeIsRedIcon();
    }

    public String toString() {
        return String.format(Locale.US, "client: %s / %s / %s / %s",
                mac,
                ip,
                type,
                isOnline() ? "online" : "offline");
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }
}
