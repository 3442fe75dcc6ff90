package crop.computer.askey.spiderwifimesh.dashboard.model;

import crop.computer.askey.spiderwifimesh.R;

/**
 * Maps the numeric device-type codes to display names and drawables. Codes outside 1..16,
 * including DEFAULT_TYPE 0, fall back to the default entry.
 */
public class ClientType {
    public static final int DEFAULT_TYPE = 0;
    public static final int BRIDGE       = 1;
    public static final int BULB         = 2;
    public static final int BUTTON       = 3;
    public static final int CONSOLE      = 4;
    public static final int IP_CAM       = 5;
    public static final int IP_PHONE     = 6;
    public static final int MESH_NODE    = 7;
    public static final int PC_MAC       = 8;
    public static final int PRINTER      = 9;
    public static final int REPEATER     = 10;
    public static final int SET_TOP_BOX  = 11;
    public static final int SMARTPHONE   = 12;
    public static final int SPEAKER      = 13;
    public static final int SWITCH       = 14;
    public static final int TABLET       = 15;
    public static final int TV           = 16;

    /**
     * Returns an English display label. The case labels are raw numbers that must stay in step
     * with the constants above.
     */
    public static String getName(int type) {
        String name;
        switch (type) {
            case 1:
                name = "Bridge";
                break;
            case 2:
                name = "Bulb";
                break;
            case 3:
                name = "Button";
                break;
            case 4:
                name = "Console";
                break;
            case 5:
                name = "IP Camera";
                break;
            case 6:
                name = "IP Phone";
                break;
            case 7:
                name = "Mesh Node";
                break;
            case 8:
                name = "PC/Mac";
                break;
            case 9:
                name = "Printer";
                break;
            case 10:
                name = "Repeater";
                break;
            case 11:
                name = "Set Top Box";
                break;
            case 12:
                name = "Smart Phone";
                break;
            case 13:
                name = "Speaker";
                break;
            case 14:
                name = "Switch";
                break;
            case 15:
                name = "Tablet";
                break;
            case 16:
                name = "TV";
                break;
            default:
                name = "Default";
                break;
        }
        return name;
    }

    /**
     * Returns the drawable resource ID for the normal icon, and any unknown type falls back to
     * ic_devices_default.
     */
    public static int getDeviceIcon(int type) {
        int drawableId;
        switch (type) {
            case 1:
                drawableId = R.drawable.ic_devices_bridge;
                break;
            case 2:
                drawableId = R.drawable.ic_devices_bulb;
                break;
            case 3:
                drawableId = R.drawable.ic_devices_button;
                break;
            case 4:
                drawableId = R.drawable.ic_devices_console;
                break;
            case 5:
                drawableId = R.drawable.ic_devices_ipcam;
                break;
            case 6:
                drawableId = R.drawable.ic_devices_ipphone;
                break;
            case 7:
                drawableId = R.drawable.ic_devices_meshnode;
                break;
            case 8:
                drawableId = R.drawable.ic_devices_pc_mac;
                break;
            case 9:
                drawableId = R.drawable.ic_devices_printer;
                break;
            case 10:
                drawableId = R.drawable.ic_devices_repeater;
                break;
            case 11:
                drawableId = R.drawable.ic_devices_settopbox;
                break;
            case 12:
                drawableId = R.drawable.ic_devices_smartphone;
                break;
            case 13:
                drawableId = R.drawable.ic_devices_speaker;
                break;
            case 14:
                drawableId = R.drawable.ic_devices_switch;
                break;
            case 15:
                drawableId = R.drawable.ic_devices_tablet;
                break;
            case 16:
                drawableId = R.drawable.ic_devices_tv;
                break;
            default:
                drawableId = R.drawable.ic_devices_default;
                break;
        }
        return drawableId;
    }


    /**
     * Returns the offline drawable for the type, and unknown types get ic_devices_default_offline.
     */
    public static int getDeviceOffLineIcon(int type) {
        int drawableId;
        switch (type) {
            case 1:
                drawableId = R.drawable.ic_devices_bridge_offline;
                break;
            case 2:
                drawableId = R.drawable.ic_devices_bulb_offline;
                break;
            case 3:
                drawableId = R.drawable.ic_devices_button_offline;
                break;
            case 4:
                drawableId = R.drawable.ic_devices_console_offline;
                break;
            case 5:
                drawableId = R.drawable.ic_devices_ipcam_offline;
                break;
            case 6:
                drawableId = R.drawable.ic_devices_ipphone_offline;
                break;
            case 7:
                drawableId = R.drawable.ic_devices_meshnode_offline;
                break;
            case 8:
                drawableId = R.drawable.ic_devices_pc_mac_offline;
                break;
            case 9:
                drawableId = R.drawable.ic_devices_printer_offline;
                break;
            case 10:
                drawableId = R.drawable.ic_devices_repeater_offline;
                break;
            case 11:
                drawableId = R.drawable.ic_devices_settopbox_offline;
                break;
            case 12:
                drawableId = R.drawable.ic_devices_smartphone_offline;
                break;
            case 13:
                drawableId = R.drawable.ic_devices_speaker_offline;
                break;
            case 14:
                drawableId = R.drawable.ic_devices_switch_offline;
                break;
            case 15:
                drawableId = R.drawable.ic_devices_tablet_offline;
                break;
            case 16:
                drawableId = R.drawable.ic_devices_tv_offline;
                break;
            default:
                drawableId = R.drawable.ic_devices_default_offline;
                break;
        }
        return drawableId;
    }
    /**
     * Returns the online drawable for the type. Client.getRedIcon uses it to draw the
     * blocked-state icon.
     */
    public static int getDeviceOnlineIcon(int type) {
        int drawableId;
        switch (type) {
            case 1:
                drawableId = R.drawable.ic_devices_bridge_online;
                break;
            case 2:
                drawableId = R.drawable.ic_devices_bulb_online;
                break;
            case 3:
                drawableId = R.drawable.ic_devices_button_online;
                break;
            case 4:
                drawableId = R.drawable.ic_devices_console_online;
                break;
            case 5:
                drawableId = R.drawable.ic_devices_ipcam_online;
                break;
            case 6:
                drawableId = R.drawable.ic_devices_ipphone_online;
                break;
            case 7:
                drawableId = R.drawable.ic_devices_meshnode_online;
                break;
            case 8:
                drawableId = R.drawable.ic_devices_pc_mac_online;
                break;
            case 9:
                drawableId = R.drawable.ic_devices_printer_online;
                break;
            case 10:
                drawableId = R.drawable.ic_devices_repeater_online;
                break;
            case 11:
                drawableId = R.drawable.ic_devices_settopbox_online;
                break;
            case 12:
                drawableId = R.drawable.ic_devices_smartphone_online;
                break;
            case 13:
                drawableId = R.drawable.ic_devices_speaker_online;
                break;
            case 14:
                drawableId = R.drawable.ic_devices_switch_online;
                break;
            case 15:
                drawableId = R.drawable.ic_devices_tablet_online;
                break;
            case 16:
                drawableId = R.drawable.ic_devices_tv_online;
                break;
            default:
                drawableId = R.drawable.ic_devices_default_online;
                break;
        }
        return drawableId;
    }
}
