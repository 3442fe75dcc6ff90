/*
 * Shows an illustration and a subtitle inflated from fragment_out_of_range. The view and its
 * references are built in onCreateView, fonts are applied in onActivityCreated after the view
 * exists, and the image is let go in onDestroyView.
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

public class OutOfRangeFragment extends Fragment {

    private ImageView imageView;
    private TextView subtitle;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getView() and subtitle are already set. The Light override
        // on subtitle comes after the Regular pass over the root view, so it is the last font
        // applied.
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup) getView());

        TextFontHelper.setSpecialFonts(getActivity().getAssets(), subtitle, "Light");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_out_of_range, container, false);

        imageView = (ImageView) view.findViewById(R.id.img_manual);
        ImageLoadHelper.loadBitmap(getContext(), imageView, getResources(), R.drawable.test_connection);

        subtitle = (TextView) view.findViewById(R.id.subtitle);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the drawable and drops the field so the bitmap can be collected once the view is
        // gone, then requests a garbage collection.
        imageView.setImageResource(0);
        imageView = null;
        Runtime.getRuntime().gc();
    }
}
