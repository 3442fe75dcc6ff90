/*
 * Shows a text-only fragment from fragment_setup_another_mesh_node_fail, with no image to load or
 * release. The subtitle reference is kept in onCreateView and used in onActivityCreated, which
 * runs afterwards. There the subtitle gets the Light font after a Regular pass over the whole
 * view.
 */
package crop.computer.askey.spiderwifimesh.installation.addnewnode.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;

public class SetUpAnotherMeshNodeFailFragment extends Fragment {

    private TextView subtitle;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup) getView());

        TextFontHelper.setSpecialFonts(getActivity().getAssets(), subtitle, "Light");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_another_mesh_node_fail, container, false);

        subtitle = (TextView) view.findViewById(R.id.subtitle);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
