/*
 * Shows the screen for when no mesh node was found, with a subtitle worded by node type and a link
 * to a more-information screen. On each resume it reads isFirstNode from the host, which must be a
 * MeshNodeScanActivity, picks the matching message and stores the flag. The click handler later
 * forwards that stored flag to MoreInfoActivity under IS_SETUP_CAP.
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
import crop.computer.askey.spiderwifimesh.installation.MeshNodeScanActivity;
import crop.computer.askey.spiderwifimesh.installation.MoreInfoActivity;
import crop.computer.askey.spiderwifimesh.logger.LOG;

public class CannotFindNodeFragment extends Fragment {
    private TextView subtitle;
    private TextView txtMoreInfo;
    /**
     * Holds the flag copied from the host in the latest onResume and starts as false.
     */
    private boolean isFindingFirstMeshNode = false;
    /**
     * Intent extra key under which MoreInfoActivity receives isFindingFirstMeshNode.
     */
    public static final String IS_SETUP_CAP = "is_Setting_Up_Cap";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup)this.getView());
        // subtitle was bound in initView during onCreateView, which runs before this callback.
        TextFontHelper.setSpecialFonts(getActivity().getAssets(),subtitle,"Light");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cannot_find_node, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast throws ClassCastException under any other host activity type; reading on every
        // resume picks up changes to the host's flag.
        isFindingFirstMeshNode = ((MeshNodeScanActivity) getActivity()).isFirstNode;
        LOG.d("CannotFindNodeFragment","isFindingFirstMeshNode :"+isFindingFirstMeshNode);
        LOG.d("CannotFindNodeFragment","isFindingFirstMeshNode :"+getActivity().getClass().getSimpleName());
        if(isFindingFirstMeshNode) {
            subtitle.setText(R.string.fragment_cannot_find_ap_message_cap);
        }
        else {
            subtitle.setText(R.string.fragment_cannot_find_ap_message_re);
        }
    }

    private void initView(View view) {
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        txtMoreInfo = (TextView) view.findViewById(R.id.txt_more_info);
        // The listener reads the field when tapped, not when registered, so it sends the value
        // from the latest resume.
        txtMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(),MoreInfoActivity.class);
                it.putExtra(CannotFindNodeFragment.IS_SETUP_CAP, isFindingFirstMeshNode);
                startActivity(it);
            }
        });
    }
}
