/*
 * Shows an instruction image and a subtitle for powering up a mesh node. The image is decoded
 * through ImageLoadHelper when the view is created and released in onDestroyView. The subtitle
 * text is chosen on each resume from the hosting activity: the first-node string under
 * PrepareFirstNodeActivity, and the another-node string under any other host.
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

public class PowerUpMeshNodeFragment extends Fragment {

    private ImageView img;
    private TextView subtitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextFontHelper tfc = new TextFontHelper(getActivity().getAssets(),"fonts/Roboto-Regular.ttf");
        tfc.replaceFonts((ViewGroup) getView());

        // subtitle is assigned in onCreateView, which runs before onActivityCreated, so it is
        // non-null here.
        TextFontHelper.setSpecialFonts(getActivity().getAssets(),subtitle,"Light");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_power_up_mesh_node, container, false);

        img = (ImageView) view.findViewById(R.id.img_manual);
        ImageLoadHelper.loadBitmap(getContext(), img, getResources(), R.drawable.power_up_node);

        subtitle = (TextView) view.findViewById(R.id.subtitle);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Decided by the host's runtime type, so the same fragment serves both flows. For example,
        // under PrepareFirstNodeActivity it shows fragment_power_up_first_node_subtitle.
        if(getActivity() instanceof PrepareFirstNodeActivity){
            subtitle.setText(R.string.fragment_power_up_first_node_subtitle);
        }else{
            subtitle.setText(R.string.fragment_power_up_another_node_subtitle);
        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resource id 0 clears the drawable, releasing the bitmap loaded in onCreateView. The
        // field is then nulled and a collection is requested; the JVM treats Runtime.gc() only as
        // a hint.
        img.setImageResource(0);
        img = null;
        Runtime.getRuntime().gc();
    }


}
