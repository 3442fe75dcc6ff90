/*
 * loadBitmap decodes the resource twice. The first pass reads only its size; the second decodes
 * the pixels at the power-of-two sample size that calculateInSampleSize picks against the display
 * width and height.
 */
package crop.computer.askey.spiderwifimesh.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Loads a large illustration sampled down to the display size, so that it fits in memory.
 */
public class ImageLoadHelper {

    public static void loadBitmap(Context context, ImageView imageView, Resources res, int drawableId) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode returns no bitmap and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, drawableId, options);
        options.inSampleSize = calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
        options.inJustDecodeBounds = false;
        imageView.setImageBitmap(BitmapFactory.decodeResource(res, drawableId, options));
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Keeps doubling while the halved size still covers both display sides. For example, a
        // 4320x7680 image on a 1080x1920 display goes to 2, then 4, and stops before 8 because 540
        // is less than 1080.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
