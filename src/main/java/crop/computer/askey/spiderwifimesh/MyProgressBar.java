/*
 * Dialog holding a bare ProgressBar that the back key cannot dismiss, on a transparent window so
 * that only the spinner shows.
 */
package crop.computer.askey.spiderwifimesh;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * A modal spinner shown while the screen waits for the router.
 */
public class MyProgressBar extends Dialog {

    public MyProgressBar(Activity activity) {
        super(activity);
        setContentView(new ProgressBar(activity));
        setCancelable(false);
        // getWindow can return null, and the background is set only when a window exists.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
