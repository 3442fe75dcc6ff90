/*
 * Shows the screen after a password-reset e-mail is sent, with a countdown that gates the resend
 * link. The timer starts on the first resume and is cancelled in onDestroy. While it runs, the
 * resend text is grey with no listener; when it finishes, the text turns clickable. Tapping resend
 * restarts the countdown and sends the e-mail again on a background thread that reports through
 * mHandler. Continue opens login as a fresh task.
 */
package crop.computer.askey.spiderwifimesh.accountmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MessageHandler;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable.SendForgotPwdEmailThread;
import crop.computer.askey.spiderwifimesh.logger.LOG;

public class ResetPwdActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * 60 000 ms, counted in 1000 ms ticks, so the note shows 59 down to 0 seconds.
     */
    private static final int COUNT_DOWN_PERIOD = 60 * 1000;
    private String TAG = ResetPwdActivity.class.getSimpleName();
    private TextView txtResent;
    private CountDownTimer countDownTimer;
    private int leftTime = 0;
    private TextView txtCountDownNote = null;

    /**
     * Receives the send thread's result, with the status code boxed as an Integer in msg.obj.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // forgot-password e-mail sending finished
                case MessageHandler.SEND_FORGET_PWD_EMAIL_FINISH:
                    LOG.e(TAG, "SEND_FORGET_PWD_EMAIL_FINISH");
                    int code = (Integer)msg.obj;
                    if (code == 200){

                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        ScreenHelper.keepScreenOn(ResetPwdActivity.this);

        initView();
    }

    @Override
    protected void onResume(){
        super.onResume();
        setTxtResent();
        // The null check keeps a return to this screen from restarting the countdown; after the
        // first start, only the resend tap restarts it.
        if (countDownTimer == null) {
            startCounting(COUNT_DOWN_PERIOD);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // The override runs after super.onBackPressed so the reverse animation replaces the
        // default close transition.
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
        finish();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Cancelling stops later ticks from writing to views of a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void initView(){

        txtResent = (TextView)findViewById(R.id.txt_resent);
        txtCountDownNote = (TextView)findViewById(R.id.txt_note);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btn_continue).setOnClickListener(this);
    }

    private void setTxtResent() {
        String resendText = getResources().getString(R.string.activity_reset_pwd_resend);
        txtResent.setText(Html.fromHtml(resendText));
    }

    private void startCounting(long startCountMilisecond) {
        // The link is disabled and the note set before the timer starts, so the first number
        // appears without waiting for a tick.
        disableTxtResent();
        countDownTimer = new CountDownTimer(startCountMilisecond, 1000) {

            public void onTick(long millisUntilFinished) {
                // Change the counting number into seconds
                leftTime = (int) millisUntilFinished / 1000;

                // Show the remaining seconds in the note text
                String description = getResources().getString(R.string.activity_verify_email_note,leftTime);
                txtCountDownNote.setText(Html.fromHtml(description));

            }

            public void onFinish() {
                leftTime = 0;
                enableTxtResent();
            }
        };
        countDownTimer.start();
    }

    private void enableTxtResent() {

        txtResent.setTextColor(getResources().getColor(R.color.colorAskeyGrayDark));
        txtResent.setOnClickListener(this);
        findViewById(R.id.txt_note).setVisibility(View.INVISIBLE);
    }

    private void disableTxtResent() {

        txtResent.setTextColor(getResources().getColor(R.color.colorAskeyGrayLight));
        txtResent.setOnClickListener(null);
        findViewById(R.id.txt_note).setVisibility(View.VISIBLE);
        // The hard-coded 60 matches COUNT_DOWN_PERIOD in seconds; changing only one makes the
        // first shown number disagree with the real countdown.
        String description = getResources().getString(R.string.activity_verify_email_note,60);
        txtCountDownNote.setText(Html.fromHtml(description));
    }

    private void stopCounting() {
        countDownTimer.cancel();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.btn_continue:
                Intent intent = new Intent(this, LogInActivity.class);
                // Clearing the task means back from login will not return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
            case R.id.txt_resent:

                // The old timer is cancelled before a new one replaces it, so two timers never
                // update the note at once.
                stopCounting();
                startCounting(COUNT_DOWN_PERIOD);

                // The address comes from the launch intent extra keyed by
                // ForgotPwdActivity.INTENT_TO_RESET_PWD.
                String emailAddr = getIntent().getStringExtra(ForgotPwdActivity.INTENT_TO_RESET_PWD);
                SendForgotPwdEmailThread sendForgotPwdEmailThread = new SendForgotPwdEmailThread(mHandler, emailAddr, getApplicationContext());
                sendForgotPwdEmailThread.start();
                break;
            default:
                break;
        }

    }
}
