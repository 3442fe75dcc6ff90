package crop.computer.askey.spiderwifimesh.dashboard.helper;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * This helper is used for some dispatch of Window for different phone model.
 */
public class ScreenHelper {
    public static void keepScreenOn(Activity context) {
        // Passing the same value as flags and mask turns this flag on and leaves the other window
        // flags as they were.
        context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void keepScreenFull(Activity context) {
        // This hides the status bar entirely, unlike keepLayoutFull on API 21 and above, which
        // keeps it visible.
        context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * On API 21 and above, lays the content out behind a nearly transparent status bar;
     * below that, falls back to full screen.
     */
    public static void keepLayoutFull(Activity context) {
        //Now the WindowLayout could extend its height to fullScreen.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = context.getWindow().getDecorView();
            // LAYOUT_STABLE keeps the content insets fixed when system bars change. Content is
            // drawn under the status bar, so the layout must leave room for it.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            // An alpha of 0x06 keeps the status bar almost fully transparent over the content.
            context.getWindow().setStatusBarColor(Color.parseColor("#06000000"));
        } else {
            keepScreenFull(context);
        }
    }
}
