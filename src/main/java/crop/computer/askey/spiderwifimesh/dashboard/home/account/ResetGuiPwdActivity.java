/*
 * Screen that asks the remote device, through a ChangeDesiredData object, to reset its web GUI
 * password to the default. Tapping reset first checks internet access and then the MQTT link, and
 * shows a dialog for whichever is missing. When both are up, it turns the reset flag on and shows
 * a progress bar guarded by a 60-second watchdog. After 30 seconds it hides the progress bar,
 * shows a success dialog and turns the flag off. Dialogs are built lazily and reused, and onPause
 * dismisses them and removes the preference listener that onResume registers.
 */
package crop.computer.askey.spiderwifimesh.dashboard.home.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.MyProgressBar;
import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.DialogHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.WiFiHelper;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttDesired.ChangeDesiredData;
import crop.computer.askey.spiderwifimesh.logger.LOG;

public class ResetGuiPwdActivity extends AppCompatActivity {

    private String TAG = ResetGuiPwdActivity.class.getSimpleName();
    private SharedPreferences userPref;
    private MyProgressBar progressBar = null;

    /**
     * Only logs the changed key. It is registered in onResume and removed in onPause, so it hears
     * changes only while the screen is in front.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(TAG, "onSharedPreferenceChanged key=" + key);
        }
    };
    private ChangeDesiredData changeDesiredData = null;
    /**
     * Built with the Application rather than the activity. It must exist before the reset button
     * can be tapped, which onCreate ensures.
     */
    private void initChangeDesiredData() {
        changeDesiredData = new ChangeDesiredData(getApplication());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_gui_pwd);
        ScreenHelper.keepScreenOn(this);
        initToolbar();
        // userPref must be set here because onResume registers the listener on it.
        initPref();
        initChangeDesiredData();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.activity_reset_gui_pwd_title));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void initPref() {
        userPref = getApplication().getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The toolbar arrow and the success dialog's button both leave through this method, so
        // every exit uses the same animation.
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume. setOnClickListener replaces the earlier listener, so one tap runs
        // the reset only once.
        Button btnReset = (Button)findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetToDefaultPwd();
            }
        });

        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
        // Closes whichever of the four cached dialogs is showing. The objects stay cached and are
        // shown again later if needed.
        dismissDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The watchdog ends with the screen.
        if(timer != null)
            timer.cancel();
    }

    private void resetToDefaultPwd() {
        // The && short-circuits, so with no internet the MQTT state is not checked and only the
        // no-internet dialog appears.
        if(checkInternetAndShowDialog() && checkMqttAndShowDialog()) {
            changeDesiredData.setResetWebGuiPwd(true);
            showProgress();
            // The runnable runs 30000 ms later on this thread's looper. That is well before the 60
            // s watchdog, and hideProgress cancels the watchdog when it dismisses the bar.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    hideProgress();
                    showSuccessDialog();
                    changeDesiredData.setResetWebGuiPwd(false);
                }
            }, 30000L); // 30 sec
        }
    }

    private AlertDialog noConnectedMqttDialog = null;
    private void showNoConnectedMqttDialog() {
        // Built on first use and reused, so repeated failures show the same dialog object.
        if(noConnectedMqttDialog == null) {
            noConnectedMqttDialog = DialogHelper.getNoMqttReconnectDialog(this);
        }
        // The isShowing check keeps a second tap from stacking another copy of the dialog.
        if(!isFinishing() && !noConnectedMqttDialog.isShowing()) {
            noConnectedMqttDialog.show();
        }
    }

    private AlertDialog successDialog = null;
    private void showSuccessDialog() {
        if(successDialog == null) {
            // Not cancelable, so only the button closes it. That button also leaves the screen.
            successDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_success_dialog_title)
                .setMessage(R.string.dialog_success_dialog_reset_gui_pwd_message)
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.dialog_success_dialog_btn),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            onBackPressed();
                        }
                    })
                .create();
        }
        // A screen destroyed without finishing, as on rotation, has no window to show it on.
        if(!successDialog.isShowing())
            if(!isFinishing() && !isDestroyed()) successDialog.show();
    }

    private AlertDialog connectionDialog = null;
    private void showConnectionDialog() {
        if(connectionDialog == null) {
            connectionDialog = DialogHelper.getConnectionDialog(this);
        }

        if(!isFinishing() && !connectionDialog.isShowing()) {
            connectionDialog.show();
        }
    }

    private AlertDialog noInternetDialog = null;
    private void showNoInternetDialog() {
        if(noInternetDialog == null) {
            noInternetDialog = DialogHelper.getNoInternetAccessDialog(this);
        }

        if(!isFinishing() && !noInternetDialog.isShowing()) {
            noInternetDialog.show();
        }
    }

    /**
     * Each dialog is checked for null because it exists only after its show method has run once.
     */
    private void dismissDialog() {
        if(noConnectedMqttDialog != null && noConnectedMqttDialog.isShowing()) {
            noConnectedMqttDialog.dismiss();
        }

        if(successDialog != null && successDialog.isShowing()) {
            successDialog.dismiss();
        }

        if(connectionDialog != null && connectionDialog.isShowing()) {
            connectionDialog.dismiss();
        }

        if(noInternetDialog != null && noInternetDialog.isShowing()) {
            noInternetDialog.dismiss();
        }
    }

    private void showProgress() {
        // Created once and reused on later resets.
        if(progressBar == null)
            progressBar = new MyProgressBar(this);
        // Each call starts a new watchdog and stores it in timer, replacing the previous
        // reference.
        setTimer();
        progressBar.show();
    }

    private void hideProgress() {
        // Skipped once finishing or destroyed, so neither the dismiss nor the timer cancel happen
        // then; onDestroy cancels the timer.
        if(!isFinishing() && !isDestroyed()) {
            if(null != progressBar && progressBar.isShowing()) {
                progressBar.dismiss();
                if(timer != null)
                    timer.cancel();
            }
        }
    }

    /**
     * The most recently started watchdog. hideProgress and onDestroy cancel it.
     */
    private CountDownTimer timer = null;
    private void setTimer() {
        // Runs 60000 ms and ticks every 1000 ms. For example, a tick with 59000 ms left logs 59.
        timer = new CountDownTimer (60000L, 1000L) {
            public void onTick (long millisUntilFinished) {
                LOG.i(TAG, "left time" + millisUntilFinished / 1000); // ms -> s
            }

            public void onFinish () {
                // Reached only if 60 s pass without hideProgress cancelling the timer. The bar is
                // then closed and the user is told the connection failed.
                hideProgress();
                showConnectionDialog();
            }
        }.
        start ();
    }

    /**
     * Returns true only when connected. When not connected it shows the no-internet dialog and
     * returns false.
     */
    private boolean checkInternetAndShowDialog() {
        if(!WiFiHelper.isInternetConnected(getApplicationContext())) {
            showNoInternetDialog();
        }

        return WiFiHelper.isInternetConnected(getApplicationContext());
    }

    private boolean checkMqttAndShowDialog() {
        // Reads a static flag kept by MqttControlService rather than querying the connection here.
        if(!MqttControlService.isMqttConnected)
            showNoConnectedMqttDialog();
        return MqttControlService.isMqttConnected;
    }
}
