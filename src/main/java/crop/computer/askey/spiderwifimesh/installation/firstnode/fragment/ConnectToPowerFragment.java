/*
 * Shows a power-connection instruction screen whose illustration depends on the host: one picture
 * under PrepareFirstNodeActivity and another under any other activity. Views are bound and the
 * image loaded in onCreateView, fonts are applied in onActivityCreated, and the image is released
 * in onDestroyView.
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
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.PrepareFirstNodeActivity;

public class ConnectToPowerFragment extends Fragment {
    private ImageView imageView;
    private TextView subtitle;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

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
        View view = inflater.inflate(R.layout.fragment_connect_to_power_framgent, container, false);
        imageView = (ImageView) view.findViewById(R.id.img_manual);
        // Checked each time the view is inflated, so a recreated view follows the current host's
        // type.
        if (getActivity() instanceof PrepareFirstNodeActivity) {
            ImageLoadHelper.loadBitmap(getContext(), imageView, getResources(), R.drawable.connect_to_power);
        } else {
            ImageLoadHelper.loadBitmap(getContext(), imageView, getResources(), R.drawable.connect_to_power_re);
        }
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing to resource 0 drops the view's reference to the loaded bitmap before the field
        // is nulled; the gc call only requests a collection.
        imageView.setImageResource(0);
        imageView = null;
        Runtime.getRuntime().gc();
    }
}
