/*
 * Shows the node-setup illustration and, a second after each resume, asks the host to start
 * setting up the first mesh node. The host activity must implement OnSetUpFirstMeshNodeListener,
 * or attaching throws. ImageLoadHelper loads the image when the view is created, and onDestroyView
 * releases it.
 */
package crop.computer.askey.spiderwifimesh.installation.firstnode.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.helper.ImageLoadHelper;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;

public class SetUpFirstMeshNodeFragment extends Fragment {
    public static final int SETUP_STATE_START = 1;
    public static final int SETUP_STATE_SETTING = 2;
    public static final int SETUP_STATE_SUCCESS = 3;
    public static final int SETUP_STATE_FAIL = 4;

    private OnSetUpFirstMeshNodeListener mListener;
    private TextView subtitle;
    private ImageView imageView;
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup) getView());
        TextFontHelper.setSpecialFonts(getActivity().getAssets(), subtitle, "Light");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host implementing the listener is accepted; any other context throws here.
        if (context instanceof OnSetUpFirstMeshNodeListener) {
            mListener = (OnSetUpFirstMeshNodeListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnTestConnectionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setup_mesh_node, container, false);
        imageView= (ImageView) view.findViewById(R.id.img_manual);
        ImageLoadHelper.loadBitmap(getContext(),imageView,getResources(),R.drawable.find_set_node);
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen schedules another setup start.
        setUpFirstMeshNode();
    }

    private void setUpFirstMeshNode() {
        Toast.makeText(getContext(), "Registering your network...", Toast.LENGTH_SHORT).show();
        // The Handler binds to the main thread's looper here, so run executes on the UI thread
        // after 1000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The post is never cancelled; if the fragment detaches within the second,
                // mListener is null when this runs and the host is no longer asked.
                if (mListener != null) {
                    mListener.onSetUpStart();
                }
            }
        }, 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the drawable and the field lets the bitmap be collected once the view is gone.
        // The gc call is only a request to the runtime.
        imageView.setImageResource(0);
        imageView=null;
        Runtime.getRuntime().gc();
    }

    /**
     * Implemented by the host. onSetUpStart is called about a second after each resume, provided
     * the fragment is still attached.
     */
    public interface OnSetUpFirstMeshNodeListener {
        void onSetUpStart();
    }
}
