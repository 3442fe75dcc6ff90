/*
 * Edits the blocking setting of one client device, picked by the MAC in the launch intent, and
 * sends it out through ChangeDesiredData. On resume it builds a client list from the "client_list"
 * preference merged with the "blk_client_list" entries, finds the selected client, and shows its
 * mode and seven-entry schedule. Saving from the toolbar runs three checks: that this is not the
 * phone's own client, that there is internet, and that MQTT is connected. It then writes the mode,
 * date and schedule into the stored block list, starts a progress bar with a 60-second timer and
 * hands the list over. A change to either preference key while isSaved is set closes the screen;
 * the timer ending first shows a connection-error dialog instead.
 */
package crop.computer.askey.spiderwifimesh.dashboard.parentalcontrols;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.MyProgressBar;
import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.DialogHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.WiFiHelper;
import crop.computer.askey.spiderwifimesh.dashboard.model.BlkClient;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttDesired.ChangeDesiredData;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Also the click listener for the block-mode row and the clean button, wired up in initView and
 * dispatched in onClick.
 */
public class ParentalControlActivity extends AppCompatActivity implements View.OnClickListener{
    // constant
    private String TAG = ParentalControlActivity.class.getSimpleName();

    // skd-view
    private int[] defaultSkd = new int[]{0xFFFFFF, 0xFF003E, 0xFF003E, 0xFF003E, 0xFF003E, 0xFF003E, 0xFFFFFF};
    /**
     * Compared with Arrays.equals against the schedule about to be sent. A match shows the empty
     * warning, and nothing is sent.
     */
    private int[] emptySkd = new int[]{0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
    /**
     * Schedule last shown on screen. showDeviceMode replaces it from the client or from
     * defaultSkd, and updateUI replaces it from the view.
     */
    private int[] blkInfoSkd = new int[7];

    // view
    public static ScheduleView scheduleView;
    private TextView tvDeviceName, tvBlockMode;
    private Toolbar toolbar;
    private SharedPreferences userPref;
    /**
     * Static, so the value outlives this instance. It holds the last match found by
     * setSelectedClient and keeps its old value when no MAC matches.
     */
    public static Client selectedClient;

    /**
     * Mode sent on save; it follows the mode shown, set from the client's stored mode and changed
     * by the mode dialog.
     */
    private String changeBlockMode = "on schedule";
    /**
     * Set just before a save is handed over, and cleared on confirmation or timeout. It keeps
     * preference writes that no save caused from closing the screen.
     */
    private boolean isSaved = false;
    private AlertDialog connectionDialog;
    /**
     * Treats any write to either client key during a pending save as the reply to that save.
     * Progress is hidden before leaving, and the client is reloaded so the static selectedClient
     * reflects the new stored state.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.w(TAG, "onSharedPreferenceChanged key= " + key);
            if (isSaved && (key.equals("blk_client_list") || key.equals("client_list"))) {
                hideProgress();
                setSelectedClient();
                onBackPressed();
                isSaved = false;
            }
        }
    };
    private ChangeDesiredData changeDesiredData = null;
    private ArrayList<Client> allClientsList = new ArrayList<>();
    private CountDownTimer timer = null;
    private MyProgressBar progressBar = null;
    private AlertDialog noInternetDialog = null;
    private AlertDialog warningDialog = null;
    private AlertDialog modeDialog = null;
    private AlertDialog noConnectedMqttDialog = null;
    private AlertDialog emptyWarningDialog = null;

    /**
     * Built with the application context, so it does not hold this activity; changeDesiredSkd
     * needs it to exist before any save.
     */
    private void initChangeDesiredData() {
        changeDesiredData = new ChangeDesiredData(getApplication());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parental_control);
        ScreenHelper.keepScreenOn(this);
        setTextFont();
        initView();
        initToolbar();
        initPref();
        initChangeDesiredData();
    }

    private void setTextFont() {
        TextFontHelper fontChanger = new TextFontHelper(getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
        TextFontHelper.setSpecialFonts(getAssets(), (TextView) findViewById(R.id.toolbar_title), "Medium");
    }

    private void initPref() {
        userPref = getSharedPreferences("com.file.user", MODE_PRIVATE);
    }

    /**
     * Does not call super, so this activity is not finished directly. It starts PCActivity with
     * CLEAR_TOP, which removes activities above an existing PCActivity in the task, then plays the
     * custom transition. The toolbar's back arrow and a confirmed save both come through here.
     */
    @Override
    public void onBackPressed() {
        Intent it = new Intent(this, PCActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    private void initDeviceNameView() {
        tvDeviceName = (TextView) findViewById(R.id.tv_deviceName);
    }

    private void setToolbar() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        // selectedClient must be resolved before the name and mode are shown, because both read
        // it. The listener is registered last, matching the unregister in onPause.
        super.onResume();
        setToolbar();
        setSelectedClient();
        initDeviceNameView();
        setScheduleView();
        tvDeviceName.setText(selectedClient.getName());
        showDeviceMode();
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
    }


    /**
     * Shows the stored mode and copies it into changeBlockMode, so a save with no dialog use
     * resends the same mode. An "on schedule" client with no block entry gets defaultSkd. An
     * unknown mode string, such as any value not among the three cases, is shown and saved as "on
     * schedule" with defaultSkd.
     */
    private void showDeviceMode() {
        String mode = selectedClient.blk_mode;
        changeBlockMode = mode;
        switch (mode) {
            case "for today":
                tvBlockMode.setText(R.string.activity_pc_block_mode_today);
                setOnSkdViewsVisible(false);
                break;
            case "indefinite":
                tvBlockMode.setText(R.string.activity_pc_block_mode_until);
                setOnSkdViewsVisible(false);
                break;
            case "on schedule":
                blkInfoSkd = selectedClient.isHasBlk() ? selectedClient.getBlk_sch() : defaultSkd;
                tvBlockMode.setText(getResources().getString(R.string.activity_pc_block_mode_onSkd));
                setOnSkdViewsVisible(true);
                scheduleView.setSchedule(blkInfoSkd);
                break;
            default:
                changeBlockMode = "on schedule";
                blkInfoSkd = defaultSkd;
                tvBlockMode.setText(getResources().getString(R.string.activity_pc_block_mode_onSkd));
                setOnSkdViewsVisible(true);
                scheduleView.setSchedule(blkInfoSkd);
                break;
        }
    }

    /**
     * INVISIBLE rather than GONE, so the layout keeps its space and the mode row does not move
     * when modes switch.
     */
    private void setOnSkdViewsVisible(boolean visible) {
        if (visible) {
            scheduleView.setVisibility(View.VISIBLE);
            findViewById(R.id.lLay_note).setVisibility(View.VISIBLE);
            findViewById(R.id.lLay_clean).setVisibility(View.VISIBLE);

        } else {
            scheduleView.setVisibility(View.INVISIBLE);
            findViewById(R.id.lLay_note).setVisibility(View.INVISIBLE);
            findViewById(R.id.lLay_clean).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        // Unregistering here means a save reply that arrives while the screen is paused is not
        // seen by the listener.
        super.onPause();
        dismissNoInternetDialog();
        dismissConnectionDialog();
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
    }

    @Override
    protected void onDestroy() {
        // A save still pending when the screen goes ends here, with its timer and progress.
        if (timer != null) {
            timer.cancel();
        }
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Every lookup here must run after setContentView; scheduleView is read by most of the methods
     * below.
     */
    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        scheduleView = (ScheduleView) findViewById(R.id.skdv_guest_wifi);
        tvBlockMode = (TextView) findViewById(R.id.tv_blockMode);
        findViewById(R.id.lLay_blockMode).setOnClickListener(this);
        findViewById(R.id.btn_clean).setOnClickListener(this);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.activity_pc_title);
        // The save item is the only menu item handled; the listener returns false for it.
        toolbar.inflateMenu(R.menu.menu_layout_edit_wifi_save);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_save:
                        // Short-circuit order matters. If the selected client is the phone itself,
                        // the warning dialog takes over, and its Continue button calls
                        // changeDesiredSkd directly. Otherwise the internet check runs, then the
                        // MQTT check, and each shows its own dialog on failure.
                        if (!isControlSelfAndShowDialog() && checkInternetAndShowDialog() && checkMqttAndShowDialog()) {
                            changeDesiredSkd(changeBlockMode);
                        }
                        break;
                }
                return false;
            }
        });
    }

    private void setSelectedClient() {
        // Cleared first because this runs on every resume, on save confirmation and on the
        // connection dialog's OK; without it, clients would pile up as duplicates.
        if (allClientsList.size() > 0) {
            allClientsList.clear();
        }
        String mac = getIntent().getStringExtra(SelectDeviceActivity.INTENT_DEVICE_MAC);
        allClientsList.addAll(PreferencesUtils.getClientListSpfs(userPref, "client_list"));
        addAllBlkClientSetting();
        // No break, so the last client with a matching MAC wins.
        for (Client c : allClientsList) {
            if (c.getMac().equals(mac)) {
                selectedClient = c;
            }
        }
        LOG.i(TAG, String.format(Locale.US, "selected client: %s / %s / %s / %s", selectedClient.getName(), selectedClient.getMac(), selectedClient.blk_mode, selectedClient.isOnline() ? "online" : "offline"));
    }

    /**
     * for compare with blk client list and add pause to all client
     */
    private void addAllBlkClientSetting() {
        // Merges the stored block entries into allClientsList. A block entry with no matching
        // client becomes a new offline client named through checkLocalNameAndType. In both
        // branches the client then takes the entry's mode, pause flag and schedule, and is marked
        // as having a block entry. Matching uses contains and indexOf, so it depends on how
        // equality between Client and BlkClient is defined in those classes.
        Client client;
        List<BlkClient> blkClientList = PreferencesUtils.getBlkClientListSpfs(userPref, "blk_client_list");
        for (BlkClient blkClient : blkClientList) {
            if (!allClientsList.contains(blkClient)) {
                client = Client.createOfflineBlkClient(blkClient);
                client.checkLocalNameAndType(getApplication());
                LOG.i(TAG, String.format(Locale.US, "From BLK_CLIENT_LIST, client: %s / %s / %s / %s", client.getName(), client.getMac(), client.blk_mode, client.isOnline() ? "online" : "offline"));
                allClientsList.add(client);
            } else {
                int clientIndex = allClientsList.indexOf(blkClient);
                client = allClientsList.get(clientIndex);
                LOG.i(TAG, String.format(Locale.US, "From CLIENT_LIST, client: %s / %s / %s / %s", client.getName(), client.getMac(), client.blk_mode, client.isOnline() ? "online" : "offline"));
            }
            client.setHasBlk(true);
            client.blk_mode = blkClient.getBlk_mode();
            client.blk_pause = blkClient.isBlk_pause();
            client.blk_sch = blkClient.getBlk_sch();
        }
    }

    /**
     * Reads the schedule back from the view before switching. That way, edits made on screen
     * survive a trip to another mode and back; the view is only hidden, never reset. For example:
     * edit, pick "for today", then pick "on schedule" again, and the edited schedule is still
     * shown.
     */
    private void updateUI(String mode) {
        blkInfoSkd = scheduleView.getSchedule();
        switch (mode) {
            case "for today":
                tvBlockMode.setText(R.string.activity_pc_block_mode_today);
                setOnSkdViewsVisible(false);
                break;
            case "indefinite":
                tvBlockMode.setText(R.string.activity_pc_block_mode_until);
                setOnSkdViewsVisible(false);
                break;
            case "on schedule":
                tvBlockMode.setText(getResources().getString(R.string.activity_pc_block_mode_onSkd));
                setOnSkdViewsVisible(true);
                scheduleView.setSchedule(blkInfoSkd);
                break;
            default:
                Log.i(TAG, "default");
                tvBlockMode.setText(getResources().getString(R.string.activity_pc_block_mode_onSkd));
                setOnSkdViewsVisible(true);
                scheduleView.setSchedule(blkInfoSkd);
                break;
        }
        LOG.d(TAG, "blkInfoSkd :" + blkInfoSkd);
    }

    private void setScheduleView() {
        // The listener only logs each entry. The schedule itself is read from the view at save
        // time in changeDesiredSkd.
        scheduleView.setOnSkdChangedListener(new ScheduleView.OnSkdChangedListener() {
            @Override
            public void onScheduleChanged(View v, int[] skd) {
                for (int i = 0; i < skd.length; i++) {
                    Log.d("MainActivity", "skd[" + i + "] = " + skd[i]);
                }
            }
        });
    }

    private void setTimer() {
        // Waits up to 60000 ms for the preference change, logging once a second. hideProgress
        // cancels it when the reply comes first, and onDestroy cancels it too.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                LOG.i(TAG, "left time: " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // taking too long
                isSaved = false;
                hideProgress();
                showConnectionDialog();
            }
        };
        timer.start();
    }

    private void showProgress() {
        // The progress bar is created once and reused, but each call starts a fresh timer.
        if (progressBar == null) {
            progressBar = new MyProgressBar(this);
        }
        progressBar.show();
        setTimer();
    }

    private void hideProgress() {
        // Skipped while finishing, since dismissing a dialog of a closing activity is avoided
        // here.
        if (!isFinishing() && progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    private void showConnectionDialog() {
        if (connectionDialog == null) {
            connectionDialog = getConnectionDialog(this);
        }
        if (!isFinishing() && !connectionDialog.isShowing()) {
            connectionDialog.show();
        }
    }

    private AlertDialog getConnectionDialog(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_connection_error_title)
                .setMessage(R.string.dialog_connection_error_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    // Reloads the client from storage and redraws its mode and schedule. This
                    // replaces whatever edits are on screen with the stored state.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setSelectedClient();
                        showDeviceMode();
                    }
                });

        return builder.create();
    }

    private void dismissConnectionDialog() {
        if (connectionDialog != null && connectionDialog.isShowing()) {
            connectionDialog.dismiss();
        }
    }

    /**
     * Returns the connectivity result and shows the no-internet dialog when it is false.
     */
    private boolean checkInternetAndShowDialog() {
        if (!WiFiHelper.isInternetConnected(getApplicationContext())) {
            showNoInternetDialog();
        }
        return WiFiHelper.isInternetConnected(getApplicationContext());
    }

    private void showNoInternetDialog() {
        if (noInternetDialog == null) {
            noInternetDialog = DialogHelper.getNoInternetAccessDialog(this);
        }
        if (!noInternetDialog.isShowing()) {
            noInternetDialog.show();
        }
    }

    private void dismissNoInternetDialog() {
        if (!isFinishing() && noInternetDialog != null && noInternetDialog.isShowing()) {
            noInternetDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lLay_blockMode:
                showModeDialog();
                break;
            case R.id.btn_clean:
                scheduleView.clearAllSchedule();
                break;
        }
    }

    /**
     * Reads the static flag kept by MqttControlService. The dialog is shown only when the flag is
     * false.
     */
    private boolean checkMqttAndShowDialog() {
        if (!MqttControlService.isMqttConnected) {
            showNoConnectedMqttDialog();
        }
        return MqttControlService.isMqttConnected;
    }

    private void showNoConnectedMqttDialog() {
        if (noConnectedMqttDialog == null) {
            noConnectedMqttDialog = DialogHelper.getNoMqttReconnectDialog(this);
        }
        if (!isFinishing() && !noConnectedMqttDialog.isShowing()) {
            noConnectedMqttDialog.show();
        }
    }

    /**
     * Finds the phone's own client by matching the phone's Wi-Fi IP string against each saved
     * client's IP. It returns "" when there is no WifiManager, no saved clients or no match, and
     * the last match wins. An empty result never equals a real client MAC, so the self check
     * passes.
     */
    private String getCurrentMac() {
        String currentMac = "";
        String currentIp = null;
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        List<Client> savedClientList = PreferencesUtils.getClientListSpfs(userPref, "client_list");
        if (wifiMgr != null) {
            currentIp = getWifiIPAddress(wifiMgr);
            LOG.e(TAG, "currentIp :" + currentIp);
            if (savedClientList.size() != 0) {
                for (Client c : savedClientList) {
                    if (c.getIp().equals(currentIp)) {
                        currentMac = c.getMac();
                    }
                }
            }
        }
        LOG.e(TAG, "currentMac :" + currentMac);
        return currentMac;
    }


    /**
     * Formatter.formatIpAddress turns the int from WifiInfo into the dotted text form that the
     * saved client IPs are compared with.
     */
    private String getWifiIPAddress(WifiManager wifiMgr) {
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        return Formatter.formatIpAddress(ip);
    }

    /**
     * True when the selected client's MAC is the phone's own MAC; in that case the
     * continue-or-cancel warning is shown.
     */
    private boolean isControlSelfAndShowDialog() {
        boolean isUseClient = getCurrentMac().equals(selectedClient.getMac());
        if (isUseClient) {
            showWarningDialog();
        }
        return isUseClient;
    }

    /**
     * Built once and reused. It only informs; dismissing it leaves the edits on screen.
     */
    private void showEmptyWarningDialog() {
        if (emptyWarningDialog == null) {
            emptyWarningDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.pc_empty_warning_dialog_title)
                    .setMessage(R.string.pc_empty_warning_dialog_msg)
                    .setPositiveButton(R.string.pc_empty_warning_dialog_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create();
        }
        if (!isFinishing() && emptyWarningDialog != null) {
            emptyWarningDialog.show();
        }
    }

    private void showWarningDialog() {
        if (warningDialog == null) {
            warningDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.pc_warning_dialog_title)
                    .setMessage(R.string.pc_warning_dialog_msg)
                    .setPositiveButton(R.string.pc_warning_dialog_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Continue proceeds with the save using the mode currently chosen on
                            // screen.
                            changeDesiredSkd(changeBlockMode);
                        }
                    }).setNegativeButton(R.string.pc_warning_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create();
        }
        if (!isFinishing() && warningDialog != null) {
            warningDialog.show();
        }
    }

    /**
     * Built once, so setModeDialogView, including its initial radio check, runs only on the first
     * opening.
     */
    private void showModeDialog() {
        if (modeDialog == null) {
            modeDialog = new AlertDialog.Builder(this)
                    .setView(setModeDialogView())
                    .setTitle(R.string.fragment_wifi_encryption)
                    .setCancelable(false)
                    .setNegativeButton(R.string.fragment_wifi_encryption_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create();
        }
        if (!isFinishing() && modeDialog != null) {
            modeDialog.show();
        }
    }

    private View setModeDialogView() {
        View viewDialog = LayoutInflater.from(this).inflate(R.layout.dialog_blk_mode, null);

        RadioGroup rbtGroup = (RadioGroup) viewDialog.findViewById(R.id.groupMode);
        RadioButton rbtnSkd = (RadioButton) viewDialog.findViewById(R.id.rbtn_skd);
        RadioButton rbtnUntil = (RadioButton) viewDialog.findViewById(R.id.rbtn_until);
        RadioButton rbtnToday = (RadioButton) viewDialog.findViewById(R.id.rbtn_today);

        // Indices 0, 1 and 2 map to schedule, until and today. showDeviceMode, updateUI and
        // changeDesiredSkd compare against the literals "on schedule", "indefinite" and "for
        // today", so the array must hold those strings in that order.
        final String[] modes = getResources().getStringArray(R.array.mode_selections);
        // The current choice is recovered by matching the displayed label against the three mode
        // strings.
        String modeName = tvBlockMode.getText().toString();

        if (modeName.equals(getString(R.string.activity_pc_block_mode_onSkd))) {
            rbtnSkd.setChecked(true);
        } else if (modeName.equals(getString(R.string.activity_pc_block_mode_until))) {
            rbtnUntil.setChecked(true);
        } else if (modeName.equals(getString(R.string.activity_pc_block_mode_today))) {
            rbtnToday.setChecked(true);
        }

        rbtGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbtn_skd:
                        changeBlockMode = modes[0];
                        break;
                    case R.id.rbtn_until:
                        changeBlockMode = modes[1];
                        break;
                    case R.id.rbtn_today:
                        changeBlockMode = modes[2];
                        break;
                }
                // Closes the dialog, then redraws for the new mode. Nothing is sent until the
                // toolbar save.
                dismissModeDialog();
                updateUI(changeBlockMode);
            }
        });
        return viewDialog;
    }

    /**
     * Builds the stored block entry for the selected client and sends the whole list. The date is
     * today's "MM:dd" only for "for today", and "01:01" otherwise. The schedule comes from the
     * view for "on schedule", and from the client's stored schedule for the other modes.
     */
    private void changeDesiredSkd(String mode) {
        Date date = Calendar.getInstance().getTime();
        // ASCII digits whatever the phone's locale; for example, 5 March formats as "03:05".
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM:dd", Locale.US);
        String formattedDate = dateFormat.format(date);
        String today;
        if (mode.equals("for today")) {
            today = formattedDate;
        } else {
            today = "01:01";
        }
        List<BlkClient> blkClientList = PreferencesUtils.getBlkClientListSpfs(userPref, "blk_client_list");
        int[] currentBinarySkd;
        if (mode.equals("on schedule")) {
            currentBinarySkd = scheduleView.getSchedule();
        } else {
            currentBinarySkd = selectedClient.getBlk_sch();
        }

        LOG.e(TAG, "empty :" + Arrays.equals(currentBinarySkd, emptySkd));
        // An all-empty schedule stops the save before anything is changed or sent.
        if (Arrays.equals(currentBinarySkd, emptySkd)) {
            showEmptyWarningDialog();
        } else {
            // A client that already has an entry is updated in place; the loop stops at the first
            // equal entry. If no entry matches, the list is sent unchanged. A client without an
            // entry gets a new one appended.
            if (selectedClient.isHasBlk()) {
                if (blkClientList.size() != 0) {
                    for (BlkClient b : blkClientList) {
                        if (b.equals(selectedClient)) {
                            b.blk_mode = mode;
                            b.blk_date = today;
                            b.blk_sch = currentBinarySkd;
                            break;
                        }
                    }
                }
            } else {
                // The first argument false is the pause flag, so a new entry starts unpaused.
                BlkClient newBlkClient = new BlkClient(false, mode, selectedClient.getName(), selectedClient.getMac(), currentBinarySkd, today);
                blkClientList.add(newBlkClient);
            }
            // Progress and isSaved are set before the list is handed over, so a preference change
            // fired during setBlkClients is still caught by the listener.
            showProgress();
            isSaved = true;
            changeDesiredData.setBlkClients(blkClientList);
        }
    }

    /**
     * Checks isShowing so it can be called safely from the radio listener whether or not the
     * dialog is open.
     */
    private void dismissModeDialog() {
        if (modeDialog != null && modeDialog.isShowing()) {
            modeDialog.dismiss();
        }
    }

}
