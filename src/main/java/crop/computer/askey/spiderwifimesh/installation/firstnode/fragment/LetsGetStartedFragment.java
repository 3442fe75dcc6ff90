/*
 * Shows a setup screen made of an illustration loaded through ImageLoadHelper and a subtitle
 * styled with the shared fonts. The image is bound and loaded in onCreateView, fonts are applied
 * in onActivityCreated after the view exists, and onDestroyView clears the image, nulls the
 * reference and requests a garbage collection.
 */
package crop.computer.askey.spiderwifimesh.installation.firstnode.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.helper.ImageLoadHelper;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;

public class LetsGetStartedFragment extends Fragment {
    private static final String TAG = LetsGetStartedFragment.class.getSimpleName();
    private TextView subtitle;
    private ImageView img;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup)this.getView());
        // Depends on onCreateView having run first, since subtitle is assigned there; the light
        // face is set after the blanket replacement so it is the one that stays.
        TextFontHelper.setSpecialFonts(getActivity().getAssets(),subtitle,"Light");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lets_get_started, container, false);
        img = (ImageView) view.findViewById(R.id.img_manual);
        ImageLoadHelper.loadBitmap(getContext(),img,getResources(), R.drawable.lets_get_started);
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting resource 0 removes the drawable so the view no longer keeps the bitmap alive;
        // nulling img means a recreated view binds a fresh reference.
        img.setImageResource(0);
        img = null;
        Runtime.getRuntime().gc();
    }
}
