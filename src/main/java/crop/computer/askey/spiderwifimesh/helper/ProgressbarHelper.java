package crop.computer.askey.spiderwifimesh.helper;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ProgressBar;

/**
 * The handle of progress bar
 */
public class ProgressbarHelper {

    private static String TAG = ProgressbarHelper.class.getSimpleName();


    /**
     * Initialize and set the color of progress bar
     *
     * @param activity    activity
     * @param progressBar progress bar
     * @param colorId     color id
     */
    public static void initProgressbar(Activity activity, ProgressBar progressBar, @ColorRes int colorId) {
        // Below Lollipop, the drawable is wrapped with DrawableCompat so the tint takes effect.
        // From Lollipop on, a color filter is set directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(activity, colorId));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            // SRC_IN paints every non-transparent pixel in the given color and keeps the
            // drawable's alpha.
            progressBar.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(activity, colorId), PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * make the progress bar visible
     *
     * @param progressBar
     */
    public static void showProgressbar(ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * make the progress bar gone
     *
     * @param progressBar
     */
    public static void goneProgressbar(ProgressBar progressBar) {
        // Only a VISIBLE bar changes. An INVISIBLE bar stays INVISIBLE and is not set to GONE.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }


}
