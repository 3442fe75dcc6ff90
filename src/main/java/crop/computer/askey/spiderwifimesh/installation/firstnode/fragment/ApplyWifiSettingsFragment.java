/*
 * Shows a progress bar that fills over a fixed 30-second countdown while Wi-Fi settings are
 * applied, then tells the host activity through OnApplyWifiSettingListener that it is done.
 * onAttach requires the host to implement the listener, onResume starts the countdown once,
 * showRebootingProgressBar drives the bar from a tick counter, and onFinish marks the fragment
 * finished and notifies the host. The flags isProcessing and isFinished are shared by onResume,
 * the timer and onDestroyView, so a rebuilt view either restarts the countdown or reports
 * completion again.
 */
package crop.computer.askey.spiderwifimesh.installation.firstnode.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.Locale;

public class ApplyWifiSettingsFragment extends Fragment {
    private static final String TAG = ApplyWifiSettingsFragment.class.getSimpleName();
    /**
     * Total countdown length in milliseconds; with the 1000 ms tick interval below this gives
     * about 30 ticks, which is why getRebootingProgress divides by 30.
     */
    private static final int REBOOTING_PERIOD = 30000; //30000ms
    private OnApplyWifiSettingListener mListener;
    private TextView subtitle;
    private ProgressBar pbReboot;

    private CountDownTimer rebootTimer;
    private boolean isProcessing = false;
    private boolean isFinished = false;
    private int count; //Control Rebooting progress bar.

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time if the host lacks the callback, so mListener is non-null from here
        // until onDetach clears it.
        if (!(context instanceof OnApplyWifiSettingListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnTestConnectionListener");
        }
        mListener = (OnApplyWifiSettingListener) context;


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
        fontChanger.replaceFonts((ViewGroup)this.getView());
        // Runs after onCreateView, so subtitle is already bound; the light face is applied after
        // the blanket font replacement so it is the one that stays.
        TextFontHelper.setSpecialFonts(getActivity().getAssets(),subtitle,"Light");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_apply_wifi_settings, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        pbReboot = (ProgressBar) view.findViewById(R.id.pb_reboot);
    }

    @Override
    public void onResume() {
        super.onResume();
        // isProcessing keeps a second onResume from starting another timer while the first is
        // still running; onDestroyView clears it when it cancels an unfinished timer.
        if(!isProcessing) {
            isProcessing = true;
            showRebootingProgressBar();
        }
        // Each resume after completion reports it again, so the host can receive
        // onApplyWifiFinished more than once, for example after returning from another screen.
        if(isFinished) {
            mListener.onApplyWifiFinished();
        }
    }

    private void showRebootingProgressBar() {
        // A restart always begins the bar from zero, even if an earlier run was cancelled midway.
        count = 0;
        LOG.i(TAG,String.format(Locale.US, "rebooting progress [%d%%]", count));
        //Update rebooting progress of view.
        rebootTimer = new CountDownTimer(REBOOTING_PERIOD, 1000) {
            public void onTick(long millisUntilFinished) {
                // Progress counts ticks that actually arrived rather than using
                // millisUntilFinished.
                count++;
                int progress = getRebootingProgress(count);

                LOG.i(TAG, String.format(Locale.US, "rebooting progress [%d%%]", progress));
                pbReboot.setProgress(progress);
            }

            public void onFinish() {
                count++;
                // Forced to 100 instead of using the counter, since the tick count can fall short
                // of 30.
                pbReboot.setProgress(100);
                LOG.i(TAG, String.format(Locale.US, "rebooting progress [%d%%]", 100));
                LOG.i(TAG,"rebooting was finished");
                // Set before notifying, so a later onResume or onDestroyView sees the finished
                // state.
                isFinished = true;
                mListener.onApplyWifiFinished();
            }
        };
        rebootTimer.start();
    }

    /**
     * Integer percent from the tick count: 15 ticks gives 1500/30 = 50, and 30 ticks gives 100.
     */
    private int getRebootingProgress(int count) {
        return (count*100)/30;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here stops ticks from touching pbReboot after the view is gone; unless it had
        // finished, the next view starts it again.
        if(rebootTimer != null) {
            rebootTimer.cancel();
            rebootTimer = null;
            isProcessing = isFinished;
        }
    }
    public interface OnApplyWifiSettingListener {

        void onApplyWifiFinished();
    }
}
