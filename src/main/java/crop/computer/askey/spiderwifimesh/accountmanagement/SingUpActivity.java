/*
 * Drives an account sign-up screen: two text fields are checked as the user types, and a confirm
 * button sends the trimmed email and password to a background SingUpThread. The thread reports
 * back through MsgHandler, which reads a response code from the message. That code either opens
 * the verify page and stores the account, or shows one of several lazily built dialogs. The
 * activity's fields carry state between the watchers, the button, the thread and the handler: the
 * validity flag, the submitted credentials and the running thread. Listeners and the terms link
 * are attached in onResume, and every open dialog is closed in onPause.
 */
package crop.computer.askey.spiderwifimesh.accountmanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.DialogHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ValidRule;
import crop.computer.askey.spiderwifimesh.dashboard.helper.WiFiHelper;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MessageHandler;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable.SingUpThread;
import crop.computer.askey.spiderwifimesh.helper.HideKeyboardHelper;
import crop.computer.askey.spiderwifimesh.helper.ProgressbarHelper;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.lang.ref.WeakReference;

public class SingUpActivity extends AppCompatActivity {

    /**
     * Log tag; the handler below builds the same value, so both write under one tag.
     */
    private String TAG = SingUpActivity.class.getSimpleName();
    private Toolbar toolbar;
    private Button btnNext;
    private EditText edtAccountEmail;
    private EditText edtAccountPassword;
    private ImageButton ibtnCorrectEmail;
    private ImageButton ibtnCorrectPassword;
    private ProgressBar progressbar;
    private TextView txtGTC;
    private AlertDialog gtcDialog = null;
    /**
     * Set only by judgeBtnNextClickable; the button's click listener checks it again, because the
     * button can still be clickable before the first check runs.
     */
    private boolean isAllValid = false;                                      //所有資訊是不是都是正確格式
    /**
     * Kept after start so that the handler can read the user id from this same thread when a 200
     * result arrives.
     */
    private SingUpThread sinUpThread = null;
    private MsgHandler mHandler = null;
    /**
     * Captured in singUp and read later by the handler, which stores these exact values with the
     * returned user id.
     */
    private String accountEmail;
    private String accountPwd;
    private AlertDialog netWorkIssueDialog = null;
    private AlertDialog createAccountFailedDialog = null;
    private AlertDialog invalidEmailDialog = null;
    private Thread workThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sing_up);
        ScreenHelper.keepScreenOn(this);
        HideKeyboardHelper.setupUI(this, findViewById(R.id.activity_sing_up));
        setFontType();
        initView();
        mHandler = new MsgHandler(this);
        ProgressbarHelper.initProgressbar(this, progressbar, R.color.colorAskeyRed);
        initToorbar();
    }

    //region InitView
    private void initView() {
        edtAccountEmail = (EditText) findViewById(R.id.edt_account_email);
        edtAccountPassword = (EditText) findViewById(R.id.edt_account_password);
        ibtnCorrectEmail = (ImageButton) findViewById(R.id.ibtn_correct_email);
        ibtnCorrectPassword = (ImageButton) findViewById(R.id.ibtn_correct_password);
        progressbar = (ProgressBar) findViewById(R.id.progress_bar);
        txtGTC = (TextView) findViewById(R.id.tv_terms);
    }

    //endregion

    private void initToorbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so that the toolbar arrow gets the same exit
                // animation as the hardware back key.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed, which finishes the activity, so that this close uses
        // the fin/fout animation pair.
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    private void setFontType() {
        // Applies Roboto Regular to every view under the content root first; the two calls after
        // it then give the toolbar title and subtitle their own weights.
        TextFontHelper fontChanger = new TextFontHelper(getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
        TextFontHelper.setSpecialFonts(getAssets(), (TextView) findViewById(R.id.toolbar_title), "Medium");
        TextFontHelper.setSpecialFonts(getAssets(), (TextView) findViewById(R.id.subtitle), "Light");
    }

    private void gotoVerifyPage() {
        Intent it = new Intent(this, VerifyAccountActivity.class);
        startActivity(it);
        // The progress bar is hidden only after the verify page has been started, so the spinner
        // stays visible until the transition begins.
        ProgressbarHelper.goneProgressbar(progressbar);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The terms link, the button and both text watchers are attached here rather than in
        // onCreate, so this runs on every return to the screen.
        setGtcClick();
        setBtnNext();
        checkEdtAccountEmail();
        checkEdtAccountPassword();
    }

    //region SetListener and Check Function
    private void setBtnNext() {
        btnNext = (Button) findViewById(R.id.btn_next);
        // Android's setOnClickListener makes a view clickable, so the button accepts taps until
        // judgeBtnNextClickable first runs; the isAllValid guard ignores those taps.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllValid) {
                    HideKeyboardHelper.hideSoftKeyboard(SingUpActivity.this);
                    checkAccountAndGoToNextPage();
                }
            }
        });

    }

    private void checkEdtAccountPassword() {
        edtAccountPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The check mark is shown only when the trimmed password passes ValidRule. The
                // button state is then worked out again from both check marks.
                if (ValidRule.isValidAccountPwd(edtAccountPassword.getText().toString().trim())) {
                    ibtnCorrectPassword.setVisibility(View.VISIBLE);
                } else {
                    ibtnCorrectPassword.setVisibility(View.GONE);
                }
                judgeBtnNextClickable();

            }
        });
    }

    private void checkEdtAccountEmail() {
        edtAccountEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the email wipes the password, so the password has to be typed again.
                // For example, if both fields are valid and one letter of the email is changed,
                // setText("") fires the password watcher. That hides the password check and turns
                // isAllValid false before the email is checked again.
                if (edtAccountPassword.getText().length() > 0) {
                    edtAccountPassword.setText("");
                }
                if (ValidRule.isValidAccountEmail(edtAccountEmail.getText().toString().trim())) {
                    ibtnCorrectEmail.setVisibility(View.VISIBLE);
                } else {
                    ibtnCorrectEmail.setVisibility(View.GONE);
                }

                judgeBtnNextClickable();
            }
        });
    }

    private void judgeBtnNextClickable() {
        // isShown is true only when the check mark and all of its ancestors are visible and
        // attached to a window. The button therefore turns active only while both marks are
        // actually on screen.
        if (ibtnCorrectEmail.isShown() && ibtnCorrectPassword.isShown()) {
            isAllValid = true;
            btnNext.setBackgroundResource(R.color.colorAskeyRed);
            // The button is turned red and made clickable only while both marks are shown;
            // otherwise it is grey and not clickable.
            btnNext.setClickable(true);
        } else {
            isAllValid = false;
            btnNext.setBackgroundResource(R.color.colorAskeyGray);
            btnNext.setClickable(false);
        }
    }

    // endregion

    //region API Function

    private void checkAccountAndGoToNextPage() {
        LOG.d(TAG, "checkAccountAndGoToNextPage");
        accountEmail = edtAccountEmail.getText().toString().trim();
        accountPwd = edtAccountPassword.getText().toString().trim();

        // Both values are validated again on their trimmed form, so a failing pair sends no
        // request and gives no feedback.
        if (ValidRule.isValidAccountEmail(accountEmail) && ValidRule.isValidAccountPwd(accountPwd)) {

            singUp();

        }

    }


    private void singUp() {
        LOG.e(TAG, "singUp");
        // Trimmed as in the validation, so the values sent are the ones that passed it.
        accountEmail = edtAccountEmail.getText().toString().trim();
        accountPwd = edtAccountPassword.getText().toString().trim();
        // With no connection, no thread is started and only the network dialog appears.
        if (WiFiHelper.isInternetConnected(getApplicationContext())) {
            // The spinner stays up until the handler either leaves for the verify page or shows a
            // result dialog or toast.
            ProgressbarHelper.showProgressbar(progressbar);
            sinUpThread = new SingUpThread(mHandler, accountEmail, accountPwd, getApplicationContext());
            sinUpThread.start();

        } else {
            showNetWorkIssueDialog();
        }

    }


//endregion

    //region Dialog Function
    private void showInvalidEmailDialog() {
        // Hides the spinner first, because this is reached from the handler once a request has
        // finished.
        ProgressbarHelper.goneProgressbar(progressbar);
        // Each dialog is built once and reused. Because it is not cancelable, only its single
        // button closes it.
        if (invalidEmailDialog == null) {
            invalidEmailDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_invalid_email_format_title)
                    .setMessage(R.string.dialog_invalid_email_format_message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_invalid_email_format_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
        // Skipped while the activity is finishing, since showing a dialog on a finishing
        // activity's window can throw; also skipped if it is already on screen, so two results
        // never stack it.
        if (!isFinishing() && !invalidEmailDialog.isShowing()) {
            invalidEmailDialog.show();
        }

    }

    private void showCreateAccountFailedDialog() {
        // Built, reused and guarded the same way as the invalid-email dialog.
        ProgressbarHelper.goneProgressbar(progressbar);
        if (createAccountFailedDialog == null) {
            createAccountFailedDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_signUp_account_title)
                    .setMessage(R.string.dialog_signUp_account_message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_signUp_account_positive_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
        if (!isFinishing() && !createAccountFailedDialog.isShowing()) {
            createAccountFailedDialog.show();
        }
    }

    private void showNetWorkIssueDialog() {
        ProgressbarHelper.goneProgressbar(progressbar);
        if (netWorkIssueDialog == null) {
            // This dialog comes from DialogHelper and is kept for reuse like the others. It is
            // reached both when there is no connection before sending and when the handler gets
            // code 9998.
            netWorkIssueDialog = DialogHelper.getNoInternetAccessDialog(this);
        }
        if (!netWorkIssueDialog.isShowing() && !isFinishing()) {
            netWorkIssueDialog.show();
        }

    }

    private void dismissDialog() {
        // Called from onPause so that no dialog is left attached to a window that is going into
        // the background.
        if (invalidEmailDialog != null && invalidEmailDialog.isShowing()) {
            invalidEmailDialog.dismiss();
        }
        if (gtcDialog != null && gtcDialog.isShowing()) {
            gtcDialog.dismiss();
        }
        if (netWorkIssueDialog != null && netWorkIssueDialog.isShowing()) {
            netWorkIssueDialog.dismiss();
        }
        if (createAccountFailedDialog != null && createAccountFailedDialog.isShowing()) {
            createAccountFailedDialog.dismiss();
        }

    }


    private void setGtcClick() {


        // Rebuilt on every onResume, so the spans always attach to a fresh copy of the string
        // resource.
        SpannableString ss = new SpannableString(getString(R.string.fragment_create_account_terms));        //設定文字
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Each tap builds a new dialog and replaces gtcDialog before showing it, so the
                // two links share one field.
                initGtcDialog(R.string.terms_and_conditions_title, R.string.terms_and_conditions);
                if (gtcDialog != null && !gtcDialog.isShowing()) {
                    gtcDialog.show();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.colorCircularSeekBarStratThumb));
                ds.setUnderlineText(true);

            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                initGtcDialog(R.string.privacy_policy_title, R.string.privacy_policy);
                if (gtcDialog != null && !gtcDialog.isShowing()) {
                    gtcDialog.show();
                }

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.colorCircularSeekBarStratThumb));
                ds.setUnderlineText(true);
            }
        };

        // The spans cover fixed character ranges, 47 to 64 and 68 to 82. They fall on the intended
        // words only while the string resource keeps that layout. If an end offset is past the
        // string's length, setSpan throws.
        ss.setSpan(termsSpan, 47, 64, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   // 設定部分文字點擊事件
        ss.setSpan(privacySpan, 68, 82, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtGTC.setText(ss);
        // LinkMovementMethod is what passes touches to the ClickableSpans. The transparent
        // highlight stops the tapped range from being tinted.
        txtGTC.setHighlightColor(Color.TRANSPARENT);
        txtGTC.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initGtcDialog(int titleID, int msgID) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.popupwindow_gtc, null);
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        txtTitle.setText(getString(titleID));
        // The message resource is rendered through Html.fromHtml, so markup in the string shows as
        // formatting rather than as text.
        tvMsg.setText(Html.fromHtml(getResources().getString(msgID)));
        builder.setView(dialogView);
        ImageButton ibtnCancel = (ImageButton) dialogView.findViewById(R.id.ibtn_cancel);
        // gtcDialog is assigned before the cancel listener is set. The listener then closes
        // whichever dialog the field holds at the moment it is tapped.
        gtcDialog = builder.create();
        ibtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.e(TAG, " dialog.dismiss()");
                gtcDialog.dismiss();
            }
        });
    }

//endregion

    //region MessageHandler

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the tracked worker thread if it is still running and drops the reference. After
        // that, all dialogs are closed and the keyboard is hidden.
        if (workThread != null && workThread.isAlive()) {
            workThread.interrupt();
            workThread = null;
        }
        dismissDialog();
        HideKeyboardHelper.hideSoftKeyboard(this);
    }

    /**
     * Static class with a weak reference, so a queued sign-up result does not keep the activity
     * alive after it is closed.
     */
    private static class MsgHandler extends Handler {


        /**
         * Same tag value as the outer class, so the handler's logs read as the activity's.
         */
        private String TAG = SingUpActivity.class.getSimpleName();
        WeakReference<SingUpActivity> mActivity;

        MsgHandler(SingUpActivity activity) {
            mActivity = new WeakReference<SingUpActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SingUpActivity activity = mActivity.get();
            // msg.obj is unboxed to int before the what-check, so every message posted here must
            // carry an Integer; a result that arrives after the activity is collected is dropped.
            int responseCode = (int) msg.obj;
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Only SING_UP_FINISH is handled; any other what value is ignored, but its obj
                // is still cast first.
                case MessageHandler.SING_UP_FINISH:
                    // Codes are matched exactly. 9998 leads to the network dialog, 400005 to the
                    // invalid-email dialog and 9999 to a short toast, and every other code except
                    // 200 shows the generic create-account failure dialog.
                    switch (responseCode) {
                        case 200:
                            // The verify page is opened before the account is stored. So if the
                            // user id is empty, the user still moves on, but nothing is saved.
                            activity.gotoVerifyPage();
                            // Credentials are stored only when the thread returned a non-empty
                            // user id; the stored email and password are the trimmed values
                            // taken in singUp.
                            if (activity.sinUpThread != null && activity.sinUpThread.getUserID().length() != 0) {
                                String userID = activity.sinUpThread.getUserID();
                                UserPreference.setAccountInfo(activity, userID, activity.accountEmail, activity.accountPwd);
                            }
                            break;
                        case 9998:
                            activity.showNetWorkIssueDialog();
                            break;
                        case 400005:
                            activity.showInvalidEmailDialog();
                            break;
                        case 9999:
                            LOG.d(TAG, "API_UNKNOW_ERROR");
                            // This is the only branch that hides the spinner itself, because it
                            // shows a toast instead of a dialog method that would do it.
                            ProgressbarHelper.goneProgressbar(activity.progressbar);
                            Toast.makeText(activity, "API_UNKNOW_ERROR", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            activity.showCreateAccountFailedDialog();
                            break;

                    }


                    break;
            }
        }
    }


}
