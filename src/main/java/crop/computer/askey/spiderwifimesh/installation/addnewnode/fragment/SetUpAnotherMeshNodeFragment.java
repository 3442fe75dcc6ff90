/*
 * Shows the find_set_node illustration and asks the host activity to start setting up another node
 * each time the fragment resumes. The host must implement OnSetUpAnotherMeshNodeListener, which
 * onAttach stores and onDetach clears. Fonts are applied once the view exists, and the image is
 * released when the view is destroyed.
 */
package crop.computer.askey.spiderwifimesh.installation.addnewnode.fragment;

import android.content.Context;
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

public class SetUpAnotherMeshNodeFragment extends Fragment {

    public static final int SETUP_STATE_PAIRING_START = 1;
    public static final int SETUP_STATE_PAIRING_RUNNING = 2;
    public static final int SETUP_STATE_PAIRING_FINISHED = 3;
    public static final int SETUP_STATE_PAIRING_FAILED = 4;

    private ImageView imageView;
    private TextView subtitle;

    private OnSetUpAnotherMeshNodeListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the listener makes attach fail with a RuntimeException. Because of
        // that, mListener is set whenever the fragment is attached.
        if (context instanceof OnSetUpAnotherMeshNodeListener) {
            // assign the listener reference
            mListener = (OnSetUpAnotherMeshNodeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnTestConnectionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup) getView());

        TextFontHelper.setSpecialFonts(getActivity().getAssets(), subtitle, "Light");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_setup_mesh_node, container, false);

        imageView = (ImageView) view.findViewById(R.id.img_manual);
        ImageLoadHelper.loadBitmap(getContext(), imageView, getResources(), R.drawable.find_set_node);

        subtitle = (TextView) view.findViewById(R.id.subtitle);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so returning to this fragment asks the host to
        // start the setup again.
        mListener.onSetUpAnotherNodeStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the drawable and the field so the bitmap can be reclaimed, then requests a
        // garbage collection.
        imageView.setImageResource(0);
        imageView = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Implemented by the host activity; onSetUpAnotherNodeStart is the only call this fragment
     * makes to it.
     */
    public interface OnSetUpAnotherMeshNodeListener {
        void onSetUpAnotherNodeStart();
    }
}
