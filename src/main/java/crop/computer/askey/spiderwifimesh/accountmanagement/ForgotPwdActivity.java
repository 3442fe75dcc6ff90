/*
 * Lets a user ask for a password-reset email for an account address. A TextWatcher enables the
 * next button only while ValidRule accepts the trimmed address. A click checks internet access,
 * shows the progress bar and starts SendForgotPwdEmailThread with the handler. The thread reports
 * back through MsgHandler, which hides the progress bar and then, depending on the response code,
 * opens ResetPwdActivity with the address as an extra, shows the no-internet dialog, or shows the
 * other dialog. Dialogs are built on first use, reused, and dismissed in onPause along with the
 * keyboard.
 */
package crop.computer.askey.spiderwifimesh.accountmanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.DialogHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ValidRule;
import crop.computer.askey.spiderwifimesh.dashboard.helper.WiFiHelper;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MessageHandler;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable.SendForgotPwdEmailThread;
import crop.computer.askey.spiderwifimesh.helper.HideKeyboardHelper;
import crop.computer.askey.spiderwifimesh.helper.ProgressbarHelper;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.lang.ref.WeakReference;

public class ForgotPwdActivity extends AppCompatActivity {

    /**
     * Extra key for the address passed to ResetPwdActivity, which must read the same key.
     */
    public final static String INTENT_TO_RESET_PWD = "reset_pwd_email";
    /**
     * Captured untrimmed at click time, so the reset page gets the address that was sent even if
     * the field is edited during the request.
     */
    private String emailAddr;
    private EditText edtEmailAddr;
    private ImageButton ibtnForgotPwd;
    private ProgressBar progressbar;
    /**
     * Created in onCreate and handed to the worker thread, so results come back on the main
     * thread.
     */
    private MsgHandler mHandler = null;
    /**
     * Both dialogs stay null until first needed and are then kept and reused.
     */
    private AlertDialog netWorkIssueDialog=null;
    private AlertDialog invalidEmailDialog = null;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);
        ScreenHelper.keepScreenOn(this);
        HideKeyboardHelper.setupUI(this,findViewById(R.id.activity_forgot_pwd));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        edtEmailAddr = (EditText)findViewById(R.id.edt_email_addr);
        ibtnForgotPwd = (ImageButton)findViewById(R.id.ibtn_forgot_pwd);
        // Stays unclickable until the watcher sees a valid address.
        ibtnForgotPwd.setClickable(false);
        progressbar = (ProgressBar)findViewById(R.id.progress_bar);
        mHandler = new MsgHandler(this);
        setFoneType();
        ProgressbarHelper.initProgressbar(this,progressbar,R.color.colorAskeyRed);
        // The watcher is added once here; added on each resume they would pile up.
        checkEdtEmailAddr();
    }

    private void setFoneType(){
        TextFontHelper fontChanger = new TextFontHelper(getAssets(),"fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        TextFontHelper.setSpecialFonts(getAssets(),toolbar_title,"Medium");
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Attached on each resume; the new listener replaces the old one.
        setIbtnForgotPwd();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fin_anim,R.anim.fout_anim);
        finish();
    }

    private void checkEdtEmailAddr(){
        edtEmailAddr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the layout depends on the text length; whether the button is enabled is
                // decided in afterTextChanged.
                checkToLeftOfButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so leading or trailing spaces do not make an otherwise accepted address
                // invalid.
                String emailAddr = edtEmailAddr.getText().toString().trim();
                if(ValidRule.isValidAccountEmail(emailAddr)){
                    ibtnForgotPwd.setBackgroundResource(R.drawable.shape_ibtn_hollow_red);
                    ibtnForgotPwd.setImageDrawable(getResources().getDrawable(R.drawable.ic_next_arrow_small));
                    ibtnForgotPwd.setClickable(true);
                }else{
                    ibtnForgotPwd.setBackgroundResource(R.drawable.shape_ibtn_hollow_gray);
                    ibtnForgotPwd.setImageDrawable(getResources().getDrawable(R.drawable.ic_next_arrow_small_gray));
                    ibtnForgotPwd.setClickable(false);
                }

            }
        });
    }

    private void setIbtnForgotPwd(){
        ibtnForgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendForgotPwd();
            }
        });
        // setOnClickListener makes the button clickable, so it is set back to what the field allows.
        ibtnForgotPwd.setClickable(ValidRule.isValidAccountEmail(edtEmailAddr.getText().toString().trim()));
    }


    private void sendForgotPwd(){
        emailAddr = edtEmailAddr.getText().toString();
        // With no connection no thread is started, and only the dialog appears.
        if(WiFiHelper.isInternetConnected(getApplicationContext())){
            // Stays visible until MsgHandler receives the finish message.
            ProgressbarHelper.showProgressbar(progressbar);
            // Gets the handler and the application context rather than the activity itself.
            SendForgotPwdEmailThread sendForgotPwdEmailThread = new SendForgotPwdEmailThread(mHandler,emailAddr,getApplicationContext());
            sendForgotPwdEmailThread.start();
        }else{
            showNetWorkIssueDialog();
        }
    }

    private void gotoResetPwdPage(){
        Intent intent = new Intent(this, ResetPwdActivity.class);
        intent.putExtra(INTENT_TO_RESET_PWD,emailAddr);
        startActivity(intent);
        // Finished so that pressing back on the reset page does not return here.
        finish();
        overridePendingTransition(R.anim.in_anim,R.anim.out_anim);
    }

    private void showNetWorkIssueDialog(){
        if(netWorkIssueDialog == null){
            netWorkIssueDialog = DialogHelper.getNoInternetAccessDialog(ForgotPwdActivity.this);
        }
        // The isShowing check avoids showing the same dialog twice, and the isFinishing check
        // avoids showing a dialog on a window that is going away.
        if(!netWorkIssueDialog.isShowing() && !isFinishing()){
            netWorkIssueDialog.show();
        }
    }

    private void showInvalidEmailDialog(){
        if(invalidEmailDialog == null){
            invalidEmailDialog = getInvalidEmailDialog();
        }
        if(!invalidEmailDialog.isShowing() && !isFinishing()){
            invalidEmailDialog.show();
        }
    }

    private AlertDialog getInvalidEmailDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPwdActivity.this);
        builder.setTitle(R.string.dialog_sent_forgot_pwd_title)
                .setMessage(R.string.dialog_sent_forgot_pwd_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Open dialogs are dismissed when leaving the screen, so none stay attached to a paused
        // window.
        dismissDialog();
        HideKeyboardHelper.hideSoftKeyboard(this);
    }

    private void dismissDialog(){
        if(netWorkIssueDialog != null && netWorkIssueDialog.isShowing()){
            netWorkIssueDialog.dismiss();
        }
        if(invalidEmailDialog != null && invalidEmailDialog.isShowing()){
            invalidEmailDialog.dismiss();
        }
    }

    private static class MsgHandler extends Handler {
        private String TAG = ForgotPwdActivity.class.getSimpleName();
        /**
         * A weak reference lets the activity be collected while a request is still running; late
         * messages then find null and are dropped.
         */
        WeakReference<ForgotPwdActivity> mActivity;

        MsgHandler(ForgotPwdActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ForgotPwdActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // The finish message from SendForgotPwdEmailThread; msg.obj must be a
                // boxed int or the cast throws.
                case MessageHandler.SEND_FORGET_PWD_EMAIL_FINISH:
                    LOG.e(TAG, "SEND_FORGET_PWD_EMAIL_FINISH");
                    // Hidden before branching, so every response code removes the spinner.
                    ProgressbarHelper.goneProgressbar(activity.progressbar);
                    int responseCode = (int) msg.obj;
                    // Example: 200 opens the reset page, 9998 shows the no-internet dialog, and
                    // any other code, such as 404, shows the other dialog.
                    if(responseCode == 200){
                        activity.gotoResetPwdPage();
                    }else if(responseCode == 9998){
                        activity.showNetWorkIssueDialog();
                    }else{
                        activity.showInvalidEmailDialog();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Long addresses are laid out left of the button so the text does not run under it
    private void checkToLeftOfButton() {
        String email = edtEmailAddr.getText().toString();
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Example: a 30-character address is anchored left of the button, while a 29-character one
        // is centered in the parent.
        if(email.length() >= 30){
            rlp.addRule(RelativeLayout.LEFT_OF, R.id.ibtn_forgot_pwd);
        }else{
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
            // An anchor of 0 leaves the field with no LEFT_OF anchor.
            rlp.addRule(RelativeLayout.LEFT_OF,0);
        }
        // Fresh params are built on every text change, so rules from the previous layout never
        // carry over.
        edtEmailAddr.setLayoutParams(rlp);
    }
}
