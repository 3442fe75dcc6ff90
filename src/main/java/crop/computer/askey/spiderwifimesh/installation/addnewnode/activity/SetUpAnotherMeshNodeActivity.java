/*
 * Runs the phone side of adding another mesh node over Bluetooth LE. It binds BLeControlService,
 * connects to the node whose MAC address arrives in the launching intent, and leads the user
 * through a signal test, backhaul Wi-Fi pairing, room naming and disabling the node's BLE server,
 * then hands off to CongratulationsActivity. Commands go out one at a time: sendCommandWithDelay
 * waits bleCmdDelay, sendCommand writes a Tx credit and stores the command, and the broadcast
 * receiver writes it to Rx once the credit write finishes. Replies come back through the same
 * receiver to processDataChanged, whose success handlers send the next command in the chain.
 * CountDownTimers limit each stage and switch to failure pages or a retry dialog when no reply
 * arrives, while currentPage decides what the toolbar icon, bottom button and back key do.
 */
package crop.computer.askey.spiderwifimesh.installation.addnewnode.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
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
import android.widget.Toast;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import crop.computer.askey.spiderwifimesh.installation.CongratulationsActivity;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.fragment.OutOfRangeFragment;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.fragment.PoorSignalFragment;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.fragment.SetUpAnotherMeshNodeFailFragment;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.fragment.SetUpAnotherMeshNodeFragment;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.fragment.TestConnectionFragment;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.fragment.WaitingNewNodeOnlineFragment;
import crop.computer.askey.spiderwifimesh.installation.blecontrolservice.BLeControlHelper;
import crop.computer.askey.spiderwifimesh.installation.blecontrolservice.BLeControlService;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.BasicInstallationActivity;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.CompleteSettingFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.RoomSelectionFragment;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.Arrays;

/**
 * Hosts every page of the flow in R.id.fragment_container and is the listener the test, setup,
 * room and waiting fragments call back into; the activity, not the fragments, owns the BLE
 * connection and all timers.
 */
public class SetUpAnotherMeshNodeActivity extends BasicInstallationActivity implements TestConnectionFragment.OnTestConnectionListener, SetUpAnotherMeshNodeFragment.OnSetUpAnotherMeshNodeListener,
        RoomSelectionFragment.OnRoomSelectionListener, WaitingNewNodeOnlineFragment.OnWaitingNewNodeOnlineListener{

    private static final String TAG = SetUpAnotherMeshNodeActivity.class.getSimpleName();

    /**
     * Intent extra key under which the caller passes the node's Bluetooth MAC address; onCreate
     * reads it, and the first connect and every reconnect use that value.
     */
    public final static String BLUETOOTH_DEVICE_MAC = "crop.computer.askey.spiderwifimesh.installation.firstnode.activity.SetUpFirstMeshNodeActivity.BLUETOOTH_DEVICE_MAC";

    // Fragment page identify number
    private static final int TEST_CONNECTION_PAGE = 0;
    private static final int POOR_SIGNAL_PAGE = 1;
    private static final int OUT_OF_RAGE_PAGE = 2;
    private static final int SET_UP_ANOTHER_MESH_NODE_PAGE = 3;
    private static final int SET_UP_ANOTHER_MESH_NODE_FAIL_PAGE = 4;
    private static final int COMPLETE_SETTING_PAGE = 5;
    private static final int ROOM_SELECTION_PAGE = 6;
    private static final int WAITING_NEW_NODE_ONLINE = 7;

    /**
     * Set by each goTo...Page method before the fragment swap; the bottom button, the toolbar
     * icon, the back key and the retry dialog all branch on it.
     */
    private int currentPage = TEST_CONNECTION_PAGE;

    // 0 init, 1 checking, 2 good signal, 3 poor signal, 4 out of range
    private int currentTestConnectionState;
    // 1 ready to pair, 2 pairing, 3 pairing complete, 4 pairing failed
    private int currentPairingState;

    private View vHeaderMask;
    private Toolbar toolbar;
    private TextView txtToolbarTitle;
    private Button btnBottom;
    private ProgressBar progressBar;

    private BLeControlService mBLeControlService;
    private AlertDialog setCommandFailedDialog;

    private String bleDeviceMacAddressString;

    /**
     * Connection flags written by mGattUpdateReceiver and the helpers below;
     * checkIfSendCommandReady needs connected, services discovered and Tx subscribed all true, and
     * a disconnect clears all three.
     */
    private boolean isGattConnected = false;
    /**
     * Set by reconnectGatt. setNodeRoom and disableBLeServer clear it first, and their timers
     * resend their command only while it is set, then clear it, so the resend happens at most once
     * per call.
     */
    private boolean isGattReconnecting = false;
    private boolean isGattServicesDiscovered = false;
    private boolean txSubscribed = false;
    private boolean txCreditSubmitted = false;
    /**
     * Wait in milliseconds before each queued command is sent; fixed at 500 by setBleCmdDelay in
     * onCreate, so it must be set before any command is queued.
     */
    private int bleCmdDelay;
    /**
     * Holds a single pending command: sendCommand overwrites it, and writeCommandToRx sends
     * whatever it holds at the moment a credit write finishes.
     */
    private String currentCommand;

    // For room setting
    private String anotherMeshNodeRoom;
    /**
     * Each limits its stage to 30 seconds; setRoomTimer is cancelled when the room reply arrives,
     * disableBLeServerTimer when the disable command's write completes.
     */
    private CountDownTimer setRoomTimer;
    private CountDownTimer disableBLeServerTimer;

    private void setBleCmdDelay() {
        bleCmdDelay = 500;
    }

    /**
     * Runs when the service reports a finished write of the literal command "s ble.enable 0", not
     * on a reply from the node; disableBLeServerTimer must exist by then, since it is cancelled
     * here without a null check.
     */
    private void processBleDisableWrittenSuccess() {
        LOG.w(TAG, "processBleDisableWrittenSuccess()");
        progressBar.setVisibility(View.GONE);
        goToWaitingNewNodeOnline(PageSwitchAnimation.FORWARD);
        disableBLeServerTimer.cancel();
    }

    /**
     * Asks the bound service to connect again to the stored MAC; before the service is bound it
     * does nothing and isGattReconnecting stays false, so the retry timers never resend.
     */
    private void reconnectGatt() {
        if (mBLeControlService != null) {
            mBLeControlService.connect(bleDeviceMacAddressString);
            isGattReconnecting = true;
        }
    }

    /**
     * txSubscribed is set as soon as the request is handed to the service, without waiting for a
     * confirmation broadcast; a disconnect resets it.
     */
    private void subscribeTx() {
        LOG.d(TAG, "subscribeTx()");
        if (mBLeControlService != null) {
            mBLeControlService.subscribeTx();
            txSubscribed = true;
        }
    }

    /**
     * Second half of sendCommand, run when the credit write finishes; with Tx not subscribed the
     * pending command is not written, and only a stage timer moves the flow on.
     */
    private void writeCommandToRx() {
        if (txSubscribed) {
            mBLeControlService.writeRx(currentCommand);
        }
    }

    /**
     * Receives the service's broadcasts on the main thread, keeps the connection flags current and
     * passes replies to processDataChanged; registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                LOG.e(TAG, "Null action");
                return;
            }
            switch (action) {
                case BLeControlService.ACTION_GATT_CONNECTED:
                    isGattConnected = true;
                    LOG.i(TAG, "Connected to GATT server");
                    break;
                case BLeControlService.ACTION_GATT_DISCONNECTED:
                    LOG.i(TAG, "Disconnected from GATT server");
                    isGattConnected = false;
                    isGattServicesDiscovered = false;
                    txSubscribed = false;
                    break;
                case BLeControlService.ACTION_GATT_SERVICES_DISCOVERED:
                    LOG.i(TAG, "GATT services are discovered");
                    isGattServicesDiscovered = true;
                    // Subscribing as soon as services are found lets the polling timers see
                    // checkIfSendCommandReady turn true on a later tick without any further call.
                    subscribeTx();
                    break;
                case BLeControlService.ACTION_DATA_CHANGED_AVAILABLE:
                    // Reply text from the node; processDataChanged picks the next step from it.
                    String dataChanged = intent.getStringExtra(BLeControlService.CHARACTERISTIC_VALUE);
                    processDataChanged(dataChanged);
                    break;
                case BLeControlService.ACTION_SEND_CREDIT_FINISHED:
                    LOG.i(TAG, "Tx Credits are submitted");
                    // Credit write done, so the command stored by sendCommand can now go to Rx.
                    txCreditSubmitted = true;
                    writeCommandToRx();
                    break;
                case BLeControlService.ACTION_SEND_COMMAND_FINISHED:
                    String cmdSubmitted = intent.getStringExtra(BLeControlService.CHARACTERISTIC_VALUE);
                    LOG.i(TAG, "[SPP Le.Tx <W>] cmd:" + cmdSubmitted);
                    // Only this command moves the flow on at write completion; all other commands
                    // wait for their "ok" reply in processDataChanged.
                    if (cmdSubmitted.equals("s ble.enable 0")) {
                        processBleDisableWrittenSuccess();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Binding is asynchronous, so the first connect to the node happens here rather than in
     * onCreate; if the service cannot initialize Bluetooth, the activity finishes.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBLeControlService = ((BLeControlService.LocalBinder) service).getService();
            if (!mBLeControlService.initialize()) {
                LOG.e(TAG, "Unable to initialize Bluetooth");
                finish();
            } else {
                mBLeControlService.connect(bleDeviceMacAddressString);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so the null checks in reconnectGatt, subscribeTx and sendCommand skip the
            // service while it is gone.
            mBLeControlService = null;
        }
    };

    /**
     * Backhaul password upload state: bhPwdParts holds the chunks, bhPwdPartSize their count, and
     * currentBhPwdPartNum the 1-based number of the part last sent, so part n is read from index n
     * - 1.
     */
    private int currentBhPwdPartNum;
    private int bhPwdPartSize;
    private String[] bhPwdParts;

    /**
     * Polls for a ready GATT link at the start of the signal test; see onTestSignalStart.
     */
    private CountDownTimer initTimer;

    /**
     * Limits the whole backhaul pairing command chain to 60 seconds.
     */
    private CountDownTimer pairingTimer;
    /**
     * Asks the node to measure the signal of the backhaul SSID and gives it 30 seconds to answer.
     * A "sig" reply cancels the timer in processDataChanged; otherwise onFinish treats the node as
     * out of range. The timer starts at once but the command leaves bleCmdDelay later, so the node
     * has about 29.5 seconds.
     */
    private void sendDetectSignalRequest() {
        LOG.w(TAG, "sendDetectSignalRequest()");

        String bhSsid = UserPreference.getBhSsid(this);
        LOG.w(TAG, "BH SSID: " + bhSsid);

        sendCommandWithDelay(BLeControlHelper.createDetectPositionSignal(bhSsid), bleCmdDelay);
        signalCheckTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                LOG.w(TAG, "sendDetectSignalRequest(), tick!!");
            }

            public void onFinish() {
                LOG.w(TAG, "detect signal no response!!");
                processOutOfRange();
            }

        };
        signalCheckTimer.start();
    }

    /**
     * First command of the pairing chain; an empty stored SSID is only logged and is still sent.
     */
    private void sendSetBhSsidRequest() {
        String bhSsid = UserPreference.getBhSsid(this);

        if (bhSsid.length() == 0)
            LOG.e(TAG, "restore BH SSID is empty!!!");

        sendCommandWithDelay(BLeControlHelper.createSetBhSsidCmd(bhSsid), bleCmdDelay);
    }

    /**
     * Tells the node how many password parts follow; processSetBhSsidSuccess must set
     * bhPwdPartSize first.
     */
    private void sendSetBhPwdSizeRequest() {
        sendCommandWithDelay(BLeControlHelper.createSetBhPwdSizeCmd(bhPwdPartSize), bleCmdDelay);
    }

    /**
     * Sends part currentBhPwdPartNum, which starts at 1, so part 1 comes from bhPwdParts[0].
     */
    private void sendSetBhPwdPartRequest() {
        sendCommandWithDelay(BLeControlHelper.createSetBhPwdPartCmd(currentBhPwdPartNum, bhPwdParts[currentBhPwdPartNum - 1]), bleCmdDelay);
    }

    private void sendApplyBhWiFiSettingRequest() {
        sendCommandWithDelay(BLeControlHelper.createApplyBhWifiCmd(), bleCmdDelay);
    }

    /**
     * Final pairing command; its "ok" reply stops pairingTimer.
     */
    private void sendSetSetupCompleteRequest() {
        sendCommandWithDelay(BLeControlHelper.createSetSetupCompleteCmd(), bleCmdDelay);
    }

    /**
     * Sends the chosen room name within a 30-second limit, showing the progress bar and locking
     * the room page buttons until the reply or the timeout. If the link is down it starts a
     * reconnect, because the first send may find Tx not yet subscribed; the timer then checks
     * every second and resends once the link is ready.
     */
    private void setNodeRoom() {
        // Only a reconnect started for this command asks for the resend.
        isGattReconnecting = false;
        if (!isGattConnected) {
            reconnectGatt();
        }

        // Example: started with the link down, reconnectGatt sets isGattReconnecting; the first
        // tick that finds checkIfSendCommandReady true resends and clears the flag, so later ticks
        // do nothing until onFinish at 30 seconds, unless the ROOM reply cancels the timer first.
        setRoomTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                LOG.w(TAG, "set room timer, tick!!");
                if (isGattReconnecting) {
                    LOG.w(TAG, "wait if gatt ready for command ...");
                    if (checkIfSendCommandReady()) {
                        LOG.w(TAG, "gatt ready for command, send command!!");
                        sendCommandWithDelay(BLeControlHelper.createSetRoomNameCmd(anotherMeshNodeRoom), bleCmdDelay);
                        isGattReconnecting = false;
                    }
                }
            }

            // No room reply within 30 seconds: offer a retry and give the buttons back to the
            // user.
            public void onFinish() {
                LOG.w(TAG, "set room timer, time out!!");
                showSetCommandFailDialog();
                progressBar.setVisibility(View.GONE);
                setAllButtonInRoomSelectionPageEnabled(true);
            }

        };
        setRoomTimer.start();

        // Queued after the timer starts, so even this first attempt is bounded by it.
        sendCommandWithDelay(BLeControlHelper.createSetRoomNameCmd(anotherMeshNodeRoom), bleCmdDelay);
        progressBar.setVisibility(View.VISIBLE);
        setAllButtonInRoomSelectionPageEnabled(false);
    }

    /**
     * The fragment's own buttons change only when the room page is the fragment on screen; the
     * bottom button changes on any page.
     */
    private void setAllButtonInRoomSelectionPageEnabled(boolean enabled) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment instanceof RoomSelectionFragment) {
            RoomSelectionFragment roomSelectionFragment = (RoomSelectionFragment) currentFragment;
            roomSelectionFragment.setAllButtonEnabled(enabled);
        }
        btnBottom.setEnabled(enabled);
    }


    /**
     * The toast shows on every call. The dialog is created once and reused, and it is not shown
     * while already visible or while the activity is finishing.
     */
    private void showSetCommandFailDialog() {
        Toast.makeText(this, "set command failed", Toast.LENGTH_SHORT).show();

        if (setCommandFailedDialog == null)
            setCommandFailedDialog = createSetCommandFailedDialog();
        if (setCommandFailedDialog != null && !setCommandFailedDialog.isShowing() && !this.isFinishing())
            setCommandFailedDialog.show();
    }

    private void hideSetCommandFailDialog() {
        if (setCommandFailedDialog != null && setCommandFailedDialog.isShowing() && !this.isFinishing())
            setCommandFailedDialog.dismiss();
    }

    /**
     * Not cancelable, so the user must pick an action. Try again resends the room command whenever
     * the room page is current, whichever timer raised the dialog, and the other button just
     * closes it.
     */
    private AlertDialog createSetCommandFailedDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_ble_setup_error_title)
                .setMessage(R.string.dialog_ble_setup_error_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ble_setup_error_try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentPage == ROOM_SELECTION_PAGE)
                            setNodeRoom();
                        dialog.dismiss();
                    } })
                .setNegativeButton(R.string.dialog_ble_setup_error_setup_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    } })
                .create();
    }

    private CountDownTimer signalCheckTimer;

    /**
     * Matches replies by substring, and order matters: any reply containing "sig" is a signal
     * result even if it also contains "ok", "good" is tested before "poor", and anything else
     * counts as out of range. Example: a reply with "sig" and "poor" cancels signalCheckTimer and
     * opens the poor signal page. A reply with neither "sig" nor "ok" is ignored.
     */
    private void processDataChanged(String data) {

        if (data.contains("sig")) {
            cancelSignalCheckTimer();
            if (data.contains("good")) {
                processGoodSignal();
            }
            else if (data.contains("poor")) {
                processPoorSignal();
            }
            else {
                processOutOfRange();
            }
        } else if (data.contains("ok")) {
            // getOkState tells which command the "ok" acknowledges, and each success handler sends
            // the next command in the chain; states without a case here are ignored.
            BLeControlHelper.OkState state = BLeControlHelper.getOkState(data);
            switch (state) {
                case BH_SSID:
                    processSetBhSsidSuccess();
                    break;
                case BH_PWD_SIZE:
                    processSetBhPwdSizeSuccess();
                    break;
                case BH_PWD_:
                    processSetBhPwdPartSuccess();
                    break;
                case BH_WIFI_APPLIED:
                    processApplyBhWifiSettingSuccess();
                    break;
                case SETUP_COMPLETE:
                    processSetSetupCompleteSucess();
                    break;
                case ROOM:
                    processSetRoomSuccess();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Last page before the hand-off: no navigation icon, no bottom button, and onBackPressed
     * ignores the back key here, so only onWaitingNewNode moves the flow on.
     */
    private void goToWaitingNewNodeOnline(PageSwitchAnimation type) {
        if (isForegroundRunning()) {
            currentPage = WAITING_NEW_NODE_ONLINE;
            goToPage(this, R.id.fragment_container, new WaitingNewNodeOnlineFragment(), type);

            txtToolbarTitle.setText(R.string.fragment_waiting_new_mesh_node_online);
            toolbar.setNavigationIcon(null);
            btnBottom.setVisibility(View.GONE);
            btnBottom.setText("");
        }
    }

    /**
     * Used both for an out-of-range reply and for the 30-second timeout with no reply.
     */
    private void processOutOfRange() {
        LOG.i(TAG, "OUT OF RANGE");
        currentTestConnectionState = TestConnectionFragment.TEST_CONNECTION_STATE_OUT_OF_RANGE;
        goToOutOfRagePage(PageSwitchAnimation.FORWARD);
    }


    private void processPoorSignal() {
        LOG.i(TAG, "POOR SIGNAL");
        currentTestConnectionState = TestConnectionFragment.TEST_CONNECTION_STATE_POOR_SIGNAL;
        goToPoorSignalPage(PageSwitchAnimation.FORWARD);
    }

    /**
     * Stores the result so a later onTestSignalStart skips the test, and sets pairing to start
     * from the beginning when onSetUpAnotherNodeStart runs.
     */
    private void processGoodSignal() {
        LOG.i(TAG, "GOOD SIGNAL");
        currentTestConnectionState = TestConnectionFragment.TEST_CONNECTION_STATE_GOOD;
        currentPairingState = SetUpAnotherMeshNodeFragment.SETUP_STATE_PAIRING_START;
        goToSetUpAnotherMeshNodePage(PageSwitchAnimation.FORWARD);
    }

    /**
     * Room naming is done; the progress bar stays up because disableBLeServer starts the next
     * command and its own 30-second timer.
     */
    private void processSetRoomSuccess() {
        LOG.i(TAG, "[SPP Le.Tx <N>] set room success");
        cancelSetRoomTimer();
        progressBar.setVisibility(View.VISIBLE);
        disableBLeServer();
    }

    /**
     * The clear-task and new-task flags drop the installation activities from the back stack, so
     * back from the congratulations screen cannot return here.
     */
    private void goToCongratulation() {
        if (isForegroundRunning()) {
            Intent intent = new Intent(this,  CongratulationsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK); // request FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent);
        }
    }

    /**
     * Splits the stored backhaul password into chunks before sending their count. If splitToArray
     * yields three parts for a 25-character password, the size command carries 3, and parts 1 to 3
     * follow one per "ok" reply.
     */
    private void processSetBhSsidSuccess() {
        LOG.i(TAG, "[SPP Le.Tx <N>] backhaul SSID setup");

        String bhPwd = UserPreference.getBhPwd(this);
        bhPwdParts = BLeControlHelper.splitToArray(bhPwd, 10);       // max length of each password part
        bhPwdPartSize = bhPwdParts.length;          // number of password parts
        LOG.i(TAG, "BH PWD (Total) length: " + bhPwd.length());
        LOG.i(TAG, "BH PWD Parts count: " + bhPwdParts.length);
        LOG.i(TAG, "BH PWD Size: " + bhPwdPartSize);
        sendSetBhPwdSizeRequest();
    }

    /**
     * Resets the part counter before the first part, so a repeated pairing attempt starts from
     * part 1 again.
     */
    private void processSetBhPwdSizeSuccess() {
        LOG.i(TAG, "[SPP Le.Tx <N>] backhaul Password Size setup");
        currentBhPwdPartNum = 1;
        // An empty password has no parts, so the Wi-Fi apply command follows at once.
        if (bhPwdPartSize > 0)
            sendSetBhPwdPartRequest();
        else
            sendApplyBhWiFiSettingRequest();
    }

    /**
     * Example with bhPwdPartSize 3: the replies for parts 1 and 2 raise the counter to 2 and then
     * 3 and send those parts; the reply for part 3 finds 3 < 3 false and sends the apply command.
     */
    private void processSetBhPwdPartSuccess() {
        LOG.i(TAG, "[SPP Le.Tx <N>] backhaul Password Part setup");
        if (currentBhPwdPartNum < bhPwdPartSize) {
            currentBhPwdPartNum++;
            sendSetBhPwdPartRequest();
        } else {
            sendApplyBhWiFiSettingRequest();
        }
    }

    private void processApplyBhWifiSettingSuccess() {
        LOG.i(TAG, "[SPP Le.Tx <N>] backhaul Wi-Fi Applied");
        sendSetSetupCompleteRequest();
    }

    /**
     * Stops pairingTimer so its onFinish cannot switch to the failure page after a success.
     */
    private void processSetSetupCompleteSucess() {
        LOG.i(TAG, "[SPP Le.Tx <N>] set setup complete success");
        cancelPairingTimer();
        currentPairingState = SetUpAnotherMeshNodeFragment.SETUP_STATE_PAIRING_FINISHED;
        goToCompleteSettingPage(PageSwitchAnimation.CROSSFADING);
    }

    /**
     * The receiver is registered before the service is bound, so the connected and
     * services-discovered broadcasts that follow the connect in onServiceConnected reach it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_up_another_mesh_node);

        //keep screen on while in installation
        ScreenHelper.keepScreenOn(this);

        Intent intent = getIntent();
        bleDeviceMacAddressString = intent.getStringExtra(BLUETOOTH_DEVICE_MAC);

        vHeaderMask = findViewById(R.id.v_header_mask);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processNaviIconOnClick();
            }
        });

        txtToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        btnBottom = (Button) findViewById(R.id.btn_bottom);
        btnBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processNextButtonOnClick();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        setBleCmdDelay();

        setTextFont();

        registerReceiver(mGattUpdateReceiver, BLeControlService.makeGattUpdateIntentFilter());
        Intent gattServiceIntent = new Intent(this, BLeControlService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // Unlike the other page switches, this one does not check isForegroundRunning.
        goToTestConnectionPage(BasicInstallationActivity.PageSwitchAnimation.CROSSFADING);
    }

    /**
     * Cancels every timer so none fires a page switch or dialog after destruction, then
     * disconnects and undoes the receiver registration and service binding made in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        cancelSignalCheckTimer();
        cancelIinitTimer();
        cancelPairingTimer();
        cancelSetRoomTimer();
        if (disableBLeServerTimer != null)
            disableBLeServerTimer.cancel();

        hideSetCommandFailDialog();

        if (mBLeControlService != null)
            mBLeControlService.disconnect();

        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        mBLeControlService = null;
    }

    /**
     * Each cancel helper also nulls its field, so calling it twice, or before its timer exists,
     * does nothing.
     */
    private void cancelSignalCheckTimer() {
        if(signalCheckTimer != null) {
            signalCheckTimer.cancel();
            signalCheckTimer = null;
        }
    }

    private void cancelIinitTimer() {
        if(initTimer != null) {
            initTimer.cancel();
            initTimer = null;
        }
    }

    private void cancelPairingTimer() {
        if(pairingTimer != null) {
            pairingTimer.cancel();
            pairingTimer = null;
        }
    }

    private void cancelSetRoomTimer() {
        if(setRoomTimer != null) {
            setRoomTimer.cancel();
            setRoomTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Bottom button actions by page: poor signal and out of range restart from
     * PrepareAddNewNodeActivity, the failure page resets pairing and returns to the setup page,
     * the complete page moves to room selection, and on the room page the button is Skip, which
     * disables the node's BLE server without setting a room.
     */
    private void processNextButtonOnClick() {
        switch (currentPage) {
            case POOR_SIGNAL_PAGE:
            case OUT_OF_RAGE_PAGE:
                finish();
                startActivity(new Intent(this, PrepareAddNewNodeActivity.class));
                break;
            case SET_UP_ANOTHER_MESH_NODE_PAGE:
                break;
            case SET_UP_ANOTHER_MESH_NODE_FAIL_PAGE:
                // Resetting to PAIRING_START makes the next onSetUpAnotherNodeStart begin a new
                // pairing attempt.
                currentPairingState = SetUpAnotherMeshNodeFragment.SETUP_STATE_PAIRING_START;
                goToSetUpAnotherMeshNodePage(PageSwitchAnimation.BACKWARD);
                break;
            case COMPLETE_SETTING_PAGE:
                goToRoomSelectionPage(PageSwitchAnimation.CROSSFADING);
                break;
            case ROOM_SELECTION_PAGE:
                disableBLeServer();
                break;
            case WAITING_NEW_NODE_ONLINE:
                break;
        }
    }

    /**
     * Only the pages that show the cancel icon react; on the others a click does nothing.
     */
    private void processNaviIconOnClick() {
        switch (currentPage) {
            case POOR_SIGNAL_PAGE:
            case OUT_OF_RAGE_PAGE:
            case SET_UP_ANOTHER_MESH_NODE_FAIL_PAGE:
                showExitSetupDialog(this);
                break;
            case SET_UP_ANOTHER_MESH_NODE_PAGE:
            case COMPLETE_SETTING_PAGE:
            case ROOM_SELECTION_PAGE:
            case WAITING_NEW_NODE_ONLINE:
            default:
                break;
        }
    }

    /**
     * Back asks whether to exit on every page except the waiting page, where it is ignored.
     */
    @Override
    public void onBackPressed() {
        switch (currentPage) {
            case WAITING_NEW_NODE_ONLINE:
                break;
            default:
                showExitSetupDialog(this);
                break;
        }
    }

    /**
     * Supplies the dialog that showExitSetupDialog shows. OK finishes this activity, whose
     * onDestroy disconnects from the node, and the other button keeps the setup going.
     */
    @Override
    protected AlertDialog getExitSetupDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_exit_setup_title)
                .setMessage(R.string.dialog_exit_setup_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //finish
                                finish();
                            }
                        })
                .setNegativeButton(R.string.dialog_btn_on,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //cancel, back to application
                                dialog.dismiss();
                            }
                        });
        return builder.create();
    }


    private void setTextFont() {

        TextFontHelper.setSpecialFonts(getAssets(), txtToolbarTitle, "Medium");
        TextFontHelper.setSpecialFonts(getAssets(), btnBottom, "Regular");
    }

    /**
     * Reached from onCreate; the test page hides the bottom button and navigation icon while the
     * test runs.
     */
    private void goToTestConnectionPage(PageSwitchAnimation type) {
        currentPage = TEST_CONNECTION_PAGE;
        goToPage(this, R.id.fragment_container, new TestConnectionFragment(), type);

        txtToolbarTitle.setText(R.string.fragment_test_connection_title);
        toolbar.setNavigationIcon(null);
        btnBottom.setText("");
        btnBottom.setVisibility(View.INVISIBLE);
    }

    /**
     * This and the page switches below change currentPage, the toolbar and the bottom button only
     * while isForegroundRunning is true; otherwise the call changes nothing.
     */
    private void goToPoorSignalPage(PageSwitchAnimation type) {
        if (isForegroundRunning()) {
            currentPage = POOR_SIGNAL_PAGE;
            goToPage(this, R.id.fragment_container, new PoorSignalFragment(), type);

            txtToolbarTitle.setText(R.string.fragment_poor_signal_title);
            toolbar.setNavigationIcon(R.drawable.ic_fab_cancel);
            btnBottom.setText(R.string.label_try_again);
            btnBottom.setTextColor(getResources().getColor(R.color.colorWhite));
            btnBottom.setBackground(getResources().getDrawable(R.drawable.selector_btn_states));
            btnBottom.setVisibility(View.VISIBLE);
        }
    }

    private void goToOutOfRagePage(PageSwitchAnimation type) {
        if (isForegroundRunning()) {
            currentPage = OUT_OF_RAGE_PAGE;
            goToPage(this, R.id.fragment_container, new OutOfRangeFragment(), type);

            txtToolbarTitle.setText(R.string.fragment_out_of_range_title);
            toolbar.setNavigationIcon(R.drawable.ic_fab_cancel);
            btnBottom.setText(R.string.label_try_again);
            btnBottom.setTextColor(getResources().getColor(R.color.colorWhite));
            btnBottom.setBackground(getResources().getDrawable(R.drawable.selector_btn_states));
            btnBottom.setVisibility(View.VISIBLE);
        }
    }

    private void goToSetUpAnotherMeshNodeFailPage(PageSwitchAnimation type) {
        if (isForegroundRunning()) {
            progressBar.setVisibility(View.GONE);
            currentPage = SET_UP_ANOTHER_MESH_NODE_FAIL_PAGE;
            goToPage(this, R.id.fragment_container, new SetUpAnotherMeshNodeFailFragment(), type);

            txtToolbarTitle.setText(R.string.fragment_setting_up_network_fail_title);
            toolbar.setNavigationIcon(R.drawable.ic_fab_cancel);
            btnBottom.setText(R.string.label_try_again);
            btnBottom.setTextColor(getResources().getColor(R.color.colorWhite));
            btnBottom.setBackground(getResources().getDrawable(R.drawable.selector_btn_states));
            btnBottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the progress bar for the pairing run; the failure and complete pages hide it again.
     */
    private void goToSetUpAnotherMeshNodePage(PageSwitchAnimation type) {
        if (isForegroundRunning()) {
            progressBar.setVisibility(View.VISIBLE);
            currentPage = SET_UP_ANOTHER_MESH_NODE_PAGE;
            goToPage(this, R.id.fragment_container, new SetUpAnotherMeshNodeFragment(), type);

            txtToolbarTitle.setText(R.string.fragment_setting_up_network_title);
            toolbar.setNavigationIcon(null);
            btnBottom.setText("");
            btnBottom.setVisibility(View.INVISIBLE);
        }
    }

    private void goToCompleteSettingPage(PageSwitchAnimation type) {
        if (isForegroundRunning()) {
            progressBar.setVisibility(View.GONE);
            currentPage = COMPLETE_SETTING_PAGE;
            goToPage(this, R.id.fragment_container, new CompleteSettingFragment(), type);

            txtToolbarTitle.setText(R.string.fragment_complete_setting_title);
            toolbar.setNavigationIcon(null);
            btnBottom.setText(R.string.label_next);
            btnBottom.setTextColor(getResources().getColor(R.color.colorWhite));
            btnBottom.setBackground(getResources().getDrawable(R.drawable.selector_btn_states));
            btnBottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On this page the bottom button is a hollow-styled Skip button with red text instead of Next.
     */
    private void goToRoomSelectionPage(PageSwitchAnimation type) {
        if (isForegroundRunning()) {
            currentPage = ROOM_SELECTION_PAGE;
            goToPage(this, R.id.fragment_container, new RoomSelectionFragment(), type);

            txtToolbarTitle.setText(R.string.fragment_place_node_title);
            toolbar.setNavigationIcon(null);
            btnBottom.setText(R.string.label_skip_step);
            btnBottom.setTextColor(getResources().getColor(R.color.colorAskeyRed));
            btnBottom.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_btn_states_hollow));
            btnBottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the signal test: reconnects if needed, then polls once a second for up to 10 seconds
     * until services are discovered and Tx is subscribed. The first ready tick acts on
     * currentTestConnectionState: the start state sends the detect request, and a stored result
     * goes straight to its page. If the link is not ready within 10 seconds, the node is treated
     * as out of range.
     */
    @Override
    public void onTestSignalStart() {
        if (!isGattConnected)
            reconnectGatt();

        initTimer = new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {
                LOG.w(TAG, "tick!");
                if (isGattServicesDiscovered && txSubscribed) {
                    // Cancelled before acting, so neither later ticks nor onFinish run after the
                    // link is ready.
                    cancelIinitTimer();
                    switch (currentTestConnectionState) {
                        case TestConnectionFragment.TEST_CONNECTION_START:
                            sendDetectSignalRequest();
                            break;
                        case TestConnectionFragment.TEST_CONNECTION_RUNNING:
                            LOG.i(TAG, "keep test connection running...");
                            break;
                        case TestConnectionFragment.TEST_CONNECTION_STATE_GOOD:
                            currentPairingState = SetUpAnotherMeshNodeFragment.SETUP_STATE_PAIRING_START;
                            goToSetUpAnotherMeshNodePage(PageSwitchAnimation.CROSSFADING);
                            break;
                        case TestConnectionFragment.TEST_CONNECTION_STATE_POOR_SIGNAL:
                            goToPoorSignalPage(PageSwitchAnimation.FORWARD);
                            break;
                        case TestConnectionFragment.TEST_CONNECTION_STATE_OUT_OF_RANGE:
                            goToOutOfRagePage(PageSwitchAnimation.FORWARD);
                            break;
                        default:
                            break;
                    }
                }
            }

            public void onFinish() {
                LOG.w(TAG, "onFinish!");
                currentTestConnectionState = TestConnectionFragment.TEST_CONNECTION_STATE_OUT_OF_RANGE;
                goToOutOfRagePage(PageSwitchAnimation.CROSSFADING);
            }
        };
        initTimer.start();
    }

    /**
     * Runs the pairing stage by currentPairingState. PAIRING_START sets a 60-second timer and
     * sends the backhaul SSID, which starts the chain of commands driven by "ok" replies. A
     * finished or failed pairing goes straight to its page, and a running one is left alone.
     */
    @Override
    public void onSetUpAnotherNodeStart() {
        if (!isGattConnected)
            reconnectGatt();

        switch (currentPairingState) {
            case SetUpAnotherMeshNodeFragment.SETUP_STATE_PAIRING_START:
                pairingTimer = new CountDownTimer(60000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        LOG.w(TAG, "pairing timer, tick!");
                    }

                    public void onFinish() {
                        LOG.w(TAG, "pairing timer finished");
                        // Timeout marks pairing as failed, so a later onSetUpAnotherNodeStart goes
                        // straight to the failure page.
                        currentPairingState = SetUpAnotherMeshNodeFragment.SETUP_STATE_PAIRING_FAILED;
                        goToSetUpAnotherMeshNodeFailPage(PageSwitchAnimation.CROSSFADING);
                    }
                };
                pairingTimer.start();

                sendSetBhSsidRequest();
                break;
            case SetUpAnotherMeshNodeFragment.SETUP_STATE_PAIRING_RUNNING:
                LOG.i(TAG, "keep pairing running...");
                break;
            case SetUpAnotherMeshNodeFragment.SETUP_STATE_PAIRING_FINISHED:
                goToCompleteSettingPage(PageSwitchAnimation.FORWARD);
                break;
            case SetUpAnotherMeshNodeFragment.SETUP_STATE_PAIRING_FAILED:
                goToSetUpAnotherMeshNodeFailPage(PageSwitchAnimation.FORWARD);
            default:
                break;
        }
    }

    /**
     * Used by the retry timers to decide when the resend can go out.
     */
    private boolean checkIfSendCommandReady() {
        return isGattConnected && isGattServicesDiscovered && txSubscribed;
    }

    /**
     * Sends the command that disables the node's BLE server, with a 30-second limit and the same
     * reconnect-then-resend-once scheme as setNodeRoom. The navigation icon is hidden while
     * waiting; on timeout it is set to ic_toolbar_navi, the retry dialog appears, and the room
     * page buttons are enabled again.
     */
    private void disableBLeServer() {
        isGattReconnecting = false;
        if (!isGattConnected)
            reconnectGatt();

        disableBLeServerTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                LOG.w(TAG, "set disable ble timer, tick!!");
                if (isGattReconnecting) {
                    LOG.w(TAG, "wait if gatt ready for command ...");
                    if (checkIfSendCommandReady()) {
                        LOG.w(TAG, "gatt ready for command, send command!!");
                        sendDisableBLeServerRequest();
                        isGattReconnecting = false;
                    }
                }
            }

            public void onFinish() {
                LOG.w(TAG, "set disable ble timer, finish!!");
                showSetCommandFailDialog();
                toolbar.setNavigationIcon(R.drawable.ic_toolbar_navi);
                progressBar.setVisibility(View.GONE);
                setAllButtonInRoomSelectionPageEnabled(true);
            }

        };
        disableBLeServerTimer.start();

        sendDisableBLeServerRequest();
        toolbar.setNavigationIcon(null);
        progressBar.setVisibility(View.VISIBLE);
        setAllButtonInRoomSelectionPageEnabled(false);
    }

    private void sendDisableBLeServerRequest() {
        LOG.d(TAG, "sendDisableBLeServerRequest()");
        sendCommandWithDelay(BLeControlHelper.createDisableBLeServerCmd(), bleCmdDelay);
    }

    /**
     * Stores the picked room without sending it; only onRoomSelectedApplied sends.
     */
    @Override
    public void onRoomSelectedResult(String roomName) {
        anotherMeshNodeRoom = roomName;
    }

    @Override
    public void onRoomSelectedApplied(String roomName) {
        anotherMeshNodeRoom = roomName;
        setNodeRoom();
    }

    /**
     * While the room picker is open, the bottom button is removed and the header mask is shown.
     */
    @Override
    public void onRoomSelectPickerShown(boolean isShown) {
        if (isShown) {
            btnBottom.setVisibility(View.GONE);
            vHeaderMask.setVisibility(View.VISIBLE);
        } else {
            btnBottom.setVisibility(View.VISIBLE);
            vHeaderMask.setVisibility(View.GONE);
        }
    }

    /**
     * Writes a fixed two-byte credit value; the service's credit-finished broadcast then triggers
     * writeCommandToRx.
     */
    private void submitTxCredit() {
        LOG.d(TAG, "submitTxCredit()");

        if (mBLeControlService != null) {
            mBLeControlService.writeTxCredit(new byte[]{100, 0});
        }
    }

    /**
     * Created during construction on the main thread, so queued commands run on the main thread
     * alongside the receiver and timers.
     */
    private Handler handler = new Handler();

    /**
     * While the service is unbound nothing is sent, so the command is lost and only the stage
     * timer moves the flow on.
     */
    private void sendCommand(String cmd) {
        if (mBLeControlService != null) {
            submitTxCredit();
            currentCommand = cmd;
        }
    }

    /**
     * Posts to handler, so the command is issued bleCmdDelay, 500 ms, later; each call posts its
     * own runnable.
     */
    private void sendCommandWithDelay(final String cmd, int milliSecond) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCommand(cmd);
            }
        }, milliSecond);
    }

    /**
     * Hands off to CongratulationsActivity, which happens only while the activity is in the
     * foreground.
     */
    @Override
    public void onWaitingNewNode() {
        goToCongratulation();
    }
}
