/*
 * Holds one block-list entry for a client: mode, name, MAC, a seven-slot int schedule, a pause
 * flag and a date string, all in public fields. It is read from JSON under the blk_* keys or built
 * from values, and Client extends it, which equals uses to match entries to clients by MAC.
 */
package crop.computer.askey.spiderwifimesh.dashboard.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlkClient implements Serializable {
    private static final String TAG = BlkClient.class.getSimpleName();

    public static final String INDEFINITE = "indefinite";
    public static final String ON_SCHEDULE = "on schedule";
    public static final String FOR_TODAY = "for today";

    private final String BLK_CLIENTS_MODE = "blk_mode";

    private final String BLK_CLIENTS_NAME = "blk_name";
    private final String BLK_CLIENTS_SKD = "blk_sch";

    private final String BLK_CLIENTS_MAC ="blk_mac";
    private final String BLK_CLIENTS_PAUSE ="blk_pause";
    private final String BLK_CLIENTS_DATE = "blk_date";

    public String blk_mode = "";
    public String blk_name = "";
    public String blk_mac = "";
    public int[] blk_sch = new int[7];
    public boolean blk_pause = false;
    public String blk_date = "01:01";

    /**
     * Absent keys give "" or false; a missing blk_date becomes "", not the field default "01:01".
     * Schedule values fill from index 0: [1,0,1] yields {1,0,1,0,0,0,0}, and more than seven throw
     * ArrayIndexOutOfBoundsException.
     */
    public BlkClient(JSONObject jo) throws JSONException {
        blk_mode = jo.has(BLK_CLIENTS_MODE) ? jo.getString(BLK_CLIENTS_MODE) : "";
        blk_name = jo.has(BLK_CLIENTS_NAME) ? jo.getString(BLK_CLIENTS_NAME) : "";
        blk_mac = jo.has(BLK_CLIENTS_MAC) ? jo.getString(BLK_CLIENTS_MAC) : "";
        blk_pause = jo.has(BLK_CLIENTS_PAUSE) ? jo.getBoolean(BLK_CLIENTS_PAUSE) : false;
        blk_date = jo.has(BLK_CLIENTS_DATE) ? jo.getString(BLK_CLIENTS_DATE) : "";
        JSONArray blkJsonArray = jo.has(BLK_CLIENTS_SKD) ? jo.getJSONArray(BLK_CLIENTS_SKD) : new JSONArray();
        for (int i = 0; i < blkJsonArray.length(); i++) {
            this.blk_sch[i] = blkJsonArray.getInt(i);
        }
    }

    public BlkClient() {
    }

    /**
     * An empty blk_date becomes "01:01". The schedule array is stored itself, so the caller's
     * later changes show here.
     */
    public BlkClient(boolean blk_pause, String blk_mode, String blk_name, String blk_mac, int[] blk_sch, String blk_date) {
        this.blk_mode = blk_mode;
        this.blk_name = blk_name;
        this.blk_mac = blk_mac;
        this.blk_pause = blk_pause;
        this.blk_date = blk_date.length() == 0 ? "01:01" : blk_date;
        this.blk_sch = blk_sch;
    }
    public boolean isBlk_pause() {
        return blk_pause;
    }

    public String getBlk_mode() {
        return blk_mode;
    }

    public int[] getBlk_sch() {
        return blk_sch;
    }

    public String getBlk_mac() {
        return blk_mac;
    }

    @Override
    public boolean equals(Object that) {
        boolean equals = false;
        if (that instanceof Client) {
            Client thatObj = (Client) that;
            // A Client keeps its own MAC in mac; blk_mac is set only on block-list entries.
            String mac = this instanceof Client ? ((Client) this).getMac() : this.getBlk_mac();
            equals = (mac.equals(thatObj.getMac()));
        }
        return equals;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "<[mode]:%s, [name]:%s, [mac]:%s, [skd]:%s>, [pause]:%b, [day]:%s", blk_mode, blk_name, blk_mac, Arrays.toString(blk_sch), blk_pause, blk_date);
    }
}
