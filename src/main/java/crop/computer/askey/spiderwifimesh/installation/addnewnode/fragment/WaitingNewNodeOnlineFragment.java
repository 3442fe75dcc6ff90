/*
 * Counts down two minutes while a newly added node comes online, filling a progress bar about once
 * a second. When the time is up it tells the host activity through OnWaitingNewNodeOnlineListener.
 * The first onResume starts a CountDownTimer. isProcessing and isFinished, shared by onResume, the
 * timer and onDestroyView, decide whether a resume restarts the wait, does nothing, or repeats the
 * completion call. The host must implement the listener, which is set in onAttach and cleared in
 * onDetach.
 */
package crop.computer.askey.spiderwifimesh.installation.addnewnode.fragment;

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

public class WaitingNewNodeOnlineFragment extends Fragment {

    private static final String TAG = WaitingNewNodeOnlineFragment.class.getSimpleName();

    /**
     * Total wait in milliseconds. getRebootingProgress divides it by 1000 to get 120 one-second
     * steps, so changing it also changes the progress scale.
     */
    private static final int WAITING_NODE_ONLINE_PERIOD = 120 * 1000;   // 2 minutes

    private TextView subtitle;
    private ProgressBar pbReboot;
    private CountDownTimer rebootTimer;
    /**
     * Number of ticks seen in the current run of the timer.
     */
    private int count;
    /**
     * isProcessing makes the timer start only once per view; a view destroyed before the end starts
     * it again. isFinished lets a later resume repeat the completion callback.
     */
    private boolean isProcessing = false;
    private boolean isFinished = false;

    private OnWaitingNewNodeOnlineListener mListener;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup) getView());

        TextFontHelper.setSpecialFonts(getActivity().getAssets(), subtitle, "Light");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waiting_new_node_online, container, false);

        initView(view);

        return view;
    }

    private void initView(View v) {
        subtitle = (TextView) v.findViewById(R.id.subtitle);

        pbReboot = (ProgressBar) v.findViewById(R.id.pb_reboot);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WaitingNewNodeOnlineFragment.OnWaitingNewNodeOnlineListener) {
            // assign the listener reference
            mListener = (WaitingNewNodeOnlineFragment.OnWaitingNewNodeOnlineListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnWaitingNewNodeOnlineListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A resume starts the timer only while no run is active. If the wait has already ended,
        // for example when the fragment resumes after onFinish, the host is told again.
        if (!isProcessing) {
            isProcessing = true;
            showRebootingProgressBar();
        }
        if (isFinished) {
            mListener.onWaitingNewNode();
        }
    }

    private void showRebootingProgressBar() {
        // A restarted run begins from zero instead of continuing the earlier count.
        count = 0;
        LOG.i(TAG, String.format(Locale.US, "rebooting progress [%d%%]", count));
        // Calls onTick about every 1000 ms for 120000 ms, then onFinish.
        rebootTimer = new CountDownTimer(WAITING_NODE_ONLINE_PERIOD, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                count++;
                int progress = getRebootingProgress(count);
                LOG.i(TAG, String.format(Locale.US, "rebooting progress [%d%%]", progress));
                pbReboot.setProgress(progress);
            }

            @Override
            public void onFinish() {
                count++;
                // Sets 100 directly instead of computing it from count, so the bar ends full
                // however many ticks arrived.
                pbReboot.setProgress(100);
                LOG.i(TAG, String.format(Locale.US, "rebooting progress [%d%%]", 100));

                LOG.i(TAG, "rebooting was finished");
                // isFinished is set before the callback, so later resumes and onDestroyView both
                // treat the wait as complete.
                isFinished = true;
                mListener.onWaitingNewNode();
            }
        };
        rebootTimer.start();
    }

    private int getRebootingProgress(int count) {
        // Multiplies before dividing so integer division keeps precision. With 120 steps, count 60
        // gives 6000 / 120 = 50 and count 1 gives 100 / 120 = 0. Dividing count by 120 first would
        // give 0 until the very end.
        return 100 * count / (WAITING_NODE_ONLINE_PERIOD / 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the timer stops ticks from writing to a progress bar that has been destroyed;
        // unless it had finished, the next view starts it again.
        if (rebootTimer != null) {
            rebootTimer.cancel();
            rebootTimer = null;
            isProcessing = isFinished;
        }
    }

    /**
     * The host's completion hook, called from onFinish and again on any resume after the wait has
     * ended.
     */
    public interface OnWaitingNewNodeOnlineListener {
        void onWaitingNewNode();
    }
}
