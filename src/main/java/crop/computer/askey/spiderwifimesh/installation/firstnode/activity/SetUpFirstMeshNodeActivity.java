/*
 * Runs the first-node set-up as a chain of text commands over the bound BLE service; each step
 * starts from a node reply or a fragment callback. onCreate registers the GATT receiver and binds
 * the service, which connects to the MAC from the intent. onSetUpStart waits up to 10 s for a
 * ready link, then asks for the model. Each send waits 500 ms, then goes as a credit write
 * followed by the Rx write of currentCommand. Replies arrive as Tx notifications in
 * processDataChanged, which picks the next command. A 60 s command timer spans each stage and
 * shows the fail page when it runs out.
 */
package crop.computer.askey.spiderwifimesh.installation.firstnode.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import crop.computer.askey.spiderwifimesh.installation.CongratulationsActivity;
import crop.computer.askey.spiderwifimesh.installation.blecontrolservice.BLeControlHelper;
import crop.computer.askey.spiderwifimesh.installation.blecontrolservice.BLeControlService;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.ApplyWifiSettingsFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.CompleteSettingFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.ModifyWifiSettingFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.RoomSelectionFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.SetUpFirstMeshNodeFailFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.SetUpFirstMeshNodeFragment;
import crop.computer.askey.spiderwifimesh.logger.LOG;

/**
 * Sets up the first mesh node over Bluetooth LE, driving it the way SetUpAnotherMeshNodeActivity
 * drives an extra node: registering (model, group id, network name), Wi-Fi name and key in parts,
 * apply, room, setup complete and BLE disable, then the congratulations screen.
 */
public class SetUpFirstMeshNodeActivity extends BasicInstallationActivity implements SetUpFirstMeshNodeFragment.OnSetUpFirstMeshNodeListener,
        ModifyWifiSettingFragment.OnModifyWifiSettingListener, ApplyWifiSettingsFragment.OnApplyWifiSettingListener,
        RoomSelectionFragment.OnRoomSelectionListener {

    private static final String TAG = SetUpFirstMeshNodeActivity.class.getSimpleName();

    public final static String BLUETOOTH_DEVICE_MAC = "crop.computer.askey.spiderwifimesh.installation.firstnode.activity.SetUpFirstMeshNodeActivity.BLUETOOTH_DEVICE_MAC";

    private static final int SET_UP_FIRST_MESH_NODE_PAGE = 0;
    private static final int SET_UP_FIRST_MESH_NODE_FAIL_PAGE = 1;
    private static final int MODIFY_WIFI_SETTING_PAGE = 2;
    private static final int APPLY_WIFI_SETTINGS_PAGE = 3;
    private static final int COMPLETE_SETTING_PAGE = 4;
    private static final int ROOM_SELECTION_PAGE = 5;

    /**
     * Passed to splitToArray for both the SSID and the key; the part counts it returns are sent in
     * the size commands and bound the part loops.
     */
    private static final int PART_LENGTH = 10;

    /**
     * processBottomButton and onApplyWifiFinished act on this value.
     */
    private int currentPage = SET_UP_FIRST_MESH_NODE_PAGE;
    /**
     * START lets onSetUpStart run; it becomes SETTING when the conversation begins, SUCCESS after
     * the network reply and FAIL on a timeout, and Try again resets it to START.
     */
    private int setupState = SetUpFirstMeshNodeFragment.SETUP_STATE_START;

    private View vHeaderMask;
    private Toolbar toolbar;
    private TextView txtToolbarTitle;
    private Button btnBottom;
    private ProgressBar progressBar;

    private BLeControlService mBLeControlService;
    private String bleDeviceMacAddressString;
    private boolean isGattConnected = false;
    private boolean isGattServicesDiscovered = false;
    /**
     * Together these three flags make up checkIfSendCommandReady; a disconnect clears all of them.
     */
    private boolean txSubscribed = false;
    /**
     * The command waiting for its credit write to finish; the credit-finished broadcast writes it
     * to Rx, and a newer sendCommand replaces it.
     */
    private String currentCommand;
    private final int bleCmdDelay = 500;
    private final Handler handler = new Handler();

    private CountDownTimer initTimer;
    private CountDownTimer commandTimer;

    private String nodeModule;
    private String nodeUuid;
    private String[] ssidParts;
    private String[] pwdParts;
    /**
     * The 1-based number of the SSID or key part sent last; each size reply resets it to 1.
     */
    private int currentPartNum;
    private String firstMeshNodeRoom;

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case BLeControlService.ACTION_GATT_CONNECTED:
                    isGattConnected = true;
                    break;
                case BLeControlService.ACTION_GATT_DISCONNECTED:
                    isGattConnected = false;
                    isGattServicesDiscovered = false;
                    txSubscribed = false;
                    break;
                case BLeControlService.ACTION_GATT_SERVICES_DISCOVERED:
                    isGattServicesDiscovered = true;
                    if (mBLeControlService != null) {
                        // Subscription is requested as soon as the node service is found, and
                        // txSubscribed is set once subscribeTx has been called.
                        mBLeControlService.subscribeTx();
                        txSubscribed = true;
                    }
                    break;
                case BLeControlService.ACTION_DATA_CHANGED_AVAILABLE:
                    processDataChanged(intent.getStringExtra(BLeControlService.CHARACTERISTIC_VALUE));
                    break;
                case BLeControlService.ACTION_SEND_CREDIT_FINISHED:
                    // Second half of a send: the credit write has finished, so the waiting command
                    // goes to Rx, but only while Tx is subscribed.
                    if (txSubscribed) mBLeControlService.writeRx(currentCommand);
                    break;
                case BLeControlService.ACTION_SEND_COMMAND_FINISHED:
                    String cmdSubmitted = intent.getStringExtra(BLeControlService.CHARACTERISTIC_VALUE);
                    LOG.i(TAG, "[SPP Le.Tx <W>] cmd:" + cmdSubmitted);
                    // The flow ends on the finished write of the disable-BLE command itself, not
                    // on a reply from the node.
                    if (BLeControlHelper.createDisableBLeServerCmd().equals(cmdSubmitted)) {
                        cancelCommandTimer();
                        goToCongratulation();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBLeControlService = ((BLeControlService.LocalBinder) service).getService();
            // Without Bluetooth the screen just closes; otherwise the connect result arrives later
            // as broadcasts.
            if (!mBLeControlService.initialize()) {
                LOG.e(TAG, "Unable to initialize Bluetooth");
                finish();
            } else {
                mBLeControlService.connect(bleDeviceMacAddressString);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBLeControlService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_up_another_mesh_node);
        ScreenHelper.keepScreenOn(this);

        // The MAC chosen by the scan screen; used for every connect and added to the installed set
        // once Wi-Fi is applied.
        bleDeviceMacAddressString = getIntent().getStringExtra(BLUETOOTH_DEVICE_MAC);

        vHeaderMask = findViewById(R.id.v_header_mask);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitSetupDialog(SetUpFirstMeshNodeActivity.this);
            }
        });
        txtToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        btnBottom = (Button) findViewById(R.id.btn_bottom);
        btnBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processBottomButton();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        TextFontHelper.setSpecialFonts(getAssets(), txtToolbarTitle, "Medium");
        TextFontHelper.setSpecialFonts(getAssets(), btnBottom, "Regular");

        // The receiver is registered before binding, so the broadcasts from the connection the
        // bind starts are received.
        registerReceiver(mGattUpdateReceiver, BLeControlService.makeGattUpdateIntentFilter());
        bindService(new Intent(this, BLeControlService.class), mServiceConnection, BIND_AUTO_CREATE);

        goToSetUpPage(PageSwitchAnimation.CROSSFADING);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timers and delayed sends are cancelled first, so none of them touches the service or the
        // pages after teardown; the link is then dropped, and unbinding makes the service close
        // the GATT.
        cancelInitTimer();
        cancelCommandTimer();
        handler.removeCallbacksAndMessages(null);
        if (mBLeControlService != null)
            mBLeControlService.disconnect();
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        mBLeControlService = null;
    }

    @Override
    public void onBackPressed() {
        showExitSetupDialog(this);
    }

    private void processBottomButton() {
        switch (currentPage) {
            case SET_UP_FIRST_MESH_NODE_FAIL_PAGE:
                // Try again: back to START, so the next onSetUpStart restarts the whole
                // conversation from the model request.
                setupState = SetUpFirstMeshNodeFragment.SETUP_STATE_START;
                goToSetUpPage(PageSwitchAnimation.BACKWARD);
                break;
            case COMPLETE_SETTING_PAGE:
                goToRoomSelectionPage(PageSwitchAnimation.CROSSFADING);
                break;
            case ROOM_SELECTION_PAGE:
                // Skipping the room goes straight to completing the set-up.
                startCommandTimer();
                // The room page's buttons and the bottom button are disabled so no second command
                // starts; the fail page enables the bottom button again.
                setAllButtonInRoomSelectionPageEnabled(false);
                sendCommandWithDelay(BLeControlHelper.createSetSetupCompleteCmd());
                break;
            default:
                break;
        }
    }

    // ---- the BLE conversation ----

    private boolean checkIfSendCommandReady() {
        // All three must hold: connected, node service found and Tx notifications requested.
        return isGattConnected && isGattServicesDiscovered && txSubscribed;
    }

    private void sendCommand(String cmd) {
        if (mBLeControlService != null) {
            // Each command starts with a credit write of the bytes 100 and 0. This runs on the
            // main thread, as does the receiver, so currentCommand is set before the
            // credit-finished broadcast is handled. With no service bound the command is dropped,
            // and only the timer ends the step.
            mBLeControlService.writeTxCredit(new byte[]{100, 0});
            currentCommand = cmd;
        }
    }

    private void sendCommandWithDelay(final String cmd) {
        // Every command waits 500 ms on the main handler before it is sent; onDestroy removes any
        // that are still pending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCommand(cmd);
            }
        }, bleCmdDelay);
    }

    /**
     * One timer covers each step of the conversation; when it runs out the fail page is shown.
     */
    private void startCommandTimer() {
        // Starting replaces any running timer; the progress bar shows while a timer runs, and
        // cancelCommandTimer hides it.
        cancelCommandTimer();
        progressBar.setVisibility(View.VISIBLE);
        // 60 s in total with 1 s ticks that do nothing; only onFinish acts.
        commandTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                LOG.w(TAG, "node did not answer");
                // Cleared, so cancelCommandTimer finds no running timer.
                commandTimer = null;
                setupState = SetUpFirstMeshNodeFragment.SETUP_STATE_FAIL;
                goToFailPage(PageSwitchAnimation.CROSSFADING);
            }
        };
        commandTimer.start();
    }

    private void cancelCommandTimer() {
        if (commandTimer != null) {
            commandTimer.cancel();
            commandTimer = null;
        }
        progressBar.setVisibility(View.GONE);
    }

    private void cancelInitTimer() {
        if (initTimer != null) {
            initTimer.cancel();
            initTimer = null;
        }
    }

    /**
     * Gives the group-name command the stored network name, or the default name resource instead.
     */
    private String getNetworkName() {
        String network = UserPreference.getNetwork(this);
        // "none" is what the skip button of the network page stores.
        return "none".equals(network) ? getString(R.string.default_network_name) : network;
    }

    /**
     * Replies to the get commands are "<key>:<value>"; the rest are the "ok:" replies.
     */
    private void processDataChanged(String data) {
        LOG.i(TAG, "[SPP Le.Tx <N>] " + data);
        // The model reply is kept, trimmed, after its key and colon, and the group id is requested
        // next; for example MODEL + ": X1 " stores "X1". The group-id reply is kept as nodeUuid
        // and answered with the group-name command.
        if (data.startsWith(BLeControlHelper.MODEL + ":")) {
            nodeModule = data.substring(BLeControlHelper.MODEL.length() + 1).trim();
            sendCommandWithDelay(BLeControlHelper.createGetCmd(BLeControlHelper.GROUP_ID));
        } else if (data.startsWith(BLeControlHelper.GROUP_ID + ":")) {
            nodeUuid = data.substring(BLeControlHelper.GROUP_ID.length() + 1).trim();
            sendCommandWithDelay(BLeControlHelper.createSetGroupNameCmd(getNetworkName()));
        } else if (data.contains("ok")) {
            switch (BLeControlHelper.getOkState(data)) {
                case NETWORK:
                    // The network name was accepted: the registering stage ends, its timer stops
                    // and the user enters Wi-Fi credentials.
                    cancelCommandTimer();
                    setupState = SetUpFirstMeshNodeFragment.SETUP_STATE_SUCCESS;
                    goToModifyWifiSettingPage(PageSwitchAnimation.FORWARD);
                    break;
                case SSID_SIZE:
                    // Size accepted: send part 1, which is index 0 of the array.
                    currentPartNum = 1;
                    sendCommandWithDelay(BLeControlHelper.createSetSsidPartCmd(currentPartNum, ssidParts[0]));
                    break;
                case SSID_:
                    // With 3 SSID parts the replies go: part 1 ok sends part 2, part 2 ok sends
                    // part 3, and after part 3 ok currentPartNum equals 3, so the key size goes
                    // next. The key parts follow the same loop and end with the apply command.
                    if (currentPartNum < ssidParts.length) {
                        currentPartNum++;
                        sendCommandWithDelay(BLeControlHelper.createSetSsidPartCmd(currentPartNum, ssidParts[currentPartNum - 1]));
                    } else {
                        sendCommandWithDelay(BLeControlHelper.createSetPwdSizeCmd(pwdParts.length));
                    }
                    break;
                case PWD_SIZE:
                    currentPartNum = 1;
                    sendCommandWithDelay(BLeControlHelper.createSetPwdPartCmd(currentPartNum, pwdParts[0]));
                    break;
                case PWD_:
                    if (currentPartNum < pwdParts.length) {
                        currentPartNum++;
                        sendCommandWithDelay(BLeControlHelper.createSetPwdPartCmd(currentPartNum, pwdParts[currentPartNum - 1]));
                    } else {
                        sendCommandWithDelay(BLeControlHelper.createApplyWifi());
                    }
                    break;
                case WIFI_APPLIED:
                    // Wi-Fi applied ends this stage's timer; the room stage starts a new one.
                    cancelCommandTimer();
                    processWifiApplied();
                    break;
                case ROOM:
                    // Room accepted: the set-up-complete command goes next; its reply sends the
                    // disable-BLE command, whose finished write opens the congratulations screen.
                    sendCommandWithDelay(BLeControlHelper.createSetSetupCompleteCmd());
                    break;
                case SETUP_COMPLETE:
                    sendCommandWithDelay(BLeControlHelper.createDisableBLeServerCmd());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The node is now registered in the cloud: keep its model and unique id for the dashboard's
     * service, remember it as installed and mark the first node as installed.
     */
    private void processWifiApplied() {
        SharedPreferences userPref = getSharedPreferences(PreferencesUtils.USER_PREFS_FILE, MODE_PRIVATE);
        // Stored in the user preferences file under the module and unique-id keys.
        PreferencesUtils.saveStringSpfs(userPref, PreferencesUtils.MODULE, nodeModule);
        PreferencesUtils.saveStringSpfs(userPref, PreferencesUtils.UNIQUE_ID, nodeUuid);
        addToMacSet(bleDeviceMacAddressString);
        // The state is recorded before the page change, so it is kept even when the page is
        // skipped because the activity is not in the foreground.
        storeInstallationState(UserPreference.STATUS_CAP_INSTALLED);
        goToApplyWifiSettingsPage(PageSwitchAnimation.FORWARD);
    }

    // ---- fragment callbacks ----

    /**
     * Called one second after every resume of the set-up page; only a fresh start talks to the
     * node, once its GATT link is ready (up to 10 s).
     */
    @Override
    public void onSetUpStart() {
        // Any other state means the conversation already began, failed or succeeded, so repeat
        // calls do nothing.
        if (setupState != SetUpFirstMeshNodeFragment.SETUP_STATE_START) {
            return;
        }
        setupState = SetUpFirstMeshNodeFragment.SETUP_STATE_SETTING;
        // Reconnects only if no connected broadcast has arrived; the connect made at bind time may
        // still be pending.
        if (!isGattConnected && mBLeControlService != null) {
            mBLeControlService.connect(bleDeviceMacAddressString);
        }
        cancelInitTimer();
        // Checks readiness once a second; the first tick that finds the link ready stops the
        // polling, starts the 60 s command timer and asks for the model.
        initTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                if (checkIfSendCommandReady()) {
                    cancelInitTimer();
                    startCommandTimer();
                    sendCommandWithDelay(BLeControlHelper.createGetCmd(BLeControlHelper.MODEL));
                }
            }

            // No ready link within 10 s: the fail page shows, and its Try again resets the state.
            public void onFinish() {
                initTimer = null;
                setupState = SetUpFirstMeshNodeFragment.SETUP_STATE_FAIL;
                goToFailPage(PageSwitchAnimation.CROSSFADING);
            }
        };
        initTimer.start();
    }

    @Override
    public void onWifiCredentialApplied(String ssid, String key) {
        // Both values are split before anything is sent, because the size commands need the part
        // counts.
        ssidParts = BLeControlHelper.splitToArray(ssid, PART_LENGTH);
        pwdParts = BLeControlHelper.splitToArray(key, PART_LENGTH);
        startCommandTimer();
        sendCommandWithDelay(BLeControlHelper.createSetSsidSizeCmd(ssidParts.length));
    }

    @Override
    public void onApplyWifiFinished() {
        // Acts only while the apply page is current, so a late callback cannot switch pages.
        if (currentPage == APPLY_WIFI_SETTINGS_PAGE) {
            goToCompleteSettingPage(PageSwitchAnimation.CROSSFADING);
        }
    }

    @Override
    public void onRoomSelectedApplied(String newName) {
        firstMeshNodeRoom = newName;
        startCommandTimer();
        // Same path as skipping, except the room command goes first and its ok reply sends the
        // set-up-complete command.
        setAllButtonInRoomSelectionPageEnabled(false);
        sendCommandWithDelay(BLeControlHelper.createSetRoomNameCmd(firstMeshNodeRoom));
    }

    @Override
    public void onRoomSelectedResult(String newName) {
        // Only remembers the choice; nothing is sent until onRoomSelectedApplied.
        firstMeshNodeRoom = newName;
    }

    @Override
    public void onRoomSelectPickerShown(boolean isShowPicker) {
        // While the picker is open, the bottom button is hidden and the header mask is shown.
        btnBottom.setVisibility(isShowPicker ? View.GONE : View.VISIBLE);
        vHeaderMask.setVisibility(isShowPicker ? View.VISIBLE : View.GONE);
    }

    private void setAllButtonInRoomSelectionPageEnabled(boolean enabled) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment's own buttons are toggled only when the room page is the one in the
        // container.
        if (currentFragment instanceof RoomSelectionFragment) {
            ((RoomSelectionFragment) currentFragment).setAllButtonEnabled(enabled);
        }
        btnBottom.setEnabled(enabled);
    }

    // ---- pages ----

    private void goToSetUpPage(PageSwitchAnimation type) {
        currentPage = SET_UP_FIRST_MESH_NODE_PAGE;
        goToPage(this, R.id.fragment_container, new SetUpFirstMeshNodeFragment(), type);
        txtToolbarTitle.setText(R.string.fragment_setting_up_network_title);
        // No navigation icon while the node is being set up; the fail page shows a cancel icon
        // instead.
        toolbar.setNavigationIcon(null);
        btnBottom.setVisibility(View.INVISIBLE);
    }

    private void goToFailPage(PageSwitchAnimation type) {
        // Pages change only with the activity in the foreground; a timeout in the background
        // leaves the old page, with setupState already FAIL.
        if (isForegroundRunning()) {
            progressBar.setVisibility(View.GONE);
            currentPage = SET_UP_FIRST_MESH_NODE_FAIL_PAGE;
            goToPage(this, R.id.fragment_container, new SetUpFirstMeshNodeFailFragment(), type);
            txtToolbarTitle.setText(R.string.fragment_setting_up_network_fail_title);
            toolbar.setNavigationIcon(R.drawable.ic_fab_cancel);
            showBottomButton(R.string.label_try_again, false);
        }
    }

    private void goToModifyWifiSettingPage(PageSwitchAnimation type) {
        if (isForegroundRunning()) {
            currentPage = MODIFY_WIFI_SETTING_PAGE;
            goToPage(this, R.id.fragment_container, new ModifyWifiSettingFragment(), type);
            txtToolbarTitle.setText(R.string.fragment_modify_wifi_title);
            toolbar.setNavigationIcon(null);
            btnBottom.setVisibility(View.INVISIBLE);
        }
    }

    private void goToApplyWifiSettingsPage(PageSwitchAnimation type) {
        if (isForegroundRunning()) {
            currentPage = APPLY_WIFI_SETTINGS_PAGE;
            goToPage(this, R.id.fragment_container, new ApplyWifiSettingsFragment(), type);
            txtToolbarTitle.setText(R.string.fragment_apply_wifi_title);
            toolbar.setNavigationIcon(null);
            btnBottom.setVisibility(View.INVISIBLE);
        }
    }

    private void goToCompleteSettingPage(PageSwitchAnimation type) {
        if (isForegroundRunning()) {
            currentPage = COMPLETE_SETTING_PAGE;
            goToPage(this, R.id.fragment_container, new CompleteSettingFragment(), type);
            txtToolbarTitle.setText(R.string.fragment_complete_setting_title);
            toolbar.setNavigationIcon(null);
            showBottomButton(R.string.label_next, false);
        }
    }

    private void goToRoomSelectionPage(PageSwitchAnimation type) {
        if (isForegroundRunning()) {
            currentPage = ROOM_SELECTION_PAGE;
            goToPage(this, R.id.fragment_container, new RoomSelectionFragment(), type);
            txtToolbarTitle.setText(R.string.fragment_place_node_title);
            toolbar.setNavigationIcon(null);
            // The skip button is hollow with red text; the other bottom buttons are filled with
            // white text.
            showBottomButton(R.string.label_skip_step, true);
        }
    }

    private void showBottomButton(int textId, boolean hollow) {
        btnBottom.setText(textId);
        btnBottom.setTextColor(ContextCompat.getColor(this, hollow ? R.color.colorAskeyRed : R.color.colorWhite));
        btnBottom.setBackground(ContextCompat.getDrawable(this, hollow ? R.drawable.selector_btn_states_hollow : R.drawable.selector_btn_states));
        btnBottom.setEnabled(true);
        btnBottom.setVisibility(View.VISIBLE);
    }

    private void goToCongratulation() {
        Intent intent = new Intent(this, CongratulationsActivity.class);
        // Clearing the task leaves the congratulations screen as the only activity, so Back cannot
        // return to any installation step.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
