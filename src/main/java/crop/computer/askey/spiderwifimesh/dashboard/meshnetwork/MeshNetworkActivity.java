/*
 * Shows the mesh network screen, built from the "com.file.user" shared preferences: network name,
 * password and encryption, plus a stored node list drawn as a MeshNetworkView. Each node is marked
 * connected when one of its clients has the phone's current Wi-Fi IP. updateUI rebuilds everything
 * on each onResume and, while the screen is resumed, on every preference change. The refresh
 * button checks internet and MQTT, then asks HomeActivity.controlService to refresh. Local
 * broadcasts "refresh" and "getInfo_Finish" show and hide a progress bar, and a 60-second timer
 * shows a connection dialog if the finish message never arrives.
 */
package crop.computer.askey.spiderwifimesh.dashboard.meshnetwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.MyProgressBar;
import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.DialogHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.MeshNetworkView;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.WiFiHelper;
import crop.computer.askey.spiderwifimesh.dashboard.home.HomeActivity;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;
import crop.computer.askey.spiderwifimesh.dashboard.model.Mesh;
import crop.computer.askey.spiderwifimesh.dashboard.model.MeshItem;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.ArrayList;
import java.util.List;

/**
 * A single onClick here serves the refresh, speed test, password and credentials-layout clicks.
 */
public class MeshNetworkActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = MeshNetworkActivity.class.getSimpleName();
    private TextView txtMessage;
    private TextView txtPWD;
    private TextView txtSSID;
    /**
     * Rebuilt by getNodeInfo on each updateUI; positions match the items passed to
     * MeshNetworkView, so a clicked index maps straight back to a Mesh.
     */
    private ArrayList<Mesh> meshesList = null;
    private MeshItem[] meshItems = null;
    private MeshNetworkView meshNetworkView = null;
    private LinearLayout wifiCredentialsLayout;
    private SharedPreferences userPref;
    private String encryptName = "";
    /**
     * Intent extra key under which a node's 2G MAC is passed to MeshNodeActivity.
     */
    public static final String MESH_MAC = "device_index";
    private MyProgressBar pbRefresh = null;
    //for online and offline screen
    public static boolean isOnline = true;
    private ServiceReceiver receiver;
    private IntentFilter filter;

    private AlertDialog connectionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every field updateUI touches (userPref, the text views, pbRefresh) is set up here,
        // before onResume first calls updateUI.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mesh_network);
        ScreenHelper.keepScreenOn(this);

        initToolbar();

        initListener();

        initView();

        initPref();

        initWifiCredentialPart();

        initServiceReceiver();

    }

    private void initServiceReceiver() {
        receiver = new ServiceReceiver();
        filter = new IntentFilter();
        // Only broadcasts carrying exactly this action reach ServiceReceiver, so the sender must
        // use the same string.
        filter.addAction("com.example.localbroadcasttest");
        // Registered for the life of the screen, so a refresh that ends while another screen is on
        // top still closes its progress bar.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();

        // The listener is only active between onResume and onPause. The updateUI call above picks
        // up any changes made while the screen was paused.
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);

        // Dialogs are closed when the screen leaves the foreground, so none stays attached to a
        // paused window.
        dismissDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        // Cancelling the timer stops its onFinish from later showing a dialog on a destroyed
        // activity.
        if (timer != null)
            timer.cancel();
        pbRefresh.dismiss();
        dismissDialog();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.activity_mesh_network_title));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void initListener() {
        findViewById(R.id.btn_speed_test).setOnClickListener(this);
        findViewById(R.id.btn_refresh).setOnClickListener(this);
    }

    private void initView() {
        txtMessage = (TextView) findViewById(R.id.txt_mesh_network_message);
        txtPWD = (TextView) findViewById(R.id.txt_mesh_network_mesh_password);
        txtPWD.setOnClickListener(this);
        txtSSID = (TextView) findViewById(R.id.txt_mesh_network_mesh_wifi);

        pbRefresh = new MyProgressBar(this);
    }

    private void updateMeshNetworkView() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.mesh_network_overview);
        if (meshesList != null) {
            meshItems = new MeshItem[meshesList.size()];
        }

        // Replaces any array allocated above; the result is null when no nodes are stored.
        meshItems = createMeshItemsByMeshNodeList();
        meshNetworkView = new MeshNetworkView(this, getApplication(), meshItems, isOnline);
        meshNetworkView.setOnMeshClickListener(new MeshNetworkView.OnMeshClickListener() {
            @Override
            public void onMeshClick(View view, int index) {
                // The index from the view equals the meshesList position, because items were built
                // from the list in order.
                String lanMac = meshesList.get(index).getMac_2G();
                Intent it = new Intent(MeshNetworkActivity.this, MeshNodeActivity.class);
                it.putExtra(MESH_MAC, lanMac);
                startActivity(it);
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
            }
        });
        // Clearing first makes each updateUI replace the old view instead of stacking another one
        // beside it.
        layout.removeAllViews();
        layout.addView(meshNetworkView);
    }

    private void initPref() {
        // Every preference key on this screen is read from this one private file.
        userPref = getApplication().getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
    }

    private void getNetworkInfo() {
        //get online status
        isOnline = PreferencesUtils.getBooleanSpfs(userPref, "online");

        //get encryption of wifi's
        encryptName = PreferencesUtils.getStringSpfs(userPref, "wifi_encryption_2G");
        // encryptName is kept in a field because updateOnlineAndEncryptionInfo reuses it in the
        // status message.
        String savedPwd = PreferencesUtils.getStringSpfs(userPref, "network_key");

        //reset the password to empty if encryption is none
        String password = encryptName.equals("None") ? "" : savedPwd;

        //get mesh password
        txtPWD.setText(password);

        //get mesh name
        txtSSID.setText(PreferencesUtils.getStringSpfs(userPref, "network_ssid"));
    }

    private void initWifiCredentialPart() {
        wifiCredentialsLayout = (LinearLayout) findViewById(R.id.wifi_credentials_layout);
        wifiCredentialsLayout.setOnClickListener(this);
    }

    private void getNodeInfo() {
        // A fresh list on each call; when no "mesh_list" entry is stored, the list stays empty
        // rather than null.
        meshesList = new ArrayList<>();
        if (PreferencesUtils.getMeshListSpfs(userPref, "mesh_list") != null)
            meshesList.addAll(PreferencesUtils.getMeshListSpfs(userPref, "mesh_list"));
    }

    private MeshItem[] createMeshItemsByMeshNodeList() {
        MeshItem[] items = null;

        // Empty or missing lists give null rather than a zero-length array.
        if (meshesList == null || meshesList.size() == 0)
            return items;

        int len = meshesList.size();

        items = new MeshItem[len];

        for (int index = 0; index < len; index++) {
            items[index] = this.createMeshItem(meshesList.get(index));
        }

        return items;
    }

    private MeshItem createMeshItem(Mesh node) {
        String name = node.getRoom();
        int deviceNumber = node.getClientNumber();
        // True when any client of this node shares the phone's Wi-Fi IP.
        boolean connectedMesh = getConnectedMesh(node);

        return new MeshItem(name, deviceNumber, connectedMesh);
    }

    private boolean getConnectedMesh(Mesh node) {
        WifiManager wifiMgr = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean isConnectedMesh = false;

        if (wifiMgr != null) {

            String currentIp = getWifiIPAddress(wifiMgr);
            LOG.e(TAG, "currentIp :" + currentIp);

            List<Client> clientList = node.getClientList();
            // A node with no clients is never marked connected.
            if (clientList.size() == 0)
                return isConnectedMesh;

            for (Client c : clientList) {
                // OR-accumulation keeps the result true once any client matches; later
                // non-matching clients cannot reset it.
                isConnectedMesh |= c.getIp().equals(currentIp);
            }

        }

        return isConnectedMesh;
    }

    private String getWifiIPAddress(WifiManager wifiMgr) {

        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();

        return Formatter.formatIpAddress(ip);
    }

    @Override
    public void onClick(View view) {
        // Built up front but used only by the password and credentials-layout cases.
        Intent it = new Intent(MeshNetworkActivity.this, EditWifiCredentialsActivity.class);
        it.putExtra(EditWifiCredentialsActivity.INTENT_FLAG_TO_EDIT_WIFI_CREDENTIALS, "edit_wifi");

        switch (view.getId()) {
            case R.id.btn_refresh:
                // Short-circuit order: the MQTT check and its dialog run only when internet is
                // present, and refresh is sent only when both pass.
                if (checkInternetAndShowDialog() && checkMqttAndShowDialog())
                    HomeActivity.controlService.refresh();
                break;
            case R.id.btn_speed_test:
                goToSpeedTestPage();
                break;
            case R.id.txt_mesh_network_mesh_password:
                startActivity(it);
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                break;
            case R.id.wifi_credentials_layout:
                startActivity(it);
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                break;
            default:
                break;
        }
    }

    private boolean checkInternetAndShowDialog() {
        if (!WiFiHelper.isInternetConnected(getApplicationContext()))
            this.showNoInternetDialog();

        return WiFiHelper.isInternetConnected(getApplicationContext());
    }

    private boolean checkMqttAndShowDialog() {
        if (!MqttControlService.isMqttConnected)
            this.showNoConnectedMqttDialog();
        return MqttControlService.isMqttConnected;
    }


    private void showPbRefresh() {
        // Skips a finishing activity and an already visible bar, so a repeated "refresh" broadcast
        // does not start a second timer.
        if (!this.isFinishing() && !pbRefresh.isShowing()) {
            setTimer();
            pbRefresh.show();
        }
    }

    private void dismissPbRefresh() {
        // The timer is cancelled only when a visible bar is actually dismissed here.
        if (!this.isFinishing() && pbRefresh != null && pbRefresh.isShowing()) {
            pbRefresh.dismiss();
            if(timer != null)
                timer.cancel();
        }
    }

    private CountDownTimer timer = null;

    private void setTimer() {
        // Runs 60000 ms with 1000 ms ticks; the first tick logs roughly 59 (59999/1000). If no
        // "getInfo_Finish" arrives first, onFinish hides the bar and shows the connection dialog.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                LOG.i(TAG, "left time" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                dismissPbRefresh();
                showConnectionDialog();
            }
        };
        timer.start();
    }

    private AlertDialog noInternetDialog = null;
    private AlertDialog noConnectedMqttDialog = null;

    private void showNoInternetDialog() {
        // Each dialog is built on first use and reused afterwards; isShowing prevents stacking
        // duplicates.
        if (noInternetDialog == null) {
            noInternetDialog = DialogHelper.getNoInternetAccessDialog(MeshNetworkActivity.this);
        }

        if (!this.isFinishing() && !noInternetDialog.isShowing()) {
            noInternetDialog.show();
        }

    }

    private void showNoConnectedMqttDialog() {
        if (noConnectedMqttDialog == null) {
            noConnectedMqttDialog = DialogHelper.getNoMqttReconnectDialog(MeshNetworkActivity.this);
        }

        if (!this.isFinishing() && !noConnectedMqttDialog.isShowing()) {
            noConnectedMqttDialog.show();
        }
    }

    private void showConnectionDialog() {
        if (connectionDialog == null) {
            connectionDialog = DialogHelper.getConnectionDialog(MeshNetworkActivity.this);
        }
        if (!this.isFinishing() && !connectionDialog.isShowing()) {
            connectionDialog.show();
        }
    }

    /**
     * Each dialog may still be null if it was never needed, so every one is checked before
     * dismissing.
     */
    private void dismissDialog() {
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

    /**
     * Reacts to any key in the file, not only the ones this screen reads, and rebuilds the whole
     * screen each time.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(TAG, "onSharedPreferenceChanged key=" + key);
            updateUI();
        }
    };


    /**
     * getNetworkInfo must run first because it sets isOnline and encryptName, which the view and
     * message steps read; getNodeInfo must precede the view build.
     */
    private void updateUI() {
        getNetworkInfo();
        getNodeInfo();
        updateMeshNetworkView();
        updateOnlineAndEncryptionInfo();
    }

    private void updateOnlineAndEncryptionInfo() {

        // With no nodes the previous message text is left as it was.
        if (meshesList == null || meshesList.size() == 0)
            return;
        String status = isOnline ? "online" : "offline";
        // The template receives "online" or "offline" and the 2G encryption name, e.g. status
        // "offline" and encryption "None".
        String message = getResources().getString(R.string.activity_mesh_network_message_template, status, encryptName);
        txtMessage.setText(message);
    }

    private class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "refresh" opens the progress bar with its timeout; "getInfo_Finish" closes it; any
            // other message is ignored.
            String message = intent.getStringExtra("message");
            LOG.d(TAG + ServiceReceiver.class.getSimpleName(), message);

            switch (message) {
                case "refresh"://show refresh pb dialog
                    showPbRefresh();
                    break;
                case "getInfo_Finish":
                    dismissPbRefresh();
                    break;
                default:
                    break;
            }

        }
    }

    private void goToSpeedTestPage() {
        // Opens the speed test screen with the same entry animation used for the other forward
        // navigations here.
        startActivity(new Intent(MeshNetworkActivity.this, SpeedTestActivity.class));
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }


}
