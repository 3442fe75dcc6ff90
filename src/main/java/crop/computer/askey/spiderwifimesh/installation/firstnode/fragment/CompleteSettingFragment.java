/*
 * Displays a setup screen made of an illustration loaded through ImageLoadHelper and a subtitle,
 * with the regular font applied to every text view and a light face on the subtitle. The image is
 * bound and loaded in onCreateView, fonts are set in onActivityCreated once the view exists, and
 * onDestroyView releases the image.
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

public class CompleteSettingFragment extends Fragment {
    private TextView subtitle;
    private ImageView imageView;

    @Override

    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup)this.getView());
        TextFontHelper.setSpecialFonts(getActivity().getAssets(),subtitle,"Light");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_complete_setting, container, false);
        imageView = (ImageView) view.findViewById(R.id.img_manual);
        ImageLoadHelper.loadBitmap(getContext(),imageView,getResources(), R.drawable.complete_setting);
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resource id 0 clears the drawable so the view no longer holds the bitmap; the field is
        // then nulled and a garbage collection is requested, which the runtime may ignore.
        imageView.setImageResource(0);
        imageView = null;
        Runtime.getRuntime().gc();
    }
}
