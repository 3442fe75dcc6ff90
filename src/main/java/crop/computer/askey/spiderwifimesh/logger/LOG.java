/*
 * Gates every log call on Constant.IS_LOG_ENABLE and passes the message through String.valueOf, so
 * a null msg is written as the text "null" instead of reaching Log as null.
 */
package crop.computer.askey.spiderwifimesh.logger;

import android.util.Log;

import crop.computer.askey.spiderwifimesh.constant.Constant;

/**
 * The app's log: writes through android.util.Log while Constant.IS_LOG_ENABLE is on.
 */
public class LOG {

    public static void d(String tag, String msg) {
        if (Constant.IS_LOG_ENABLE) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (Constant.IS_LOG_ENABLE) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (Constant.IS_LOG_ENABLE) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (Constant.IS_LOG_ENABLE) Log.e(tag, String.valueOf(msg));
    }
}
