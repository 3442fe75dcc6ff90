/*
 * Shows the screen for a failed first-node setup, with a link that opens MoreInfoActivity. On each
 * resume it records whether its host is a SetUpFirstMeshNodeActivity. The link passes that flag
 * under CannotFindNodeFragment.IS_SETUP_CAP, so MoreInfoActivity learns which host opened it.
 * Fonts are replaced once the activity is created.
 */
package crop.computer.askey.spiderwifimesh.installation.firstnode.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.installation.MoreInfoActivity;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.SetUpFirstMeshNodeActivity;
import crop.computer.askey.spiderwifimesh.logger.LOG;

public class SetUpFirstMeshNodeFailFragment extends Fragment {
    private TextView subtitle;
    private TextView txtMoreInfo;

    /**
     * False until the first onResume sets it from the host's type.
     */
    private boolean isFindingFirstMeshNode = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup) getView());
        TextFontHelper.setSpecialFonts(getActivity().getAssets(), subtitle, "Light");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setup_first_mesh_node_fail, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluated on every resume, so it matches the activity currently hosting the fragment.
        isFindingFirstMeshNode = getActivity() instanceof SetUpFirstMeshNodeActivity;

        LOG.d("CannotFindNodeFragment", "isFindingFirstMeshNode :"+isFindingFirstMeshNode);
    }

    private void initView(View view) {
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        txtMoreInfo = (TextView) view.findViewById(R.id.txt_more_info);
        txtMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), MoreInfoActivity.class);
                // The flag is read at click time, after onResume has set it.
                it.putExtra(CannotFindNodeFragment.IS_SETUP_CAP, isFindingFirstMeshNode);
                startActivity(it);
            }
        });
    }
}
