/*
 * Runs the guest Wi-Fi screen: it shows the guest SSID and password, lists the stored clients
 * flagged as guests, and turns guest Wi-Fi on or off. The state lives in the "com.file.user"
 * shared preferences. onResume reads it, and a listener that is live between onResume and onPause
 * rereads it whenever a guest or client key changes. When Internet and MQTT are both up, toggling
 * the switch sends the new state through ChangeDesiredData and shows a progress bar with a
 * 60-second timer. The next matching preference change ends both; if none arrives, the timer ends
 * in a connection-error dialog.
 */
package crop.computer.askey.spiderwifimesh.dashboard.guestwifi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.MyProgressBar;
import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.DialogHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.WiFiHelper;
import crop.computer.askey.spiderwifimesh.dashboard.meshnetwork.DeviceListAdapter;
import crop.computer.askey.spiderwifimesh.dashboard.meshnetwork.EditWifiCredentialsActivity;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttDesired.ChangeDesiredData;
import crop.computer.askey.spiderwifimesh.helper.HideKeyboardHelper;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.ArrayList;
import java.util.Locale;

public class GuestWifiActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Class Name
     */
    private String TAG = GuestWifiActivity.class.getSimpleName();

    /**
     * Toolbar
     */
    private Toolbar toolbar;

    /**
     * UI components
     */
    private TextView txtGuestWifiSsid, txtGuestWifiPwd;
    /**
     * setGuestWifiState sets this to the activated or inactive text, in a matching colour.
     */
    private TextView txtActiveStatus;
    private Switch swGuestWifiEnable;
    private RecyclerView rcGuestDeviceList;

    /**
     * lists
     */
    private ArrayList<Client> guestList;
    /**
     * allClientsList holds every stored client, and guestList holds those whose isGuest is true;
     * guestList is the list handed to the adapter.
     */
    private ArrayList<Client> allClientsList;

    /**
     * RecyclerView Adapter
     */
    private DeviceListAdapter deviceListAdapter;

    /**
     * SharedPreferences
     */
    private SharedPreferences userPref;

    /**
     * guest status
     */
    private boolean isGuestWifiEnabled = false;
    /**
     * These are the last values read from preferences. The switch listener compares against
     * isGuestWifiEnabled before it sends anything.
     */
    private String currentGuestSsid;
    private String currentGuestPwd;

    /**
     * edit mode
     */
    private boolean isEditDeviceMode = false;

    /**
     * guest wifi encryption name
     */
    private String guestEncryptName = "";

    /**
     * guest to ui
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A reply to a switch change is expected to show up as a change to one of these keys,
            // so each key both refreshes the screen and ends the pending progress and timer.
            Log.i(TAG, "onSharedPreferenceChanged key=" + key);
            switch (key) {
                case "guest_ssid":
                case "guest_key":
                case "guest_enable":
                case "client_list":
                case "system_rebooting": {
                    updateUI();
                    hideProgress();
                    break;
                }
            }
        }
    };

    /**
     * set ChangeDesiredData
     */
    private void initChangeDesiredData() {
        // Uses the application context rather than the activity.
        changeDesiredData = new ChangeDesiredData(getApplication());
    }

    private ChangeDesiredData changeDesiredData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_wifi);
        ScreenHelper.keepScreenOn(this);
        initToolbar();
        initView();
        // Runs before the first onResume, so changeDesiredData exists by the time setSwitch
        // attaches the listener that uses it.
        initChangeDesiredData();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registering before the read means a change made during the resume still refreshes the
        // screen.
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
        getGuestInfo();
        // A new adapter and layout manager are made on each resume; the divider decoration is
        // added only on the first.
        initRecyclerView();
        // On the first resume, getGuestInfo sets the switch before any listener exists, so nothing
        // is sent. On later resumes the listener's comparison with the stored state keeps that
        // same update from sending.
        setSwitch();
    }

    @Override
    protected void onPause() {
        super.onPause();
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
        // Only the dialogs are closed here; a pending progress bar and its timer keep running
        // until a reply, the timeout or onDestroy.
        dismissDialog();
    }

    @Override
    protected void onDestroy() {
        // A request still pending when the screen goes ends here, with its timer and progress.
        if (timer != null) {
            timer.cancel();
        }
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        super.onDestroy();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.activity_guest_wifi_title));
        toolbar.inflateMenu(R.menu.menu_layout_guest_wifi_edit);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_edit:
                        editGuestWifi();
                        break;
                    default:
                        break;
                }
                // Returns false for every item, including the edit item that it handles.
                return false;
            }
        });
    }

    private void initView() {
        txtGuestWifiSsid = (TextView) findViewById(R.id.edt_guest_wifi_ssid);
        txtGuestWifiPwd = (TextView) findViewById(R.id.edt_guest_wifi_password);
        rcGuestDeviceList = (RecyclerView) findViewById(R.id.rc_guest_device_list);
        txtActiveStatus = (TextView) findViewById(R.id.txt_active_status);
        swGuestWifiEnable = (Switch) findViewById(R.id.sw_guest_wifi);
        findViewById(R.id.btn_full_screen).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        guestList = new ArrayList<>();
        allClientsList = new ArrayList<>();
        // This is the same preferences file that FullScreenActivity reads.
        userPref = getApplication().getSharedPreferences("com.file.user", MODE_PRIVATE);
    }

    private void setSwitch() {
        swGuestWifiEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                HideKeyboardHelper.hideSoftKeyboard(GuestWifiActivity.this);
                /*
                    If there is no Internet or MQTT connection, popup alert dialog
                    otherwise change the guest wifi enable state
                */
                if (checkInternetAndShowDialog() && checkMqttAndShowDialog()) {
                    // A request goes out only when the switch differs from the stored state. For
                    // example, with stored false, a user toggle to true sends true and shows
                    // progress. When a refresh sets the switch back to the stored false, the
                    // values are equal and nothing is sent.
                    if (isGuestWifiEnabled != isChecked) {
                        // Inside this callback swGuestWifiEnable.isChecked() matches isChecked.
                        changeDesiredData.setGuestEnable(swGuestWifiEnable.isChecked());
                        showProgress();
                    }
                } else {
                    // Nothing was sent, so the switch goes back to the stored state.
                    setGuestWifiState();
                }
            }
        });
    }

    /**
     * if there is no Internet connection, popup alert dialog
     *
     * @return boolean
     */
    private boolean checkInternetAndShowDialog() {
        // The dialog is shown on failure, and the result is the connectivity state read again at
        // return.
        if (!WiFiHelper.isInternetConnected(getApplicationContext())) {
            showNoInternetDialog();
        }
        return WiFiHelper.isInternetConnected(getApplicationContext());
    }

    /**
     * update UI
     */
    private void updateUI() {
        getGuestInfo();
        // Redraws the list after getGuestInfo has refilled guestList through setClientList.
        deviceListAdapter.notifyDataSetChanged();
    }

    /**
     * get guest info from SP
     */
    private void getGuestInfo() {
        // While isEditDeviceMode is true, the text fields and stored flags are left as they are,
        // and only the client list and the switch refresh.
        if (!isEditDeviceMode) {
            currentGuestSsid = PreferencesUtils.getStringSpfs(userPref, "guest_ssid");
            currentGuestPwd = PreferencesUtils.getStringSpfs(userPref, "guest_key");
            isGuestWifiEnabled = PreferencesUtils.getBooleanSpfs(userPref, "guest_enable");
            guestEncryptName = PreferencesUtils.getStringSpfs(userPref, "guest_encryption");
            txtGuestWifiSsid.setText(currentGuestSsid);
            // When the encryption is "None" the password field is blanked. Because share reads
            // this field, the shared text then has an empty password.
            txtGuestWifiPwd.setText(guestEncryptName.equals("None") ? "" : currentGuestPwd);
        }

        setClientList();
        setGuestWifiState();
    }

    private void setClientList() {
        // Both lists are cleared before the read, so clients from an earlier read never remain
        // when the stored list is absent.
        allClientsList.clear();
        guestList.clear();
        if (PreferencesUtils.getMeshListSpfs(userPref, "client_list") != null) {
            allClientsList.addAll(PreferencesUtils.getClientListSpfs(userPref, "client_list"));
            for (Client c : allClientsList) {
                if (c.isGuest()) {
                    // Guests keep the order they have in the stored client list.
                    guestList.add(c);
                }
            }
        }
    }


    /**
     * Edit Guest Wifi
     */
    private void editGuestWifi() {
        Intent it = new Intent(GuestWifiActivity.this, EditWifiCredentialsActivity.class);
        // This extra tells the editor screen to edit the guest credentials.
        it.putExtra(EditWifiCredentialsActivity.INTENT_FLAG_TO_EDIT_WIFI_CREDENTIALS, "edit_guest_wifi");
        startActivity(it);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }


    /**
     * initialize guest device RecyclerView
     */
    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rcGuestDeviceList.setHasFixedSize(true);
        rcGuestDeviceList.setLayoutManager(layoutManager);
        deviceListAdapter = new DeviceListAdapter(guestList);
        rcGuestDeviceList.setAdapter(deviceListAdapter);
        // A divider is added only when none exists, because this runs on every resume and would
        // otherwise stack dividers.
        if (rcGuestDeviceList.getItemDecorationCount() == 0) {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rcGuestDeviceList.getContext(),
                    layoutManager.getOrientation());
            rcGuestDeviceList.addItemDecoration(dividerItemDecoration);
        }
    }

    /**
     * set Guest Wifi State
     * true: Activated
     * false: Inactive
     */
    private void setGuestWifiState() {
        // Once setSwitch has run, this call also fires the switch listener, and the state
        // comparison there stops it from sending.
        swGuestWifiEnable.setChecked(isGuestWifiEnabled);
        if (isGuestWifiEnabled) {
            txtActiveStatus.setText(R.string.activity_guest_wifi_activated);
            txtActiveStatus.setTextColor(Color.parseColor("#e2231a"));
        } else {
            txtActiveStatus.setText(R.string.activity_guest_wifi_inactive);
            txtActiveStatus.setTextColor(Color.parseColor("#c9caca"));
        }
    }

    private boolean checkMqttAndShowDialog() {
        if (!MqttControlService.isMqttConnected)
            showNoConnectedMqttDialog();
        // Reads the static connection flag at the moment of the call.
        return MqttControlService.isMqttConnected;
    }

    /**
     * create Timer
     */
    private CountDownTimer timer = null;

    private void setTimer() {
        // 60 000 ms in total with a 1000 ms tick, giving about 60 log lines of the seconds left
        // before onFinish.
        timer = new CountDownTimer(1000 * 60, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                LOG.i(TAG, "left time" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // When the timeout is reached with no reply, the progress closes and the
                // connection-error dialog appears.
                hideProgress();
                showConnectionDialog();
            }

        };

        timer.start();
    }


    private MyProgressBar progressBar = null;
    private AlertDialog noInternetDialog = null;

    /**
     * show ProgressBar
     */
    private void showProgress() {
        // One progress bar is made and reused for every request.
        if (progressBar == null) {
            progressBar = new MyProgressBar(this);
        }
        progressBar.show();
        // Each call starts a new 60-second timer and stores it in timer.
        setTimer();
    }

    /**
     * hide ProgressBar
     */
    private void hideProgress() {
        // Nothing happens while the activity is finishing, and the timer is cancelled only when
        // the progress bar was showing.
        if (!isFinishing()) {
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
    }

    // reconnection dialog
    private AlertDialog connectionDialog;

    private void showConnectionDialog() {
        if (connectionDialog == null) {
            // The dialog is built once and reused, and showing it is skipped when it is already
            // up.
            connectionDialog = getConnectionDialog(this);
        }
        if (!isFinishing() && !connectionDialog.isShowing()) {
            connectionDialog.show();
        }
    }

    private AlertDialog getConnectionDialog(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_connection_error_title)
                .setMessage(R.string.dialog_connection_error_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // OK rereads the preferences, so after a timeout the switch returns to the
                        // stored state.
                        updateUI();
                    }
                });
        return builder.create();
    }

    private void showNoInternetDialog() {
        if (noInternetDialog == null) {
            noInternetDialog = DialogHelper.getNoInternetAccessDialog(this);
        }
        if (!isFinishing() && !noInternetDialog.isShowing()) {
            noInternetDialog.show();
        }
    }

    private AlertDialog noConnectedMqttDialog = null;

    private void showNoConnectedMqttDialog() {
        if (noConnectedMqttDialog == null) {
            noConnectedMqttDialog = DialogHelper.getNoMqttReconnectDialog(this);
        }
        // Shown only while the activity is live and this dialog is not already up.
        if (!isFinishing() && !noConnectedMqttDialog.isShowing()) {
            noConnectedMqttDialog.show();
        }
    }

    private void dismissDialog() {
        // Called from onPause, so none of the three dialogs stays up over a paused screen.
        if (connectionDialog != null && connectionDialog.isShowing()) {
            connectionDialog.dismiss();
        }
        if (noInternetDialog != null && noInternetDialog.isShowing()) {
            noInternetDialog.dismiss();
        }
        if (noConnectedMqttDialog != null && noConnectedMqttDialog.isShowing()) {
            noConnectedMqttDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after the back handling, so closing plays the fin and fout
        // animations.
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    /**
     * share guest wifi credential message
     */
    private void share() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getSharedGuestWifiCredentials());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.activity_guest_wifi_chooser_share_title)));
    }

    /**
     * get guest wifi SSID and password message
     *
     * @return format string
     */
    private String getSharedGuestWifiCredentials() {
        String ssid = txtGuestWifiSsid.getText().toString();
        String password = txtGuestWifiPwd.getText().toString();

        // The text comes from the displayed fields. For example, SSID "Home" with password "abc"
        // gives "GUEST WIFI SSID: Home" and "GUEST WIFI PASSWORD: abc" on two lines, and Locale.US
        // keeps the formatting fixed.
        return String.format(Locale.US, "GUEST WIFI SSID: %s\nGUEST WIFI PASSWORD: %s", ssid, password);
    }

    @Override
    public void onClick(View v) {
        // Only the full-screen and share buttons are registered with this listener, in initView.
        switch (v.getId()) {
            case R.id.btn_full_screen: {
                fullscreen();
                break;
            }
            case R.id.btn_share: {
                share();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Full Screen
     */
    private void fullscreen() {
        Intent it = new Intent(GuestWifiActivity.this, FullScreenActivity.class);
        startActivity(it);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }
}
