/*
 * Signs a user in to a cloud account and then picks the next screen from the devices that account
 * owns. The login button only gets a click listener while the email and password fields pass
 * validation. Tapping it sends the credentials to the auth service. The callback either shows one
 * of several cached error dialogs or starts a background fetch of the account's device list. That
 * fetch posts back to the UI thread to open first-node setup, the congratulations screen or the
 * dashboard. The loginBtnFlag field is shared by the click handler and the callback and blocks a
 * second sign-in while one is pending.
 */
package crop.computer.askey.spiderwifimesh.accountmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import crop.computer.askey.spiderwifimesh.dashboard.helper.ValidRule;
import crop.computer.askey.spiderwifimesh.dashboard.helper.WiFiHelper;
import crop.computer.askey.spiderwifimesh.dashboard.home.HomeActivity;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable.SendConfirmEmailThread;
import crop.computer.askey.spiderwifimesh.helper.HideKeyboardHelper;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.helper.ProgressbarHelper;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import crop.computer.askey.spiderwifimesh.installation.CongratulationsActivity;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.PrepareFirstNodeActivity;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.ArrayList;
import java.util.List;

/**
 * A single onClick serves the forgot-password, install and login buttons, switching on the view
 * id.
 */
public class LogInActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = LogInActivity.class.getSimpleName();
    private ProgressBar progressbar;
    private Button btnLogin;
    private EditText edtAccountEmail;
    private EditText edtAccountPassword;
    private Button btnInstall;
    private Button btnForgotPwd;

    /**
     * Credentials captured when login() runs, not the live field text; the success callback and
     * goToVerifyPage store these copies, so edits typed after tapping login do not change what is
     * saved.
     */
    private String accountEmail = "";
    private String accountPwd = "";

    private SendConfirmEmailThread sendConfirmEmailThread = null;

    /**
     * Passed to userSignIn in login(); every branch sets loginBtnFlag back to true so a new
     * attempt is possible after any reply.
     */
    private OAuthServiceCallback oAuthServiceCallback = new OAuthServiceCallback() {
        @Override
        public void onOAuthResultSuccess(OAuthResultModel oAuthResultModel) {
            Log.i(TAG, "onOAuthResultSuccess");
            Log.i(TAG, "token received");
            UserSignInResponse uSIResponse = oAuthResultModel.getUserSignInResponse();

            loginBtnFlag = true;
            // Only code 200 counts as success; any other code hides the progress bar and shows a
            // toast instead of one of the dialogs.
            if (uSIResponse.getCode() == 200){
                // checkIfNetworkExisted only starts a thread and returns, so setAccountInfo runs
                // right away without waiting for the device list.
                checkIfNetworkExisted();
                UserPreference.setAccountInfo(LogInActivity.this, uSIResponse.getUserid(), accountEmail, accountPwd);
            } else {
                ProgressbarHelper.goneProgressbar(progressbar);
                Toast.makeText(LogInActivity.this, "LOGIN_Failed", Toast.LENGTH_LONG).show();
                Log.i(TAG, "getCode:" + uSIResponse.getCode());
                Log.i(TAG, "getMessage:" + uSIResponse.getMessage());
            }
        }

        @Override
        public void onGetOAuthProviders(OAuthProvider[] oAuthProviders) {

        }

        @Override
        public void onOAuthResultError(Type aType, String error) {
            LOG.d(TAG, "onOAuthResultError : [ " + error + " ]");
            loginBtnFlag = true;

            // Matches the complete error text, so any change in the service's wording falls to the
            // default branch. That default shows the unknown-issue dialog, whose button also
            // finishes this activity. For example, an error ending in signin.email.invaild opens
            // the invalid-email dialog instead.
            switch (error) {
                // A bad user id, auth code or password all lead to the same generic login-failed
                // dialog.
                case "<invalid parameter error>|l10n:signin.userid.invaild":
                case "<invalid parameter error>|l10n:oauth.authcode.invaild":
                case "<invalid parameter error>|l10n:signin.check.password.invaild":
                    showLoginFailedDialog();
                    break;
                case "<invalid parameter error>|l10n:signin.email.invaild":
                    showInvalidEmailDialog();
                    break;
                // An existing confirm code means the account is not yet verified; that dialog's OK
                // button opens the verification screen.
                case "<resource already exists>|l10n:signin.confirmcode.exists":
                    showVerifyErrorDialog();
                    break;
                // A host-lookup failure is shown with the same network dialog used when no
                // connection is found before login.
                case "Unable to resolve host \"api.cloudservice.example\": No address associated with hostname":
                    showNetWorkIssueDialog();
                    break;
                default:
                    showUnknowIssueDialog();
                    break;
            }

        }
    };

    /**
     * Runs the device-list request on a new thread, then uses runOnUiThread because starting
     * activities and reading preferences for navigation are done from the UI thread.
     */
    private void checkIfNetworkExisted(){
        LOG.d(TAG, "checkIfNetworkExisted()");
        Thread checkingThread = new Thread(new Runnable() {
            @Override
            public void run() {

                UserIoTDeviceListResponse userIoTDeviceListResponse = AskeyIoTDeviceService.getInstance(LogInActivity.this).userIoTDeviceList();
                List<UserIoTDevice> ioTDeviceList = userIoTDeviceListResponse.getDevices();
                List<UserIoTDevice> ap5630DeviceList = new ArrayList<>();

                boolean existed = false;

                LOG.d(TAG, "userIoTDeviceListResponse.getCode() :" + userIoTDeviceListResponse.getCode());
                LOG.d(TAG, "userIoTDeviceListResponse.getMessage() :" + userIoTDeviceListResponse.getMessage());
                LOG.d(TAG, "userIoTDeviceListResponse.getAddtionMessage() :" + userIoTDeviceListResponse.getAddtionMessage());
                LOG.d(TAG, "userIoTDeviceListResponse.getDevices() :" + userIoTDeviceListResponse.getDevices());

                // Stops at the first device whose model equals the model_ap5640w_ap5650w string,
                // so ap5630DeviceList holds at most one entry. For example, with devices [other,
                // match A, match B], only A is added and existed becomes true.
                for (int i = 0; i < ioTDeviceList.size(); i++) {
                    UserIoTDevice ioTDevice = ioTDeviceList.get(i);
                    if (ioTDevice.getDevicemodel().equals(getString(R.string.model_ap5640w_ap5650w))){
                        ap5630DeviceList.add(ioTDevice);
                        existed = true;
                        LOG.d(TAG, "ap5630DeviceList: " + ioTDevice.getDisplayname() + "/" + ioTDevice.getDevicemodel());
                        break;
                    }
                }

                // The anonymous Runnable can only capture effectively final locals, and existed is
                // reassigned inside the loop, so its final value is copied here.
                final boolean reallyExisted = existed;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // No matching device goes to first-node setup. A match with installation
                        // status "UserPreference.status.cap.installed" goes to the congratulations
                        // screen. Any other match stores that device's identifiers and opens the
                        // dashboard.
                        if (!reallyExisted) {
                            goToPrepareFirstNode();
                        } else {
                            String installStatus = UserPreference.getInstallationStatus(LogInActivity.this);
                            if (installStatus.equals("UserPreference.status.cap.installed")){
                                goToCongratulation();
                            }else {
                                // get(0) relies on reallyExisted being true only when the loop
                                // added an element.
                                saveDeviceUuid(ap5630DeviceList.get(0));
                                goToDashboard();
                            }
                        }
                    }
                });
            }
        });
        checkingThread.start();
    }

    /**
     * Writes the chosen device's model, unique id, device id and display name into the private
     * "com.file.user" preference file. The keys are module, uuid, device_id and
     * device_display_name.
     */
    private void saveDeviceUuid(UserIoTDevice ap5630Device){
        SharedPreferences userPref = getSharedPreferences("com.file.user", Context.MODE_PRIVATE);

        PreferencesUtils.saveStringSpfs(userPref, "module", ap5630Device.getDevicemodel());
        PreferencesUtils.saveStringSpfs(userPref, "uuid", ap5630Device.getUniqueid());
        PreferencesUtils.saveStringSpfs(userPref, "device_id", ap5630Device.getDeviceid());
        PreferencesUtils.saveStringSpfs(userPref, "device_display_name", ap5630Device.getDisplayname());

    }

    private void goToPrepareFirstNode(){
        Intent it = new Intent(this, PrepareFirstNodeActivity.class);
        // NEW_TASK with CLEAR_TASK wipes the current task, so this screen is dropped without
        // finish() and back from first-node setup cannot return to login.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }

    private void goToCongratulation(){
        Intent it = new Intent(this, CongratulationsActivity.class);
        startActivity(it);
        // finish() after startActivity takes login off the back stack; the transition override
        // comes afterwards so the custom animations replace the default ones.
        finish();
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }

    private void goToDashboard(){
        Intent it = new Intent(this, HomeActivity.class);
        startActivity(it);
        finish();
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);
        ScreenHelper.keepScreenOn(LogInActivity.this);
        ScreenHelper.keepLayoutFull(LogInActivity.this);
        // initView must run first; the watchers, the progress bar setup and the font replacement
        // below all use views it looks up.
        initView();
        // The watchers are added once here; added on each resume they would pile up.
        cleanPwd();
        checkedtAccountPwd();
        ProgressbarHelper.initProgressbar(LogInActivity.this, progressbar, R.color.colorAskeyRed);
        setTextType();
        // Reads the URI, if any, that launched this activity and logs its parts.
        getUrlInfo();
    }

    /**
     * Looks up the views and wires install and forgot-password. The login button is left without a
     * listener here; enableIbtn attaches one only when both fields are valid.
     */
    private void initView(){
        btnLogin = (Button)findViewById(R.id.btn_login);
        edtAccountEmail = (EditText)findViewById(R.id.edt_account_email);
        edtAccountPassword = (EditText)findViewById(R.id.edt_account_password);
        btnInstall = (Button)findViewById(R.id.btn_install);
        btnForgotPwd = (Button)findViewById(R.id.btn_forgot_pwd);

        edtAccountEmail.setShowSoftInputOnFocus(true);
        edtAccountPassword.setShowSoftInputOnFocus(true);

        // set event listener
        btnInstall.setOnClickListener(LogInActivity.this);
        btnForgotPwd.setOnClickListener(LogInActivity.this);
        progressbar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    private void setTextType(){
        HideKeyboardHelper.setupUI(LogInActivity.this, findViewById(R.id.activity_log_in));
        TextFontHelper fontChanger = new TextFontHelper(getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup)this.findViewById(android.R.id.content));
        TextFontHelper.setSpecialFonts(this.getAssets(), (TextView) findViewById(R.id.welcome), "Light");
    }

    /**
     * Closes any open dialog and the soft keyboard when the screen leaves the foreground; the
     * dialog objects stay cached and can be shown again later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        dismissDialog();
        HideKeyboardHelper.hideSoftKeyboard(LogInActivity.this);
    }

    /**
     * Interrupts the confirm-email thread if one is set and still running. Then it drops the
     * background and logo drawables by setting resource 0 and asks the runtime for a garbage
     * collection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageView ivWelcome = (ImageView) findViewById(R.id.img_background_cis_1);
        ImageView ivLogo = (ImageView) findViewById(R.id.img_logo_askey);
        if (sendConfirmEmailThread != null && !sendConfirmEmailThread.isInterrupted()){
            sendConfirmEmailThread.interrupt();
        }
        ivWelcome.setBackgroundResource(0);
        ivLogo.setImageResource(0);
        Runtime.getRuntime().gc();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()){
            case R.id.btn_forgot_pwd:
                // go to forgot pwd activity
                intent = new Intent(this, ForgotPwdActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                break;

            case R.id.btn_install:
                // go to activity for 1st installation
                intent = new Intent(this, AccountManagerActivity.class);
                startActivity(intent);

                finish();
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                break;

            case R.id.btn_login:
                // Login proceeds only with a connection and no request in flight. Without a
                // connection and with nothing pending, the network dialog appears. While a request
                // is pending, taps are ignored silently.
                if (WiFiHelper.isInternetConnected(getApplicationContext()) && loginBtnFlag) {
                    login();
                    overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                    loginBtnFlag = false;
                } else if (loginBtnFlag) {
                    showNetWorkIssueDialog();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Re-checks the fields so the button state matches text that may have changed or been restored
     * while the screen was away.
     */
    @Override
    protected void onResume(){
        super.onResume();
        enableIbtn();

    }

    /**
     * Each email edit re-runs enableIbtn and then clears the password. The length check avoids a
     * redundant setText("") that would fire the password watcher again.
     */
    private void cleanPwd() {
        edtAccountEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                enableIbtn();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the password means a changed email can never be submitted with a
                // password typed for a different address.
                if(edtAccountPassword.getText().length()>0){
                    edtAccountPassword.setText("");}
            }
        });
    }

    private void checkedtAccountPwd() {
        edtAccountPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                enableIbtn();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Does not disable the button. It swaps the click listener and dims the text instead, so an
     * invalid form makes taps do nothing. For example, a valid email with an empty password gives
     * a null listener and colorWhiteAlpha.
     */
    private void enableIbtn() {
        boolean value = (ValidRule.isValidAccountEmail(edtAccountEmail.getText().toString())
                && ValidRule.isValidAccountPwd(edtAccountPassword.getText().toString()));

        if (value == true) {
            btnLogin.setOnClickListener(this);
            btnLogin.setTextColor(getResources().getColor(R.color.colorWhite));
        } else {
            btnLogin.setOnClickListener(null);
            btnLogin.setTextColor(getResources().getColor(R.color.colorWhiteAlpha));
        }
    }

    /**
     * True means no sign-in is in flight. login() clears it once the request is sent, and each
     * callback branch sets it back.
     */
    private boolean loginBtnFlag = true;
    private void login() {

        accountEmail = edtAccountEmail.getText().toString();
        accountPwd = edtAccountPassword.getText().toString();

        // Checks the connection again because login() is the point where the request is sent.
        if (WiFiHelper.isInternetConnected(getApplicationContext())) {
            UserSignInBuilder uSIBuilder = new UserSignInBuilder(accountEmail, accountPwd);
            AskeyApiAuthService.getInstance(LogInActivity.this).userSignIn(uSIBuilder, oAuthServiceCallback);

            // The progress bar stays visible until the failure branch or one of the error dialogs
            // hides it.
            progressbar.setVisibility(View.VISIBLE);
            loginBtnFlag = false;
        } else {
            showNetWorkIssueDialog();
        }

    }

    /**
     * Each dialog is built on its first use and then reused; dismissDialog closes any that exist.
     */
    private AlertDialog loginFailedDialog = null;
    private AlertDialog netWorkIssueDialog = null;
    private AlertDialog verifyErrorDialog = null;
    private AlertDialog unKnowIssueDialog = null;
    private AlertDialog invalidEmailDialog = null;
    private void showInvalidEmailDialog() {
        ProgressbarHelper.goneProgressbar(progressbar);

        if(invalidEmailDialog == null) {
            invalidEmailDialog = new AlertDialog.Builder(LogInActivity.this)
                    .setTitle(R.string.dialog_invalid_email_format_title)
                    .setMessage(R.string.dialog_invalid_email_format_message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_invalid_email_format_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create();
        }

        // The isFinishing check avoids showing a dialog on a closing activity, and the isShowing
        // check keeps the same dialog from being shown twice.
        if (!isFinishing() && !invalidEmailDialog.isShowing()) {
            invalidEmailDialog.show();
        }
    }
    private void showLoginFailedDialog() {

        if(loginFailedDialog == null) {
            loginFailedDialog = DialogHelper.getLoginFailedDialog(LogInActivity.this);
        }

        if (!isFinishing() && !loginFailedDialog.isShowing()) {
            loginFailedDialog.show();
            progressbar.setVisibility(View.GONE);
        }
    }

    private void showUnknowIssueDialog() {
        if(unKnowIssueDialog == null) {
            unKnowIssueDialog = new AlertDialog.Builder(LogInActivity.this)
                    .setTitle(R.string.dialog_login_account_unknown_title)
                    .setMessage(R.string.dialog_login_account_unknown_message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_login_account_unknown_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Unlike the other dialogs, confirming the unknown-issue dialog also
                            // closes the login screen.
                            finish();
                        }
                    }).create();
        }

        if(!unKnowIssueDialog.isShowing() && !isFinishing()) {
            unKnowIssueDialog.show();
            progressbar.setVisibility(View.GONE);
        }
    }

    private void showNetWorkIssueDialog() {

        if(netWorkIssueDialog == null) {
            netWorkIssueDialog = new AlertDialog.Builder(LogInActivity.this)
                    .setTitle(R.string.dialog_login_account_no_internet_title)
                    .setMessage(R.string.dialog_login_account_no_internet_message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_login_account_no_internet_positive_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        }
                    }).create();
        }

        if(!netWorkIssueDialog.isShowing() && !isFinishing()) {
            netWorkIssueDialog.show();
            progressbar.setVisibility(View.GONE);
        }
    }

    private void showVerifyErrorDialog() {
        if(verifyErrorDialog == null) {
            verifyErrorDialog = getVerifyFailedDialog(LogInActivity.this);
        }
        if (!isFinishing() && !verifyErrorDialog.isShowing()) {
            verifyErrorDialog.show();
            progressbar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the not-verified dialog; its OK button stores the credentials, opens the verification
     * screen and hides the keyboard before dismissing.
     */
    private AlertDialog getVerifyFailedDialog(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_account_not_verified_title)
                .setMessage(R.string.dialog_account_not_verified_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_btn_ok,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        goToVerifyPage();
                        HideKeyboardHelper.hideSoftKeyboard(LogInActivity.this);
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    private void goToVerifyPage() {
        // Stores the credentials captured at login time, not the current field text, before the
        // verification screen opens.
        UserPreference.setAccountEmail(this, accountEmail);
        UserPreference.setAccountPassword(this, accountPwd);

        Intent intent = new Intent(this, VerifyAccountActivity.class);
        startActivity(intent);

        finish();
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);

    }

    /**
     * Logs the scheme, host, port, path and query of the launch URI; Uri.getPort gives -1 when the
     * URI has no port.
     */
    private void getUrlInfo(){
        Uri url = getIntent().getData();
        if (url != null){

            String urlString = url.toString();
            String scheme = url.getScheme();
            String host = url.getHost();
            int port = url.getPort();
            String path = url.getPath();
            String query = url.getQuery();

            LOG.e(TAG, "url: " + url);
            LOG.e(TAG, "scheme: " + scheme);
            LOG.e(TAG, "host: " + host);
            LOG.e(TAG, "host: " + port);
            LOG.e(TAG, "path: " + path);
            LOG.e(TAG, "query: " + query);

            List<String> pathList = url.getPathSegments();
            String goodsId = url.getQueryParameter("goodsId");
        }
    }

    /**
     * Each dialog is null until its first show, so every one is null-checked before isShowing is
     * called.
     */
    private void dismissDialog() {

        if (loginFailedDialog != null && loginFailedDialog.isShowing()) {
            loginFailedDialog.dismiss();
        }

        if (netWorkIssueDialog != null && netWorkIssueDialog.isShowing()) {
            netWorkIssueDialog.dismiss();
        }

        if (verifyErrorDialog != null && verifyErrorDialog.isShowing()) {
            verifyErrorDialog.dismiss();
        }

        if (invalidEmailDialog != null && invalidEmailDialog.isShowing()) {
            invalidEmailDialog.dismiss();
        }

        if (unKnowIssueDialog != null && unKnowIssueDialog.isShowing()) {
            unKnowIssueDialog.dismiss();
        }
    }
}
