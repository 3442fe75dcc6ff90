/*
 * Lets the user change the remote account password. The screen starts locked and shows the stored
 * email and password. The lock button unlocks the password field, and the first focus change after
 * that clears it and shows a confirm field. Text watchers check both fields with ValidRule and
 * only enable the red continue button when they match and are valid. Continue starts a
 * ChangePwdThread that reports back through MsgHandler. A response of 200 stores the new password
 * in UserPreference and shows a success text, and any other code shows a connection dialog.
 * isConfirmMode, the enabled state of the password field and the visibility of the confirm layout
 * together track which of these stages the screen is in.
 */
package crop.computer.askey.spiderwifimesh.dashboard.home.account;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.DialogHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.helper.HideKeyboardHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ValidRule;
import crop.computer.askey.spiderwifimesh.dashboard.helper.WiFiHelper;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MessageHandler;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable.ChangePwdThread;
import crop.computer.askey.spiderwifimesh.helper.ProgressbarHelper;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;

import java.lang.ref.WeakReference;

public class EditRemotePwdActivity extends AppCompatActivity {
    private String TAG = EditRemotePwdActivity.class.getSimpleName();

    private EditText txtUserEmail;
    private EditText txtUserPwd;
    private EditText txtConfirmPwd;
    private ImageButton ibtnChangePwd;
    private ImageButton ibtnConfirmPwd;
    private RelativeLayout relayConfirmPwd;
    private TextView tvConfirmPwdLabel;
    private TextView tvChangeSuccess;
    private Button btnContinue;
    /**
     * One-shot flag: set when the field is unlocked and cleared by the first focus change. It
     * makes sure the unlocked field is emptied and the confirm layout shown only once per unlock.
     */
    private boolean isConfirmMode = false;

    private ProgressBar progressbar;
    private AlertDialog noInternetDialog = null;
    private AlertDialog connectionDialog = null;
    private MsgHandler handler;
    private ChangePwdThread changePwdThread;
    private String oldPwd;
    /**
     * Kept between the click and the handler callback, so that saveNewPwd stores exactly the value
     * that was sent to the server.
     */
    private String newPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accout_setting);
        ScreenHelper.keepScreenOn(this);
        HideKeyboardHelper.setupUI(this, findViewById(R.id.activity_accout_setting));

        initToolbar();
        initView();
        setIbtnChangePwd();
        setTxtUserPwd();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.activity_account_settings_title));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void initView() {
        // The handler is created here, on the main thread, so the results that ChangePwdThread
        // posts to it run on the UI thread.
        handler = new MsgHandler(this);
        txtUserEmail = (EditText) findViewById(R.id.txt_userEmail);
        txtUserPwd = (EditText) findViewById(R.id.txt_userPwd);
        txtConfirmPwd = (EditText) findViewById(R.id.txt_confirmPwd);
        relayConfirmPwd = (RelativeLayout) findViewById(R.id.relay_confirmPwd);
        ibtnChangePwd = (ImageButton) findViewById(R.id.ibtn_changePwd);
        ibtnConfirmPwd = (ImageButton) findViewById(R.id.ibtn_confirmPwd);
        tvConfirmPwdLabel = (TextView) findViewById(R.id.tv_confirmPwdLabel);
        tvChangeSuccess = (TextView) findViewById(R.id.tv_changeSuccess);
        btnContinue = (Button) findViewById(R.id.btn_continue);
        progressbar = (ProgressBar) findViewById(R.id.progress_bar);
        ProgressbarHelper.initProgressbar(this, progressbar, R.color.colorAskeyRed);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While unlocked the field holds what the user is typing, so the stored one is not put back.
        if (!txtUserPwd.isEnabled()) {
            initUserData();
        }
        // Applies the width rule to the current text. A long stored password is then laid out left
        // of the lock button from the start.
        checkToLeftOfButton(txtUserPwd, R.id.ibtn_changePwd);
    }

    private void initUserData() {
        String accountEmail = UserPreference.getAccountEmail(this.getApplicationContext());
        oldPwd = UserPreference.getAccountPassword(this.getApplicationContext());
        txtUserEmail.setText(accountEmail);
        txtUserPwd.setText(oldPwd);
    }

    private void setIbtnChangePwd() {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.vibration_anim);
        ibtnChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The enabled state of the field doubles as the lock state: a disabled field means
                // locked, so a click unlocks it, and an enabled field means unlocked, so a click
                // locks it again.
                if (!txtUserPwd.isEnabled()) {
                    tvChangeSuccess.setVisibility(View.GONE);
                    ibtnChangePwd.setImageResource(R.drawable.ic_unlock);
                    txtUserPwd.setEnabled(true);
                    isConfirmMode = true;
                } else {
                    viewInLockMode();
                }
                ibtnChangePwd.startAnimation(animation);
            }

        });
    }

    /**
     * Re-locks the field, hides the confirm section and clears isConfirmMode. It makes the lock
     * button clickable again, because showPwdCheckIcon turns clicks off.
     */
    private void viewInLockMode() {
        ibtnChangePwd.setImageResource(R.drawable.ic_lock);
        txtUserPwd.setEnabled(false);
        invisibleConfirmLayout();
        isConfirmMode = false;
        ibtnChangePwd.setClickable(true);

    }

    private void setTxtUserPwd() {
        txtUserPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Fires on either gaining or losing focus. The flag stops a later focus change
                // from wiping what the user has typed.
                if (isConfirmMode) {
                    isConfirmMode = false;
                    txtUserPwd.setText("");
                    visibleConfirmLayout();
                }
            }
        });
    }

    private void visibleConfirmLayout() {
        relayConfirmPwd.setVisibility(View.VISIBLE);
        tvConfirmPwdLabel.setVisibility(View.VISIBLE);
        // Hides the lock button while the user types a new password. showPwdCheckIcon brings it
        // back as a non-clickable check mark once the text is valid.
        ibtnChangePwd.setVisibility(View.GONE);
        btnContinue.setVisibility(View.VISIBLE);

        txtConfirmPwd.setText("");
        txtUserPwd.setHint(R.string.activity_account_settings_password_hint);

        // The continue button starts out gray and disabled until both fields are filled with a
        // valid matching password.
        setBtnInGrayMode();
        confirmPwd();
    }

    private void invisibleConfirmLayout() {
        relayConfirmPwd.setVisibility(View.GONE);
        tvConfirmPwdLabel.setVisibility(View.GONE);
        btnContinue.setVisibility(View.GONE);
    }

    private void setBtnInGrayMode() {
        btnContinue.setBackgroundResource(R.drawable.selector_btn_gray_states);
        btnContinue.setText(R.string.activity_account_settings_btn_confirm);
        btnContinue.setTextColor(getResources().getColor(R.color.colorWhite));
        ibtnConfirmPwd.setVisibility(View.GONE);
        // Clickable is set last, because setBtnInRedMode's setOnClickListener makes the button
        // clickable again.
        btnContinue.setClickable(false);
    }

    private void setBtnInRedMode() {
        btnContinue.setBackgroundResource(R.drawable.selector_btn_red_states);
        btnContinue.setClickable(true);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no internet the request is never sent and the field stays unlocked, so the
                // user can retry.
                if (!WiFiHelper.isInternetConnected(getApplicationContext())) {
                    showNoInternetDialog();
                } else {
                    changePassword();
                    // The field is locked right after the request starts, so no new edits can
                    // change the value while the thread is running.
                    viewInLockMode();
                    ProgressbarHelper.showProgressbar(progressbar);
                }
            }
        });
    }

    private void showNoInternetDialog() {
        if (noInternetDialog == null) {
            noInternetDialog = DialogHelper.getNoInternetAccessDialog(this);
        }
        // The dialog is built once and reused, and it is not shown again while it is already on
        // screen.
        if (!noInternetDialog.isShowing()) noInternetDialog.show();
    }

    private void showConnectionDialog() {
        if (connectionDialog == null) {
            connectionDialog = DialogHelper.getConnectionDialog(this);
        }

        // Skips showing the dialog while the activity is finishing, since the result can arrive
        // after the user has left the screen.
        if (isFinishing() || connectionDialog.isShowing()) {
            return;
        } else {
            connectionDialog.show();
        }
    }

    private void showPwdCheckIcon() {
        ibtnChangePwd.setImageResource(R.drawable.ic_check);
        ibtnChangePwd.setVisibility(View.VISIBLE);
        ibtnChangePwd.setClickable(false);
    }

    private void goneIbtnChangePwd() {
        ibtnChangePwd.setVisibility(View.GONE);
    }

    private void showConfirmCheckIcon() {
        ibtnConfirmPwd.setVisibility(View.VISIBLE);
        ibtnConfirmPwd.setClickable(false);
    }

    private void saveNewPwd() {
        UserPreference.setAccountPassword(this, newPwd);
        tvChangeSuccess.setVisibility(View.VISIBLE);
    }

    private void confirmPwd() {
        txtConfirmPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Re-applies the width rule on each edit, so the text moves left of the check icon
                // once it reaches 30 characters.
                checkToLeftOfButton(txtConfirmPwd, R.id.ibtn_confirmPwd);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkToLeftOfButton(txtConfirmPwd, R.id.ibtn_confirmPwd);
            }

            @Override
            public void afterTextChanged(Editable s) {

                String newPassword = txtUserPwd.getText().toString();
                String confirmPassword = txtConfirmPwd.getText().toString();

                // For example, "abc" in one field and "abcd" in the other keeps the button gray
                // even if both pass the rule. Only a valid password typed the same in both fields
                // turns it red.
                if (!ValidRule.isValidAccountPwd(newPassword) || !newPassword.equals(confirmPassword)) {
                    setBtnInGrayMode();
                } else {
                    showConfirmCheckIcon();
                    setBtnInRedMode();

                }
            }
        });

        txtUserPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                checkToLeftOfButton(txtUserPwd, R.id.ibtn_changePwd);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkToLeftOfButton(txtUserPwd, R.id.ibtn_changePwd);
            }

            @Override
            public void afterTextChanged(Editable s) {

                String newPassword = txtUserPwd.getText().toString().trim();
                // The trimmed text decides whether the reminder or the check icon is shown.
                if (!ValidRule.isValidAccountPwd(newPassword)) {
                    goneIbtnChangePwd();
                    findViewById(R.id.txt_remind).setVisibility(View.VISIBLE);
                } else {
                    showPwdCheckIcon();
                    findViewById(R.id.txt_remind).setVisibility(View.INVISIBLE);
                }
                // An edit here can break or make the match with the confirm field, so the button
                // follows it as it does for the confirm field.
                if (!ValidRule.isValidAccountPwd(s.toString()) || !s.toString().equals(txtConfirmPwd.getText().toString())) {
                    setBtnInGrayMode();
                } else {
                    showConfirmCheckIcon();
                    setBtnInRedMode();
                }
            }
        });
    }

    /**
     * Static, with only a weak reference to the activity, so a pending result does not keep a
     * closed screen in memory. If the activity is already gone, the result is dropped.
     */
    private static class MsgHandler extends Handler {
        private String TAG = MsgHandler.class.getSimpleName();
        WeakReference<EditRemotePwdActivity> mActivity;

        MsgHandler(EditRemotePwdActivity activity) {
            mActivity = new WeakReference<EditRemotePwdActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EditRemotePwdActivity activity = mActivity.get();
            // msg.obj carries the HTTP-style response code as a boxed int. 200 means the change
            // was accepted.
            int responseCode = (int) msg.obj;
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                // result of the password change request
                case MessageHandler.CHANGE_PWD_FINISH:
                    ProgressbarHelper.goneProgressbar(activity.progressbar);
                    if (responseCode == 200) {
                        // The password is only written to preferences after the server accepts it,
                        // so a failed request leaves the old stored password in place.
                        activity.saveNewPwd();
                    } else {
                        activity.showConnectionDialog();
                    }
                    break;
            }
        }
    }

    private void changePassword() {
        // Reads the current stored password as the old one instead of using the field's content,
        // since the field was cleared on unlock.
        oldPwd = UserPreference.getAccountPassword(this.getApplicationContext());
        // Taken from the confirm field. It equals the password field, because the button is only
        // clickable when the two match.
        newPwd = txtConfirmPwd.getText().toString();
        String userID = UserPreference.getUserId(this);
        changePwdThread = new ChangePwdThread(handler, userID, oldPwd, newPwd, this);
        changePwdThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (connectionDialog != null && connectionDialog.isShowing())
            connectionDialog.dismiss();
        if (noInternetDialog != null && noInternetDialog.isShowing())
            noInternetDialog.dismiss();
        // Hides the keyboard when the screen goes to the background, so it does not stay open over
        // the next screen.
        HideKeyboardHelper.hideSoftKeyboard(this);
    }

    /**
     * Lays out the field to the left of the given button only when its trimmed text has 30 or more
     * characters, and otherwise centers it. For example, a 29-character password stays centered
     * and a 30-character one is placed left of the icon. New layout params are built on every
     * call, so earlier rules are discarded.
     */
    private void checkToLeftOfButton(TextView textView, final int subject) {
        String userPwd = textView.getText().toString().trim();
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (userPwd.length() >= 30) {
            rlp.addRule(RelativeLayout.LEFT_OF, subject);
        } else {
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // An anchor of 0 sets no LEFT_OF rule, so the centered layout does not keep a
            // reference to the button.
            rlp.addRule(RelativeLayout.LEFT_OF, 0);
        }
        textView.setLayoutParams(rlp);
    }
}
