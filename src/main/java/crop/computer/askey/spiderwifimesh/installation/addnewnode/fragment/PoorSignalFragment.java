/*
 * Shows the test_connection illustration with a subtitle, inflated from fragment_poor_signal.
 * References are taken in onCreateView, fonts are set in onActivityCreated once the view exists,
 * and the image is freed in onDestroyView.
 */
package crop.computer.askey.spiderwifimesh.installation.addnewnode.fragment;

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

public class PoorSignalFragment extends Fragment {

    private ImageView imageView;
    private TextView subtitle;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called after onCreateView, so the root view and subtitle exist. Regular is given to the
        // whole view first, then Light to subtitle, so the subtitle keeps Light.
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup) getView());

        TextFontHelper.setSpecialFonts(getActivity().getAssets(), subtitle, "Light");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poor_signal, container, false);

        imageView = (ImageView) view.findViewById(R.id.img_manual);
        ImageLoadHelper.loadBitmap(getContext(), imageView, getResources(), R.drawable.test_connection);

        subtitle = (TextView) view.findViewById(R.id.subtitle);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the drawable and the field reference so the bitmap can be reclaimed after the view
        // is destroyed, then requests a garbage collection.
        imageView.setImageResource(0);
        imageView = null;
        Runtime.getRuntime().gc();
    }
}
