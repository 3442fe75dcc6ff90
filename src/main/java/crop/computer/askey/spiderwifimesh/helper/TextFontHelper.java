/*
 * Applies typefaces to TextViews. An instance holds one typeface and pushes it through a whole
 * view tree recursively. The static method picks a Roboto font file from the assets by style name
 * and sets it on a single TextView.
 */
package crop.computer.askey.spiderwifimesh.helper;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextFontHelper {
    private Typeface typeface;

    public TextFontHelper(Typeface typeface) {
        this.typeface = typeface;
    }

    public TextFontHelper(AssetManager assets, String assetsFontFileName) {
        // createFromAsset throws a RuntimeException when the named font asset cannot be found.
        typeface = Typeface.createFromAsset(assets, assetsFontFileName);
    }

    public void replaceFonts(ViewGroup viewTree) {
        View child;
        for(int i = 0; i < viewTree.getChildCount(); ++i) {
            child = viewTree.getChildAt(i);
            // ViewGroups are checked first and searched recursively. Any TextView subclass, such
            // as a Button or an EditText, also gets the typeface.
            if(child instanceof ViewGroup) {
                replaceFonts((ViewGroup)child);
            } else if(child instanceof TextView) {
                ((TextView)child).setTypeface(typeface);
            }
        }
    }

    public static void setSpecialFonts(AssetManager assets, TextView v, String font){
        if (v != null) {
            Typeface tf;

            // A null font makes this switch throw a NullPointerException. Any name other than the
            // three listed falls back to Regular, and each call loads a new Typeface from the
            // assets.
            switch (font) {
                case "Medium":
                    tf = Typeface.createFromAsset(assets, "fonts/Roboto-Medium.ttf");
                    break;
                case "Light":
                    tf = Typeface.createFromAsset(assets, "fonts/Roboto-Light.ttf");
                    break;
                case "LightItalic":
                    tf = Typeface.createFromAsset(assets, "fonts/Roboto-LightItalic.ttf");
                    break;
                default:
                    tf = Typeface.createFromAsset(assets, "fonts/Roboto-Regular.ttf");
                    break;
            }

            v.setTypeface(tf);
        }
    }
}
