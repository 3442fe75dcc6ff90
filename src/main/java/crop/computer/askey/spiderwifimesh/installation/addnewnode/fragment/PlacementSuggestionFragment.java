/*
 * Shows the place_in_range_suggestion illustration with a subtitle, inflated from
 * fragment_placement_suggestion. onCreateView builds the view and keeps its references,
 * onActivityCreated then sets fonts on it, and onDestroyView releases the image.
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

public class PlacementSuggestionFragment extends Fragment {

    private ImageView img;
    private TextView subtitle;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned. The root view gets
        // Roboto Regular, then subtitle is switched to Light, in that order so Light is applied
        // last.
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup) getView());

        TextFontHelper.setSpecialFonts(getActivity().getAssets(), subtitle, "Light");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_placement_suggestion, container, false);

        img = (ImageView) view.findViewById(R.id.img_manual);
        ImageLoadHelper.loadBitmap(getContext(), img, getResources(), R.drawable.place_in_range_suggestion);

        subtitle = (TextView) view.findViewById(R.id.subtitle);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Sets the image to resource 0 and nulls the field so the loaded bitmap is no longer held,
        // then asks the runtime to collect garbage.
        img.setImageResource(0);
        img = null;
        Runtime.getRuntime().gc();
    }
}
