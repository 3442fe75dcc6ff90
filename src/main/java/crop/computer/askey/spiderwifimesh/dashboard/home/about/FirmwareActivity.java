/*
 * Shows the device's model, firmware version, firmware date and an auto-update switch, all read
 * from the "com.file.user" preferences. Toggling the switch sends the request through
 * ChangeDesiredData. A toggle first checks internet and then MQTT state. If both pass, the request
 * is sent and a progress bar appears with a 60-second timer. The preference listener ends that
 * wait when "auto_upgrade_fw" changes and redraws the fields on any change. If the timer runs out
 * first, the progress bar is hidden and a connection-error dialog appears. onPause unregisters the
 * listener and closes dialogs, and onDestroy cancels the timer.
 */
package crop.computer.askey.spiderwifimesh.dashboard.home.about;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.MyProgressBar;
import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.DialogHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.WiFiHelper;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttDesired.ChangeDesiredData;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.logger.LOG;

public class FirmwareActivity extends AppCompatActivity {

    private String TAG = FirmwareActivity.class.getSimpleName();
    private SharedPreferences userPref;
    /**
     * Copy of the stored auto-update value, refreshed on every updateFwInfo.
     */
    private boolean isAutoUpdate = false;
    private TextView txtModel, txtVersion, txtTime;
    private Switch swAutoUpdate;
    /**
     * Used by the switch listener to send the toggle. It is created in onCreate, before onResume
     * first attaches that listener.
     */
    private ChangeDesiredData changeDesiredData = null;
    /**
     * Each dialog is built on first need and then reused. dismissDialog closes all three when the
     * screen pauses.
     */
    private AlertDialog noInternetDialog = null,
            noConnectedMqttDialog = null,
            connectionDialog = null;
    private MyProgressBar progressBar = null;
    /**
     * Holds the timer most recently started by setTimer. hideProgress and onDestroy cancel it
     * through this field.
     */
    private CountDownTimer timer = null;

    private void initChangeDesiredData() {
        changeDesiredData = new ChangeDesiredData(getApplication());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware);
        ScreenHelper.keepScreenOn(this);

        initToolbar();
        initView();

        initPref();

        // Must run here so the object exists before onResume attaches the switch listener that
        // calls it.
        initChangeDesiredData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
        // updateFwInfo sets the switch with its listener detached, so showing the stored value
        // never sends a request, and attaches the listener again after.
        updateFwInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, preference changes are not delivered. The updateFwInfo call in the next
        // onResume picks up the stored state instead.
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
        // Closes any open dialog so none stays attached while the activity is out of the
        // foreground.
        dismissDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The wait for the device's answer ends with the screen.
        if (timer != null) {
            timer.cancel();
        }
        // A progress dialog still showing when the activity is destroyed would stay attached to a
        // window that no longer exists.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(
                R.string.activity_fw_title));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    private void initView() {
        txtModel = (TextView) findViewById(R.id.txt_model);
        txtVersion = (TextView) findViewById(R.id.txt_version);
        txtTime = (TextView) findViewById(R.id.txt_time);
        swAutoUpdate = (Switch) findViewById(R.id.sw_autoUpdate);
    }

    private void initPref() {
        userPref = getApplication().getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
    }

    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(TAG, "onSharedPreferenceChanged key=" + key);
            // A change to this key is taken as the device's answer to a toggle request, so it ends
            // the wait. Other keys only refresh the shown text.
            if(key.equals("auto_upgrade_fw")){
                hideProgress();
            }
            updateFwInfo();
        }
    };

    private void updateFwInfo() {
        isAutoUpdate = PreferencesUtils.getBooleanSpfs(userPref, "auto_upgrade_fw");
        String fwVersion = PreferencesUtils.getStringSpfs(userPref, "firmware_version");
        String modelName = PreferencesUtils.getStringSpfs(userPref, "model_name");
        String fwDate = PreferencesUtils.getStringSpfs(userPref, "fw_date");

        // setChecked calls the checked-change listener whenever the value changes, so the listener
        // is detached while the stored value is shown.
        swAutoUpdate.setOnCheckedChangeListener(null);
        swAutoUpdate.setChecked(isAutoUpdate);
        setSwAutoUpdate();
        txtModel.setText(modelName);
        txtVersion.setText(fwVersion);

        txtTime.setText(fwDate);//set time
    }

    private void setSwAutoUpdate() {
        swAutoUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The MQTT check runs only if internet is present, because of &&. So the user sees
                // only one of the two dialogs at a time. If either check fails, nothing is sent and
                // the switch goes back to the stored value.
                if (checkInternetAndShowDialog() && checkMqttAndShowDialog()) {
                    // The switch already shows the new value, but the stored preference stays
                    // unchanged until the answer arrives and fires the listener.
                    changeDesiredData.setAutoFwUpdate(isChecked);
                    showProgress();//start timer
                } else {
                    // Calling updateFwInfo from inside this listener does not loop, because it
                    // detaches the listener before setChecked and attaches a new one afterwards.
                    updateFwInfo();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    /**
     * Shows the dialog as a side effect and returns whether internet is present, for the && chain
     * in the switch listener.
     */
    private boolean checkInternetAndShowDialog() {
        if (!WiFiHelper.isInternetConnected(getApplicationContext())) {//when no internet access
            showNoInternetDialog();
        }
        return WiFiHelper.isInternetConnected(getApplicationContext());
    }

    private boolean checkMqttAndShowDialog() {
        // Reads the static connection flag on MqttControlService at the moment of the toggle.
        if (!MqttControlService.isMqttConnected) {
            showNoConnectedMqttDialog();
        }
        return MqttControlService.isMqttConnected;
    }

    private void showNoInternetDialog() {
        if (noInternetDialog == null) {
            noInternetDialog = DialogHelper.getNoInternetAccessDialog(FirmwareActivity.this);
        }
        if (!noInternetDialog.isShowing()) {
            noInternetDialog.show();
        }
    }

    private void showNoConnectedMqttDialog() {
        if (noConnectedMqttDialog == null) {
            noConnectedMqttDialog = DialogHelper.getNoMqttReconnectDialog(FirmwareActivity.this);
        }
        if (!isFinishing() && !noConnectedMqttDialog.isShowing()) {
            noConnectedMqttDialog.show();
        }
    }

    private void showConnectionDialog() {
        if (connectionDialog == null) {
            connectionDialog = getConnectionDialog(FirmwareActivity.this);
        }
        if (!isFinishing() && !connectionDialog.isShowing()) {
            connectionDialog.show();
        }
    }

    /**
     * Because of setCancelable(false), only the OK button closes this dialog. Back presses and
     * taps outside it do nothing.
     */
    private AlertDialog getConnectionDialog(Activity context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_connection_error_title)
                .setMessage(R.string.dialog_connection_error_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        return builder.create();
    }

    private void dismissDialog() {
        if (noInternetDialog != null && noInternetDialog.isShowing()) {
            noInternetDialog.dismiss();
        }
        if (noConnectedMqttDialog != null && noConnectedMqttDialog.isShowing()) {
            noConnectedMqttDialog.dismiss();
        }
        if (connectionDialog != null && connectionDialog.isShowing()) {
            connectionDialog.dismiss();
        }
    }

    /**
     * One progress bar is reused across requests, but each call starts a new 60-second timer.
     */
    private void showProgress() {
        if (progressBar == null) {
            progressBar = new MyProgressBar(this);
        }
        progressBar.show();
        setTimer();
    }

    private void hideProgress() {
        // Does nothing unless the progress bar is showing. An "auto_upgrade_fw" change with no
        // pending request therefore leaves the timer alone. The timer's onFinish also calls this
        // before showing the error dialog.
        if(!isFinishing() && progressBar != null && progressBar.isShowing()){
            progressBar.dismiss();
            Log.d(TAG, "hideProgress :");
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    //60 second
    private void setTimer() {
        // Runs for 60000 ms and ticks every 1000 ms. Each tick only logs the whole seconds left,
        // so 59500 ms left logs 59.
        timer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                LOG.i(TAG, "left time" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                // Reached when no "auto_upgrade_fw" change arrived within 60 seconds of sending
                // the request.
                hideProgress();
                showConnectionDialog();
            }

        };
        timer.start();
    }
}
