/*
 * Shows the test_connection illustration and asks the host activity to start a signal test
 * whenever the fragment resumes. The host must implement OnTestConnectionListener, which is stored
 * in onAttach and cleared in onDetach. Fonts are set in onActivityCreated after the view is
 * inflated, and the image is dropped in onDestroyView.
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

public class TestConnectionFragment extends Fragment {

    public static final int TEST_CONNECTION_START = 0;
    public static final int TEST_CONNECTION_RUNNING = 1;
    public static final int TEST_CONNECTION_STATE_GOOD = 2;
    public static final int TEST_CONNECTION_STATE_POOR_SIGNAL = 3;
    public static final int TEST_CONNECTION_STATE_OUT_OF_RANGE = 4;

    private ImageView img;
    private TextView subtitle;

    private OnTestConnectionListener mListener;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup) getView());

        TextFontHelper.setSpecialFonts(getActivity().getAssets(), subtitle, "Light");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test_connection, container, false);

        img = (ImageView) view.findViewById(R.id.img_manual);
        ImageLoadHelper.loadBitmap(getContext(), img, getResources(), R.drawable.test_connection);

        subtitle = (TextView) view.findViewById(R.id.subtitle);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the callback when no listener is stored. Since onAttach throws for a host without
        // one, the listener is normally set from attach until detach.
        if(mListener != null) {
            mListener.onTestSignalStart();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnTestConnectionListener makes attach fail with a
        // RuntimeException that names the host.
        if (context instanceof OnTestConnectionListener) {
            // assign the listener reference
            mListener = (OnTestConnectionListener) context;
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
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the drawable and the field reference when the view is torn down, so the bitmap
        // can be collected, then requests a garbage collection.
        img.setImageResource(0);
        img = null;
        Runtime.getRuntime().gc();
    }

    public interface OnTestConnectionListener {
        void onTestSignalStart();
    }
}
