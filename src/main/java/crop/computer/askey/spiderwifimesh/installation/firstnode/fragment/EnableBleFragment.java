/*
 * Inflates a static text-only screen and styles it, with the regular face on every text view and
 * then the light face on the subtitle.
 */
package crop.computer.askey.spiderwifimesh.installation.firstnode.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;

public class EnableBleFragment extends Fragment {
    private TextView subtitle;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup)this.getView());
        // subtitle is bound in onCreateView, which the framework runs before this method, so it is
        // non-null here.
        TextFontHelper.setSpecialFonts(getActivity().getAssets(),subtitle,"Light");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enable_ble, container, false);

        subtitle = (TextView) view.findViewById(R.id.subtitle);

        return view;
    }
}
