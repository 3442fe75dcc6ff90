/*
 * The user types the mailed code, and a background thread sends the confirm result to MsgHandler
 * on the main thread. On code 200 the activity signs in with the email and password that onResume
 * read from UserPreference. A successful sign-in stores the user id and account, then a second
 * thread fetches the user's devices and chooses the next screen from them. A 60-second
 * CountDownTimer keeps the resend link disabled; once it ends, tapping the link restarts the timer
 * and runs SendConfirmEmailThread, whose result also reaches MsgHandler. A failed sign-in returns
 * to LogInActivity, and other failures show a reused network or verify-failed dialog.
 */
package crop.computer.askey.spiderwifimesh.accountmanagement;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melreza.sdk.auth.response.BasicUserOAuthResponse;
import com.melreza.sdk.auth.response.OAuthProvider;
import com.melreza.sdk.auth.response.UserSignInResponse;
import com.melreza.sdk.device.response.UserIoTDevice;
import com.melreza.sdk.device.response.UserIoTDeviceListResponse;
import com.melreza.webservice.sdk.api.builder.auth.UserSignInBuilder;
import com.melreza.webservice.sdk.model.auth.v3.OAuthResultModel;
import com.melreza.webservice.sdk.service.device.AskeyIoTDeviceService;
import com.melreza.webservice.sdk.service.web.AskeyApiAuthService;
import com.melreza.webservice.sdk.task.OAuthServiceCallback;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.DialogHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.WiFiHelper;
import crop.computer.askey.spiderwifimesh.dashboard.home.HomeActivity;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MessageHandler;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable.SendConfirmEmailThread;
import crop.computer.askey.spiderwifimesh.helper.HideKeyboardHelper;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.helper.ProgressbarHelper;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import crop.computer.askey.spiderwifimesh.installation.CongratulationsActivity;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.PrepareFirstNodeActivity;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Confirms a new account with the code mailed at sign-up (or asks for it again), then signs in with
 * the saved email and password and goes on as LogInActivity does.
 */
public class VerifyAccountActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * 60 000 ms, which startCounting shows as 60 seconds.
     */
    private static final int COUNT_DOWN_PERIOD = 60 * 1000;
    /** The free slot between CHANGE_PWD_FINISH and SEND_CONFIRM_EMAIL_FINISH. */
    private static final int USER_CONFIRM_FINISH = 4099;
    private String TAG = VerifyAccountActivity.class.getSimpleName();

    private String accountEmail;
    private String accountPwd;
    private EditText edtConfirmCode;
    private TextView txtResent;
    private TextView txtCountDownNote;
    private ProgressBar progressbar;
    private CountDownTimer countDownTimer;
    /**
     * Whole seconds left on the resend countdown. It is 0 before the first countdown and again
     * after onFinish, and onResume uses that 0 to start a new countdown.
     */
    private int leftTime = 0;
    /**
     * Created in onCreate on the main thread, before any worker thread can post to it, so confirm
     * and resend results are handled on the UI thread.
     */
    private MsgHandler mHandler = null;
    /**
     * Kept so that onDestroy can interrupt it.
     */
    private Thread confirmThread = null;
    /**
     * Kept so that onDestroy can interrupt it.
     */
    private SendConfirmEmailThread sendConfirmEmailThread = null;
    private AlertDialog netWorkIssueDialog = null;
    private AlertDialog verifyFailedDialog = null;

    /**
     * Receives the result of signIn. On success the progress bar shown by confirm stays up until
     * checkIfNetworkExisted has picked the next screen.
     */
    private OAuthServiceCallback oAuthServiceCallback = new OAuthServiceCallback() {
        @Override
        public void onOAuthResultSuccess(OAuthResultModel oAuthResultModel) {
            UserSignInResponse uSIResponse = oAuthResultModel.getUserSignInResponse();
            // The user id from the sign-in answer is saved together with the email and password
            // that were just used.
            UserPreference.setAccountInfo(VerifyAccountActivity.this, uSIResponse.getUserid(), accountEmail, accountPwd);
            checkIfNetworkExisted();
        }

        @Override
        public void onOAuthResultError(Type type, String message) {
            LOG.d(TAG, "onOAuthResultError : [ " + message + " ]");
            // goToLogIn hides the spinner and clears the task, so the user starts again from the
            // login screen.
            goToLogIn();
        }

        @Override
        public void onGetOAuthProviders(OAuthProvider[] oAuthProviders) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_account);
        ScreenHelper.keepScreenOn(this);
        HideKeyboardHelper.setupUI(this, findViewById(R.id.activity_verify_account));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        edtConfirmCode = (EditText) findViewById(R.id.edt_confirm_code);
        txtResent = (TextView) findViewById(R.id.txt_resent);
        txtCountDownNote = (TextView) findViewById(R.id.txt_note);
        progressbar = (ProgressBar) findViewById(R.id.progress_bar);
        // The resend link gets no listener here: startCounting removes it and onFinish sets it, so
        // it can only be tapped after a countdown has ended.
        findViewById(R.id.btn_verify).setOnClickListener(this);
        mHandler = new MsgHandler(this);
        ProgressbarHelper.initProgressbar(this, progressbar, R.color.colorAskeyRed);

        TextFontHelper fontChanger = new TextFontHelper(getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
        TextFontHelper.setSpecialFonts(getAssets(), (TextView) findViewById(R.id.toolbar_title), "Medium");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read here: on the sign-up path the account is saved right after this screen is started.
        accountEmail = UserPreference.getAccountEmail(this);
        // The password is needed later by signIn, after the code has been confirmed.
        accountPwd = UserPreference.getAccountPassword(this);
        ((TextView) findViewById(R.id.txt_message)).setText(getString(R.string.activity_verify_account_message, accountEmail));
        txtResent.setText(Html.fromHtml(getString(R.string.activity_verify_account_resend)));
        // Because leftTime is 0 both on the first resume and after a finished countdown, both
        // cases start a fresh 60 s countdown and disable resend again.
        if (leftTime == 0) {
            startCounting(COUNT_DOWN_PERIOD);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the finishing transition has begun, so the back animation replaces the
        // default one.
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dialogs are closed when the screen is left, so none stays attached to a paused activity.
        dismissDialog();
        HideKeyboardHelper.hideSoftKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks from updating the views of a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Results that still arrive after destruction are dropped by MsgHandler once its weak
        // reference is cleared.
        if (confirmThread != null && !confirmThread.isInterrupted()) {
            confirmThread.interrupt();
        }
        if (sendConfirmEmailThread != null && !sendConfirmEmailThread.isInterrupted()) {
            sendConfirmEmailThread.interrupt();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_verify:
                HideKeyboardHelper.hideSoftKeyboard(this);
                // The code is trimmed, so surrounding spaces do not count; what remains, if empty,
                // is ignored by confirm.
                confirm(edtConfirmCode.getText().toString().trim());
                break;
            case R.id.txt_resent:
                if (WiFiHelper.isInternetConnected(getApplicationContext())) {
                    // countDownTimer is never null here, because this branch runs only after
                    // onFinish of a timer that startCounting created.
                    countDownTimer.cancel();
                    startCounting(COUNT_DOWN_PERIOD);
                    // Its result comes back through mHandler as SEND_CONFIRM_EMAIL_FINISH.
                    sendConfirmEmailThread = new SendConfirmEmailThread(mHandler, accountEmail, getApplicationContext());
                    sendConfirmEmailThread.start();
                } else {
                    showNetWorkIssueDialog();
                }
                break;
            default:
                break;
        }
    }

    private void confirm(final String confirmCode) {
        // An empty code is ignored with no message and no spinner.
        if (confirmCode.length() == 0) {
            return;
        }
        // The network is checked before the spinner is shown, and the dialog hides any spinner
        // that is already up.
        if (!WiFiHelper.isInternetConnected(getApplicationContext())) {
            showNetWorkIssueDialog();
            return;
        }
        ProgressbarHelper.showProgressbar(progressbar);
        confirmThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The confirm call runs on this worker thread; only the integer code goes back to
                // the UI through mHandler.
                BasicUserOAuthResponse response =
                        AskeyApiAuthService.getInstance(getApplicationContext()).triggerUserConfirm(accountEmail, confirmCode);
                LOG.d(TAG, "triggerUserConfirm getCode :" + response.getCode() + " getMessage :" + response.getMessage());
                // A missing code is sent as 0. MsgHandler treats 0 like any code other than 200 or
                // 9998 and shows the verify-failed dialog.
                MessageHandler.sendMeaasge(mHandler, USER_CONFIRM_FINISH, response.getCode() != null ? response.getCode() : 0);
            }
        });
        confirmThread.start();
    }

    private void signIn() {
        // The result arrives in oAuthServiceCallback: success continues to checkIfNetworkExisted,
        // and an error goes to the login screen.
        AskeyApiAuthService.getInstance(this).userSignIn(new UserSignInBuilder(accountEmail, accountPwd), oAuthServiceCallback);
    }

    private void checkIfNetworkExisted() {
        // The work runs on its own thread because AskeyIoTDeviceService calls are synchronous and
        // must stay off the main thread.
        Thread checkingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                UserIoTDeviceListResponse userIoTDeviceListResponse = AskeyIoTDeviceService.getInstance(VerifyAccountActivity.this).userIoTDeviceList();
                List<UserIoTDevice> ioTDeviceList = userIoTDeviceListResponse.getDevices();
                UserIoTDevice found = null;
                // The first device whose model equals the model string resource wins. An empty
                // list leaves found as null.
                for (int i = 0; i < ioTDeviceList.size(); i++) {
                    if (ioTDeviceList.get(i).getDevicemodel().equals(getString(R.string.model_ap5640w_ap5650w))) {
                        found = ioTDeviceList.get(i);
                        break;
                    }
                }
                final UserIoTDevice meshDevice = found;
                // Hiding the spinner and starting the next screen need the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressbarHelper.goneProgressbar(progressbar);
                        // No matching device means no network has been set up yet, so installation
                        // starts with the first node.
                        if (meshDevice == null) {
                            goTo(PrepareFirstNodeActivity.class);
                        } else if (UserPreference.getInstallationStatus(VerifyAccountActivity.this).equals("UserPreference.status.cap.installed")) {
                            goTo(CongratulationsActivity.class);
                        } else {
                            // The matched device is saved only on the way to HomeActivity.
                            saveDeviceUuid(meshDevice);
                            goTo(HomeActivity.class);
                        }
                    }
                });
            }
        });
        checkingThread.start();
    }

    private void saveDeviceUuid(UserIoTDevice meshDevice) {
        // Each value is stored under its own key in the "com.file.user" file.
        SharedPreferences userPref = getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
        PreferencesUtils.saveStringSpfs(userPref, "module", meshDevice.getDevicemodel());
        PreferencesUtils.saveStringSpfs(userPref, "uuid", meshDevice.getUniqueid());
        PreferencesUtils.saveStringSpfs(userPref, "device_id", meshDevice.getDeviceid());
        PreferencesUtils.saveStringSpfs(userPref, "device_display_name", meshDevice.getDisplayname());
    }

    /** Starts the next screen as the only one of the task: sign-up and the entry screen are done. */
    private void goTo(Class<?> next) {
        Intent it = new Intent(this, next);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }

    private void goToLogIn() {
        ProgressbarHelper.goneProgressbar(progressbar);
        goTo(LogInActivity.class);
    }

    /**
     * Disables the resend link and shows the seconds left; for 60 000 ms the first note reads 60.
     */
    private void startCounting(long startCountMilisecond) {
        txtResent.setTextColor(getResources().getColor(R.color.colorAskeyGrayLight));
        txtResent.setOnClickListener(null);
        txtCountDownNote.setVisibility(View.VISIBLE);
        txtCountDownNote.setText(Html.fromHtml(getString(R.string.activity_verify_email_note, startCountMilisecond / 1000)));
        // Ticks once per second; each tick rewrites the note.
        countDownTimer = new CountDownTimer(startCountMilisecond, 1000) {
            public void onTick(long millisUntilFinished) {
                // The cast binds before the division, so 59 400 ms gives 59400 / 1000 = 59 whole
                // seconds.
                leftTime = (int) millisUntilFinished / 1000;
                txtCountDownNote.setText(Html.fromHtml(getString(R.string.activity_verify_email_note, leftTime)));
            }

            // Resets leftTime, re-enables the link with the darker color and listens for taps
            // again.
            public void onFinish() {
                leftTime = 0;
                txtResent.setTextColor(getResources().getColor(R.color.colorAskeyGrayDark));
                txtResent.setOnClickListener(VerifyAccountActivity.this);
                txtCountDownNote.setVisibility(View.INVISIBLE);
            }
        };
        countDownTimer.start();
    }

    /**
     * The dialog is built once and reused. Every call also hides the spinner, so callers need not
     * do so.
     */
    private void showNetWorkIssueDialog() {
        ProgressbarHelper.goneProgressbar(progressbar);
        if (netWorkIssueDialog == null) {
            netWorkIssueDialog = DialogHelper.getNoInternetAccessDialog(this);
        }
        // Not shown again while it is already visible, nor while the activity is finishing.
        if (!netWorkIssueDialog.isShowing() && !isFinishing()) {
            netWorkIssueDialog.show();
        }
    }

    private void showVerifyFailedDialog() {
        ProgressbarHelper.goneProgressbar(progressbar);
        if (verifyFailedDialog == null) {
            // Built once; its OK button only closes it, leaving the user on this screen to try
            // another code.
            verifyFailedDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_verify_account_failed_title)
                    .setMessage(R.string.dialog_verify_account_failed_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
        if (!verifyFailedDialog.isShowing() && !isFinishing()) {
            verifyFailedDialog.show();
        }
    }

    private void dismissDialog() {
        if (netWorkIssueDialog != null && netWorkIssueDialog.isShowing()) {
            netWorkIssueDialog.dismiss();
        }
        if (verifyFailedDialog != null && verifyFailedDialog.isShowing()) {
            verifyFailedDialog.dismiss();
        }
    }

    /**
     * Static, holding a weak reference, so queued messages do not keep a finished activity alive;
     * messages that arrive after the activity is collected are dropped.
     */
    private static class MsgHandler extends Handler {
        private String TAG = VerifyAccountActivity.class.getSimpleName();
        WeakReference<VerifyAccountActivity> mActivity;

        MsgHandler(VerifyAccountActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VerifyAccountActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Every message handled here carries its code as an Integer in obj; confirm puts in 0
            // when the response has no code.
            int code = (int) msg.obj;
            switch (msg.what) {
                case USER_CONFIRM_FINISH:
                    LOG.d(TAG, "USER_CONFIRM_FINISH " + code);
                    // Only code 200 leads to sign-in; the spinner stays up through sign-in and the
                    // device check.
                    if (code == 200) {
                        activity.signIn();
                    } else if (code == 9998) {
                        activity.showNetWorkIssueDialog();
                    } else {
                        activity.showVerifyFailedDialog();
                    }
                    break;
                case MessageHandler.SEND_CONFIRM_EMAIL_FINISH:
                    LOG.d(TAG, "SEND_CONFIRM_EMAIL_FINISH " + code);
                    // For a resend, only code 9998 gets a visible reaction. Other codes are only
                    // logged, and the countdown started on tap keeps running.
                    if (code == 9998) {
                        activity.showNetWorkIssueDialog();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
