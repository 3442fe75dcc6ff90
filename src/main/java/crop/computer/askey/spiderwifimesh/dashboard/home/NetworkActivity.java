/*
 * Shows the user's mesh networks in a two-column grid, lets the user switch the active network or
 * delete one, and opens first-node setup when adding a network or when none are left. Each server
 * call runs on a worker thread that reports back through MsgHandler with an HTTP status in the
 * message; the handler dispatches on the message kind and on actionMode. Deletion is a chain:
 * confirm dialog, device lookup, a desired-state change, a preference flag seen by
 * userPrefListener, the delete thread, then a list reload. One progress bar and a 60-second timer
 * guard each wait, and onResume/onPause pair the list load with listener registration.
 */
package crop.computer.askey.spiderwifimesh.dashboard.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.melreza.sdk.device.response.IoTDeviceInfoResponse;
import com.melreza.sdk.device.response.UserIoTDevice;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import crop.computer.askey.spiderwifimesh.MyProgressBar;
import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.DialogHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.WiFiHelper;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MessageHandler;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttDesired.ChangeDesiredData;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable.DeleteNetworkThread;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable.ListIotDeviceThread;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.runnable.LookUpIotThread;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.PrepareFirstNodeActivity;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;

public class NetworkActivity extends AppCompatActivity{

    private String TAG = NetworkActivity.class.getSimpleName();
    private GridView gridView;
    /**
     * The worker threads are kept in fields so the handler can read their results (getDevices,
     * getDeviceInfoResponse) once their finish message arrives.
     */
    private ListIotDeviceThread listIotDeviceThread = null;
    private LookUpIotThread lookUpIotThread = null;
    private DeleteNetworkThread deleteNetworkThread = null;
    /**
     * Set from the lookup result in delete mode and handed to DeleteNetworkThread when the
     * deletion actually starts.
     */
    private IoTDeviceInfoResponse deleteDeviceResponse = null;
    /**
     * Filled from the latest successful list load; each grid adapter is built over this list.
     */
    private List<UserIoTDevice> devices = null;
    private static final int DELETE_MODE = 0;
    private static final int LOOKUP_IOTLIST = 1;
    /**
     * -1 means no pending action; set to DELETE_MODE when the user confirms a deletion and reset
     * to -1 after the list reload that follows it.
     */
    private int actionMode = -1;
    /**
     * Created in onCreate on the main thread, so every worker result is handled on the UI thread,
     * one message at a time.
     */
    private MsgHandler handler;
    private SharedPreferences userPref;
    private MyProgressBar progressBar = null;
    public static final String ADD_NETWORK = "add_network";
    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly; it is registered
     * only between onResume and onPause.
     */
    private OnSharedPreferenceChangeListener userPrefListener = new OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(TAG, "onSharedPreferenceChanged key=" + key);
            // A clear() (cleanUserSpfs) reports a null key.
            if ("removing_network".equals(key)) {
                // Acts only when the flag reads true; a write that sets it false is ignored. The
                // flag is cleared through cleanDeleteNetwork before the delete thread starts.
                if (PreferencesUtils.getBooleanSpfs(userPref, "removing_network")) {
                    changeDesiredData.cleanDeleteNetwork();
                    deleteNetwork();
                }
            }
        }
    };
    /**
     * Only one timer runs at a time; setTimer cancels the previous one before starting another.
     */
    private CountDownTimer timer = null;
    private ChangeDesiredData changeDesiredData = null;
    /**
     * Each dialog is created on first use and reused afterwards; dismissDialog closes any that are
     * showing.
     */
    private AlertDialog noConnectedMqttDialog = null;
    private AlertDialog deleteNetworkDialog = null;
    private AlertDialog connectionDialog = null;
    private AlertDialog noInternetDialog = null;
    private AlertDialog unKnowIssueDialog = null;
    private FloatingActionsMenu mFab;
    /**
     * The delete dialog is built only once, so its button reads this field to act on the device
     * most recently chosen, not the one captured when the dialog was built.
     */
    private UserIoTDevice pendingDeleteDevice = null;

    /**
     * Static with a weak reference to the activity, so messages queued by worker threads do not
     * keep the activity alive.
     */
    private static class MsgHandler extends Handler {
        private String TAG = MsgHandler.class.getSimpleName();
        MsgHandler(NetworkActivity activity) {
            mActivity = new WeakReference<NetworkActivity>(activity);
        }

        WeakReference<NetworkActivity> mActivity;
        @Override
        public void handleMessage(Message msg) {
            NetworkActivity activity = mActivity.get();
            // Every message is expected to carry an Integer status in obj; it is unboxed before
            // the switch on msg.what.
            int responseCode = (Integer) msg.obj;
            switch (msg.what) {
                // device lookup finished
                case MessageHandler.LOOKUP_IOT_DEVICE_FINISH:
                    if (responseCode == HttpURLConnection.HTTP_OK){
                        switch (activity.actionMode){
                            case DELETE_MODE:
                                activity.deleteDeviceResponse = activity.lookUpIotThread.getDeviceInfoResponse();
                                // If either check fails here, the progress bar stays up until the
                                // 60-second timer ends it with the connection dialog.
                                if (activity.checkInternetAndShowDialog() && activity.checkMqttAndShowDialog()){
                                    // The delete thread itself is started only from
                                    // userPrefListener, once the "removing_network" preference
                                    // reads true.
                                    activity.changeDesiredData.deleteNetwork(true);
                                }
                                break;
                            // In this mode the progress bar is left showing.
                            case LOOKUP_IOTLIST:
                                break;
                            default:
                                activity.hideProgress();
                                break;
                        }
                    }else{
                        activity.hideProgress();
                        activity.showConnectionDialog();
                    }
                    break;
                // network deletion finished
                case MessageHandler.REMOVE_IOT_DEVICE_FINISH:
                   if (responseCode == HttpURLConnection.HTTP_OK){
                       // On success the list is reloaded; listIotDevice calls showProgress again,
                       // restarting the timer, and since actionMode is still DELETE_MODE the
                       // reload makes setIotDeivceList switch devices.
                       activity.listIotDevice();
                   }else{
                       activity.hideProgress();
                       activity.showConnectionDialog();
                   }
                    break;
                // device list loaded
                case MessageHandler.LIST_IOT_DEVICE_FINISH:
                    // The progress bar is hidden for every list result before branching on the
                    // status.
                    activity.hideProgress();
                    switch (responseCode){
                        case HttpURLConnection.HTTP_OK:
                            activity.setIotDeivceList();
                            activity.setGridView();
                            break;
                        // A 504 gets its own dialog, which closes the activity; every other
                        // non-200 code shows the generic connection dialog.
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            activity.showUnknowIssueDialog();
                            break;
                        default:
                            activity.showConnectionDialog();
                    }
                    break;
            }
        }
    }

    private void initChangeDesiredData(){
        changeDesiredData = new ChangeDesiredData(getApplication());
    }

    /**
     * Uses the response from the latest delete-mode lookup; completion arrives as
     * REMOVE_IOT_DEVICE_FINISH.
     */
    private void deleteNetwork(){
        deleteNetworkThread = new DeleteNetworkThread(handler, getApplicationContext(),deleteDeviceResponse);
        deleteNetworkThread.start();
    }

    private void showNoConnectedMqttDialog() {
        // Same pattern as the other show methods: create once, skip showing while the activity is
        // finishing, and skip when already visible so the dialog is not shown twice.
        if (noConnectedMqttDialog == null) {
            noConnectedMqttDialog = DialogHelper.getNoMqttReconnectDialog(this);
        }
        if (!isFinishing() && !noConnectedMqttDialog.isShowing()) {
            noConnectedMqttDialog.show();
        }
    }

    private void showDeleteNetworkDialog(final UserIoTDevice selectedDevice){
        pendingDeleteDevice = selectedDevice;
        if (deleteNetworkDialog == null){
            deleteNetworkDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_delete_network_title)
                    .setMessage(R.string.dialog_delete_network_message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_delete_network_positive_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // The positive button only closes the dialog; no deletion happens.
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_delete_network_negative_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The negative button starts the deletion. Setting actionMode after
                            // the lookup thread starts is still in time: its result goes through
                            // the main-thread handler, which cannot run until this onClick
                            // returns.
                            showProgress();
                            lookUpDevice(pendingDeleteDevice);
                            actionMode = DELETE_MODE;
                        }
                    })
                    .create();
        }
        if (!isFinishing() && !deleteNetworkDialog.isShowing()){
            deleteNetworkDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_network);
        ScreenHelper.keepScreenOn(this);
        initToolbar();
        initFab();
        initChangeDesiredData();
        // handler and userPref must exist before onResume, which uses both.
        handler = new MsgHandler(this);
        userPref = getSharedPreferences("com.file.user",Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so coming back from another screen refreshes it.
        listIotDevice();
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dialogs are closed and the timer cancelled so its onFinish does not show a dialog while
        // paused; the listener is unregistered to mirror onResume.
        dismissDialog();
        if (timer != null){
            timer.cancel();
        }
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.activity_your_network_title));
        toolbar.setNavigationIcon(R.drawable.ic_cancel);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void listIotDevice(){
        showProgress();
        // A new thread is created for each load; the field is overwritten so the handler reads the
        // newest thread's devices.
        listIotDeviceThread = new ListIotDeviceThread(handler,getApplicationContext());
        listIotDeviceThread.start();
    }

    private void setNewIotDevice(final UserIoTDevice device){
        // User preferences are cleared first, then the four identifying values of the chosen
        // device are written.
        PreferencesUtils.cleanUserSpfs(getApplication());
        PreferencesUtils.saveStringSpfs(userPref, "module",device.getDevicemodel());
        PreferencesUtils.saveStringSpfs(userPref, "uuid",device.getUniqueid());
        PreferencesUtils.saveStringSpfs(userPref, "device_id",device.getDeviceid());
        PreferencesUtils.saveStringSpfs(userPref, "device_display_name",device.getDisplayname());
    }

    private void lookUpDevice(final UserIoTDevice userIoTDevice){
        // The device is looked up by its model and unique id.
        lookUpIotThread = new LookUpIotThread(handler,getApplicationContext(),userIoTDevice.getDevicemodel(),userIoTDevice.getUniqueid());
        lookUpIotThread.start();
    }

    private void setIotDeivceList(){
        devices = listIotDeviceThread.getDevices();
        // With no networks left, the user preferences are cleared and setup opens with ADD_NETWORK
        // false.
        if (devices.size() == 0){
            PreferencesUtils.cleanUserSpfs(getApplication());
            goToAddNetworkPage(false);
        }
        else{
            // actionMode is reset after the list that follows a delete, so later loads do not
            // call changeIotDevice again.
            if (actionMode == DELETE_MODE){
                HomeActivity.controlService.changeIotDevice();
                actionMode = -1;
            }
            setGridView();
        }
    }

    private void setGridView(){
        // A fresh adapter is built over devices each time the grid is set.
        GridViewAdapter adapter = new GridViewAdapter(getApplication(),NetworkActivity.this,devices);
        adapter.setOnDeleteNetworkListener(new GridViewAdapter.OnDeleteNetworkClickedListener() {
            @Override
            public void OnDeleteNetworkClicked(final UserIoTDevice selectedDevice) {
                // Both checks must pass before the confirm dialog opens; a failed check shows its
                // own dialog instead.
                if (checkInternetAndShowDialog() && checkMqttAndShowDialog()){
                    showDeleteNetworkDialog(selectedDevice);
                }
            }
        });
        adapter.setOnNetworkSelectedListener(new GridViewAdapter.OnNetworkSelectedListener() {
            @Override
            public void OnNetworkSelected(UserIoTDevice device) {
                if (checkInternetAndShowDialog() && checkMqttAndShowDialog()){
                    setNewIotDevice(device);
                    device.getDisplayname();
                    // After the selection is saved, HomeActivity's control service is told to
                    // switch devices, and the screen closes through onBackPressed so the exit
                    // animation plays.
                    HomeActivity.controlService.changeIotDevice();
                    onBackPressed();
                }
            }
        });
        gridView = (GridView) findViewById(R.id.main_page_gridview);
        gridView.setNumColumns(2);
        gridView.setAdapter(adapter);
    }

    /**
     * Shows the no-internet dialog when offline and returns the connection state; callers chain
     * with &&, so when offline the MQTT check and its dialog are skipped.
     */
    private boolean checkInternetAndShowDialog(){
        if (!WiFiHelper.isInternetConnected(getApplicationContext())){
            showNoInternetDialog();
        }
        return WiFiHelper.isInternetConnected(getApplicationContext());
    }

    private boolean checkMqttAndShowDialog(){
        // Reads the static connection flag kept by MqttControlService.
        if(!MqttControlService.isMqttConnected)
            showNoConnectedMqttDialog();
        return MqttControlService.isMqttConnected;
    }

    private void initFab(){
        mFab = (FloatingActionsMenu)findViewById(R.id.fab);
        mFab.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener(){
            @Override
            public void onMenuExpanded() {
                // Expanding the menu opens setup at once with ADD_NETWORK true; collapsing only
                // logs.
                goToAddNetworkPage(true);
            }

            @Override
            public void onMenuCollapsed() {
                LOG.d(TAG,"onMenuCollapsed");
            }
        });
    }

    private void goToAddNetworkPage(boolean isAddNetwork){
        Intent intent = new Intent(this, PrepareFirstNodeActivity.class);
        intent.putExtra(ADD_NETWORK,isAddNetwork);
        // NEW_TASK together with CLEAR_TASK clears the current task, so this activity and those
        // beneath it are removed and setup becomes the task root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the custom transition replaces the default exit animation.
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    private void showProgress() {
        if (progressBar == null) {
            progressBar = new MyProgressBar(this);
        }
        // Each call restarts the 60-second timer, even when the bar is already visible.
        setTimer();
        if (!isFinishing()) {
            progressBar.show();
        }
    }

    private void hideProgress() {
        // The timer is cancelled only when the bar is showing; if the bar was already gone, a
        // running timer still fires.
        if (!isFinishing() && progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
            if (timer != null)
                timer.cancel();
        }
    }

    private void setTimer() {
        if (timer != null)
            timer.cancel();
        // 60000 ms total with a 1000 ms tick, so about one log line per remaining second. When it
        // finishes, a wait of 60 s with no result is treated as a connection failure; a worker
        // result that arrives later is still handled.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millis) {
                LOG.i(TAG, "left time" + millis / 1000);
            }
            @Override
            public void onFinish() {
                hideProgress();
                showConnectionDialog();
            }
        };
        timer.start();
    }

    private void showConnectionDialog() {
        if (connectionDialog == null) {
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
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK also clears the pending deletion through cleanDeleteNetwork, even
                        // when the dialog came from a list or lookup error.
                        changeDesiredData.cleanDeleteNetwork();
                        dialog.dismiss();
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

    private void showUnknowIssueDialog() {
        if (unKnowIssueDialog == null) {
            unKnowIssueDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_login_account_unknown_title)
                    .setMessage(R.string.dialog_login_account_504_message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_login_account_unknown_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Closing the dialog here also closes the screen.
                            finish();
                        }
                    })
                    .create();
        }
        if (!isFinishing() && !unKnowIssueDialog.isShowing()) {
            unKnowIssueDialog.show();
        }
    }

    /**
     * Only dismisses the dialogs; the instances are kept for reuse on the next show.
     */
    private void dismissDialog() {
        if (noConnectedMqttDialog != null && noConnectedMqttDialog.isShowing()) {
            noConnectedMqttDialog.dismiss();
        }
        if (deleteNetworkDialog != null && deleteNetworkDialog.isShowing()) {
            deleteNetworkDialog.dismiss();
        }
        if (noInternetDialog != null && noInternetDialog.isShowing()) {
            noInternetDialog.dismiss();
        }
        if (connectionDialog != null && connectionDialog.isShowing()) {
            connectionDialog.dismiss();
        }
        if (unKnowIssueDialog != null && unKnowIssueDialog.isShowing()) {
            unKnowIssueDialog.dismiss();
        }
    }
}
