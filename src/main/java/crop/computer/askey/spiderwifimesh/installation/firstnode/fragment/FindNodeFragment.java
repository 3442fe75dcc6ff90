/*
 * Shows the node-search screen and, each time it resumes, tells the host through
 * OnMeshNodeSearchingListener that searching has started. onAttach requires the host to implement
 * the listener and onDetach drops it, so the call in onResume relies on the fragment being
 * attached. onCreateView keeps the host window's screen on and loads the search illustration,
 * onActivityCreated applies fonts, and onDestroyView releases the image.
 */
package crop.computer.askey.spiderwifimesh.installation.firstnode.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.helper.ImageLoadHelper;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;

public class FindNodeFragment extends Fragment {
    private static final String TAG = FindNodeFragment.class.getSimpleName();

    public static final int STATE_BLE_SCANNING_START = 0;
    public static final int STATE_BLE_SCANNING_RUNNING = 1;
    public static final int STATE_BLE_SCANNING_NEW_DEVICE_FOUND = 2;
    public static final int STATE_BLE_SCANNING_NO_DEVICE_FOUND = 3;
    private TextView subtitle;
    private OnMeshNodeSearchingListener mListener;
    private ImageView imageView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here guarantees that mListener is set for onResume; the listener is cleared
        // again in onDetach.
        if (!(context instanceof OnMeshNodeSearchingListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnTestConnectionListener");
        }
        mListener = (OnMeshNodeSearchingListener) context;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG,"onResume()");
        // Runs on every resume, so coming back to this screen, for example from the background,
        // signals the start of searching again.
        mListener.onMeshNodeSearchingStarted();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG,"onPause()");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup)this.getView());
        TextFontHelper.setSpecialFonts(getActivity().getAssets(),subtitle,"Light");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flag is set on the host activity's window, not on this fragment's view, so it covers
        // the whole activity screen and is not removed in onDestroyView.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View view = inflater.inflate(R.layout.fragment_find_node, container, false);
        initView(view);
        // Runs after initView, so imageView is bound before the helper loads into it.
        ImageLoadHelper.loadBitmap(getContext(),imageView,getResources(), R.drawable.find_set_node);
        return view;
    }

    private void initView(View view) {
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        imageView = (ImageView) view.findViewById(R.id.img_find_node_icon);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resource 0 clears the drawable so the loaded bitmap goes with the view; gc only requests
        // a collection.
        imageView.setImageResource(0);
        imageView = null;
        Runtime.getRuntime().gc();
    }

    public interface OnMeshNodeSearchingListener {

        void onMeshNodeSearchingStarted();
    }
}
