/*
 * Maps an integer device-type code to an English label and to three drawable resource IDs: a base
 * icon, an offline variant and an online variant. Client keeps the code in its type field and
 * calls getDeviceIcon from getIcon and getDeviceOnlineIcon from getRedIcon. The four lookups are
 * independent static switches over the same sixteen non-default codes. Each one sends any other
 * value, including DEFAULT_TYPE, to a default entry, so no lookup throws for an unknown code.
 */
package crop.computer.askey.spiderwifimesh.dashboard.model;

import crop.computer.askey.spiderwifimesh.R;

public class ClientType {
    /**
     * Codes are plain ints rather than an enum, so any int can be passed in; 0 is also the value
     * Client.checkLocalNameAndType falls back to when no type is stored. A new code needs a case
     * in all four switches below, or it silently gets the default label and icons.
     */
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
     * Returns an English display label.
     */
    public static String getName(int type) {
        String name;
        switch (type) {
            case BRIDGE:
                name = "Bridge";
                break;
            case BULB:
                name = "Bulb";
                break;
            case BUTTON:
                name = "Button";
                break;
            case CONSOLE:
                name = "Console";
                break;
            case IP_CAM:
                name = "IP Camera";
                break;
            case IP_PHONE:
                name = "IP Phone";
                break;
            case MESH_NODE:
                name = "Mesh Node";
                break;
            case PC_MAC:
                name = "PC/Mac";
                break;
            case PRINTER:
                name = "Printer";
                break;
            case REPEATER:
                name = "Repeater";
                break;
            case SET_TOP_BOX:
                name = "Set Top Box";
                break;
            case SMARTPHONE:
                name = "Smart Phone";
                break;
            case SPEAKER:
                name = "Speaker";
                break;
            case SWITCH:
                name = "Switch";
                break;
            case TABLET:
                name = "Tablet";
                break;
            case TV:
                name = "TV";
                break;
            // Reached by DEFAULT_TYPE and by every code outside 1 to 16.
            default:
                name = "Default";
                break;
        }
        return name;
    }

    /**
     * Returns an R.drawable ID, an int from the Android build, for the base icon. Example:
     * getDeviceIcon(PRINTER) goes through case 9 to ic_devices_printer. Client.getIcon calls this
     * on every access, and Client's JSONObject constructor calls it while type is still 0, which
     * gives ic_devices_default.
     */
    public static int getDeviceIcon(int type) {
        int drawableId;
        switch (type) {
            case BRIDGE:
                drawableId = R.drawable.ic_devices_bridge;
                break;
            case BULB:
                drawableId = R.drawable.ic_devices_bulb;
                break;
            case BUTTON:
                drawableId = R.drawable.ic_devices_button;
                break;
            case CONSOLE:
                drawableId = R.drawable.ic_devices_console;
                break;
            case IP_CAM:
                drawableId = R.drawable.ic_devices_ipcam;
                break;
            case IP_PHONE:
                drawableId = R.drawable.ic_devices_ipphone;
                break;
            case MESH_NODE:
                drawableId = R.drawable.ic_devices_meshnode;
                break;
            case PC_MAC:
                drawableId = R.drawable.ic_devices_pc_mac;
                break;
            case PRINTER:
                drawableId = R.drawable.ic_devices_printer;
                break;
            case REPEATER:
                drawableId = R.drawable.ic_devices_repeater;
                break;
            case SET_TOP_BOX:
                drawableId = R.drawable.ic_devices_settopbox;
                break;
            case SMARTPHONE:
                drawableId = R.drawable.ic_devices_smartphone;
                break;
            case SPEAKER:
                drawableId = R.drawable.ic_devices_speaker;
                break;
            case SWITCH:
                drawableId = R.drawable.ic_devices_switch;
                break;
            case TABLET:
                drawableId = R.drawable.ic_devices_tablet;
                break;
            case TV:
                drawableId = R.drawable.ic_devices_tv;
                break;
            default:
                // Every unmapped code shares this icon, so an unexpected code shows as a generic
                // device instead of failing.
                drawableId = R.drawable.ic_devices_default;
                break;
        }
        return drawableId;
    }


    /**
     * Same case layout as getDeviceIcon, but each code picks its _offline drawable; the three icon
     * lookups stay in step only while each code has a case in all of them.
     */
    public static int getDeviceOffLineIcon(int type) {
        int drawableId;
        switch (type) {
            case BRIDGE:
                drawableId = R.drawable.ic_devices_bridge_offline;
                break;
            case BULB:
                drawableId = R.drawable.ic_devices_bulb_offline;
                break;
            case BUTTON:
                drawableId = R.drawable.ic_devices_button_offline;
                break;
            case CONSOLE:
                drawableId = R.drawable.ic_devices_console_offline;
                break;
            case IP_CAM:
                drawableId = R.drawable.ic_devices_ipcam_offline;
                break;
            case IP_PHONE:
                drawableId = R.drawable.ic_devices_ipphone_offline;
                break;
            case MESH_NODE:
                drawableId = R.drawable.ic_devices_meshnode_offline;
                break;
            case PC_MAC:
                drawableId = R.drawable.ic_devices_pc_mac_offline;
                break;
            case PRINTER:
                drawableId = R.drawable.ic_devices_printer_offline;
                break;
            case REPEATER:
                drawableId = R.drawable.ic_devices_repeater_offline;
                break;
            case SET_TOP_BOX:
                drawableId = R.drawable.ic_devices_settopbox_offline;
                break;
            case SMARTPHONE:
                drawableId = R.drawable.ic_devices_smartphone_offline;
                break;
            case SPEAKER:
                drawableId = R.drawable.ic_devices_speaker_offline;
                break;
            case SWITCH:
                drawableId = R.drawable.ic_devices_switch_offline;
                break;
            case TABLET:
                drawableId = R.drawable.ic_devices_tablet_offline;
                break;
            case TV:
                drawableId = R.drawable.ic_devices_tv_offline;
                break;
            default:
                drawableId = R.drawable.ic_devices_default_offline;
                break;
        }
        return drawableId;
    }
    /**
     * Picks the _online drawable for each code; Client.getRedIcon returns this value without
     * reading its own isRedIcon flag. Example: getDeviceOnlineIcon(TV) gives ic_devices_tv_online,
     * and getDeviceOnlineIcon(0) gives ic_devices_default_online.
     */
    public static int getDeviceOnlineIcon(int type) {
        int drawableId;
        switch (type) {
            case BRIDGE:
                drawableId = R.drawable.ic_devices_bridge_online;
                break;
            case BULB:
                drawableId = R.drawable.ic_devices_bulb_online;
                break;
            case BUTTON:
                drawableId = R.drawable.ic_devices_button_online;
                break;
            case CONSOLE:
                drawableId = R.drawable.ic_devices_console_online;
                break;
            case IP_CAM:
                drawableId = R.drawable.ic_devices_ipcam_online;
                break;
            case IP_PHONE:
                drawableId = R.drawable.ic_devices_ipphone_online;
                break;
            case MESH_NODE:
                drawableId = R.drawable.ic_devices_meshnode_online;
                break;
            case PC_MAC:
                drawableId = R.drawable.ic_devices_pc_mac_online;
                break;
            case PRINTER:
                drawableId = R.drawable.ic_devices_printer_online;
                break;
            case REPEATER:
                drawableId = R.drawable.ic_devices_repeater_online;
                break;
            case SET_TOP_BOX:
                drawableId = R.drawable.ic_devices_settopbox_online;
                break;
            case SMARTPHONE:
                drawableId = R.drawable.ic_devices_smartphone_online;
                break;
            case SPEAKER:
                drawableId = R.drawable.ic_devices_speaker_online;
                break;
            case SWITCH:
                drawableId = R.drawable.ic_devices_switch_online;
                break;
            case TABLET:
                drawableId = R.drawable.ic_devices_tablet_online;
                break;
            case TV:
                drawableId = R.drawable.ic_devices_tv_online;
                break;
            default:
                // Fallback for DEFAULT_TYPE and every unmapped code, matching the defaults of the
                // other two icon lookups.
                drawableId = R.drawable.ic_devices_default_online;
                break;
        }
        return drawableId;
    }
}
