/*
 * Static helpers: an RSSI-to-level mapping, dp-to-pixel scaling, conversions between hours, dial
 * rotation angles and clock text, quote stripping, and a yes/no exit dialog. On the dial 15
 * degrees is one hour, and each degree is 4 minutes.
 */
package crop.computer.askey.spiderwifimesh.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import crop.computer.askey.spiderwifimesh.R;

public class Utility {
    /**
     * 360 degrees times 4 minutes gives 1440 minutes, one full day.
     */
    public final static float MINS_PER_ANGLE = 4.0f;
    public final static float EPSILON = 0.05F; // 用於比較兩個float值

    public static int signalLevel(int rssi){
        int level = 5;
        // Example: -45 fails >= -40 but passes >= -50, giving 3; exactly -65 falls to 1 because
        // the level 2 test is strict.
        if(rssi >= -30)
            level = 5;
        else if(rssi >= -40)
            level = 4;
        else if(rssi >= -50)
            level = 3;
        else if(rssi > -65)
            level = 2;
        else
            level = 1;

        return level;
    }

    public static boolean changeWifiSetting(String ssid, String pushkey){
        return false;
    }

    public static int covertPx(int sizeinDp, Context context){
        int size = sizeinDp;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int scale =-1;
        if(displayMetrics!=null)
            scale = displayMetrics.densityDpi;
        if(scale>0)
            size = sizeinDp * scale / 160;
        return size;
    }

    public static int covertAngle(int hour){
        int rotate = -90;
        // Hour 6 gives 0 and hour 12 gives 90; hours outside 0 to 23 get -90, the same as hour 0.
        if(hour>=0 && hour<=23){
            int angle = 360/24;
            rotate = hour * angle - 90;
        }
        return rotate;
    }

    public static int convertHour(float rotate){
        // Reverses covertAngle: 90 becomes (90+90)/15 = hour 12, and truncation drops partial
        // hours.
        rotate = (rotate + 90) % 360;
        if(rotate < 0) rotate += 360;
        int hour = (int) rotate;
        hour /= 15;
        return hour;
    }

    public static String covertTime(float rotate, boolean periodMode){
        if(!periodMode)
            rotate += 90;
        // In period mode there is no 90 offset and exactly 360 skips the modulo, so a full turn
        // gives 1440 minutes and reads 24 HR rather than 00.
        if(!periodMode || rotate != 360) {
            rotate =  rotate % 360;
            if(rotate < 0) rotate += 360;
        }
        // Clock example: rotate 0 becomes 90, then 360 minutes, giving 06:00.
        rotate *= MINS_PER_ANGLE;
        String h = covertStr(rotate/60);
        String m = covertStr(rotate%60);

        return periodMode ? h+" HR " : h+":"+m;
    }

    private static String covertStr(float number){
        int _number = (int) number;
        return _number < 10 ? "0"+_number : ""+_number;
    }

    public static String removeQuaMarIfExist(String str){
        // Null or empty input returns an empty string; otherwise every double quote is removed
        // wherever it appears.
        if(str == null || str.length() == 0)
            return "";
        if(str.contains("\""))
            str = str.replace("\"", "");
        return str;
    }

    /**
     * Yes dismisses the dialog and finishes the given activity; No only dismisses.
     */
    public static void backButtonDialog(final AppCompatActivity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(R.string.dialog_message);
        builder.setTitle(R.string.dialog_title);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
