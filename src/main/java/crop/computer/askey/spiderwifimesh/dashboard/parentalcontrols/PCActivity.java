/*
 * Shows the stored blocked clients for parental control and lets the user pause, resume or remove
 * each one by handing an edited blocked list to ChangeDesiredData. setAllBlkClient merges the
 * "blk_client_list" and "client_list" preferences into allClient, which backs the adapter. Each
 * edit passes the internet and MQTT checks, reads the blocked list afresh from preferences,
 * changes it, sends it, and shows a progress dialog with a 60 second timer. A later change to the
 * "blk_client_list" preference ends the wait and rebuilds the list; if none comes before the timer
 * runs out, a connection error dialog appears instead.
 */
package crop.computer.askey.spiderwifimesh.dashboard.parentalcontrols;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

import crop.computer.askey.spiderwifimesh.MyProgressBar;
import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.WiFiHelper;
import crop.computer.askey.spiderwifimesh.dashboard.model.BlkClient;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttDesired.ChangeDesiredData;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PCActivity extends AppCompatActivity {
    private String TAG = PCActivity.class.getSimpleName();

    private FloatingActionsMenu mFab;
    private SharedPreferences userPref;

    private AlertDialog noConnectedMqttDialog;
    private AlertDialog noInternetDialog;
    private AlertDialog connectionDialog;

    private SwipeBlkListAdapter swipeBlkListAdapter;
    /**
     * The same list object is passed to the adapter and is cleared and refilled in place rather
     * than reassigned, and every click handler indexes into it by adapter position.
     */
    private ArrayList<Client> allClient = new ArrayList<>();

    /**
     * Any change to the blocked-list key is taken as the end of a pending request, whatever the
     * new value. The listener is registered only between onResume and onPause, so changes made
     * while paused are missed, and the next onResume rebuilds the list instead.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    Log.w(TAG, "onSharedPreferenceChanged key= " + key);
                    if (key.equals("blk_client_list")) {
                        PCActivity.this.hideProgress();
                        PCActivity.this.updateUI();
                    }
                }
            };

    /**
     * Built once in onCreate; the progress dialog is created on first use and reused, while the
     * timer is replaced on each showProgress.
     */
    private ChangeDesiredData changeDesiredData = null;
    private MyProgressBar progressBar = null;
    private CountDownTimer timer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pc);
        initToolbar();
        initFab();
        // userPref must be set here, before onResume registers the listener and initAdapter reads
        // the lists from it.
        initPref();
        initChangeDesiredData();
    }

    private void initPref() {
        userPref = getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding the adapter on every resume picks up blocked entries added in
        // SelectDeviceActivity while this screen was hidden.
        initAdapter();
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.activity_pc_title));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initFab() {
        mFab = (FloatingActionsMenu) findViewById(R.id.fab);
        // Expanding the menu collapses it at once and opens the device picker, so the menu behaves
        // as a single button.
        mFab.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                LOG.d(TAG, "onMenuExpanded");
                if (mFab.isExpanded()) {
                    mFab.collapse();
                }
                goToSelectDevicePage();
            }

            @Override
            public void onMenuCollapsed() {
                LOG.d(TAG, "onMenuCollapsed");
            }
        });
    }

    /**
     * Each blocked entry that has no equal in the client list becomes a new offline Client;
     * otherwise every equal client is marked blocked, takes the blocked data and is added.
     * Example: blocked [A, B] and clients [B, C] give [A offline, B]; C is left out because it is
     * not blocked.
     */
    private void setAllBlkClient() {
        ArrayList<BlkClient> blkClient = PreferencesUtils.getBlkClientListSpfs(userPref, "blk_client_list");
        ArrayList<Client> client = PreferencesUtils.getClientListSpfs(userPref, "client_list");
        allClient.clear();
        if (blkClient != null && blkClient.size() != 0) {
            for (BlkClient b : blkClient) {
                if (client.size() == 0 || !client.contains(b)) {
                    Client c = new Client(b);
                    c.setOnline(false);
                    c.checkLocalNameAndType(getApplication());
                    allClient.add(c);
                }
                if (client.size() != 0 && client.contains(b)) {
                    for (Client c : client) {
                        if (b.equals(c)) {
                            c.setHasBlk(true);
                            c.upDateBlkData(b);
                            allClient.add(c);
                        }
                    }
                }

            }
        }
        // An empty merged list shows the no-device text and hides it otherwise.
        setNoClientText(allClient.size() != 0 ? false : true);
    }

    private void updateUI() {
        setAllBlkClient();
        // The adapter keeps the same list, so a notify after refilling it is enough.
        swipeBlkListAdapter.notifyDataSetChanged();
    }

    private void initAdapter() {
        setAllBlkClient();
        swipeBlkListAdapter = new SwipeBlkListAdapter(getApplicationContext(), allClient);

        swipeBlkListAdapter.setOnDeviceItemClickListener(new SwipeBlkListAdapter.OnDeviceItemClickListener() {
            @Override
            public void onDeviceClick(View view, int position) {
                Intent it = new Intent(PCActivity.this, ParentalControlActivity.class);
                // The chosen row's MAC address is passed on under the key that
                // SelectDeviceActivity defines.
                it.putExtra(SelectDeviceActivity.INTENT_DEVICE_MAC, allClient.get(position).getMac());
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
            }
        });

        swipeBlkListAdapter.setOnDeviceItemParentalControlListener(new SwipeBlkListAdapter.OnDeviceItemClickParentalControlListener() {
            @Override
            public void onDeviceParentalControlClick(View v, int position) {
                Client selectedClient = allClient.get(position);
                // This callback removes the client from the blocked list.
                deleteClientFromBlkList(selectedClient);
            }
        });

        swipeBlkListAdapter.setOnDeviceItemSwitchListener(new SwipeBlkListAdapter.OnDeviceItemSwitchListener() {
            @Override
            public void onDeviceSwitchChanged(View view, int position, boolean isChecked) {
                Client selectedClient = allClient.get(position);
                // A change is sent only when the switch state equals the stored pause flag, and
                // the flag sent is its opposite, so a checked switch means not paused. Example:
                // blk_pause true and the switch turned on sends blk_pause false; if the two
                // already differ, nothing is sent.
                if (selectedClient.blk_pause == isChecked) {
                    changeDesiredSkd(selectedClient, isChecked);
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        RecyclerView rcDeviceList = (RecyclerView) findViewById(R.id.rc_device_list);
        rcDeviceList.setHasFixedSize(true);
        rcDeviceList.setLayoutManager(layoutManager);
        rcDeviceList.setAdapter(swipeBlkListAdapter);

        // The list keeps its divider across resumes, so it is added only once.
        if (rcDeviceList.getItemDecorationCount() == 0) {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rcDeviceList.getContext(),
                    layoutManager.getOrientation());
            rcDeviceList.addItemDecoration(dividerItemDecoration);
        }
    }

    private void goToSelectDevicePage() {
        Intent intent = new Intent(this, SelectDeviceActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }

    private void setNoClientText(boolean noClient) {
        if (noClient) {
            findViewById(R.id.txt_noDevice).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.txt_noDevice).setVisibility(View.GONE);
        }
    }

    private void initChangeDesiredData() {
        changeDesiredData = new ChangeDesiredData(getApplication());
    }

    private void changeDesiredSkd(Client selectedClient, boolean isChecked) {
        // The checks short-circuit: with no internet, the MQTT check and its dialog are skipped.
        if (checkInternetAndShowDialog() && checkMqttAndShowDialog()) {
            showProgress();
            // The list is read from preferences rather than from allClient, so the whole stored
            // list is sent with only the first matching entry flipped; with no match it is sent
            // unchanged.
            List<BlkClient> blkClientList = PreferencesUtils.getBlkClientListSpfs(userPref, "blk_client_list");
            if (blkClientList.size() != 0) {
                for (BlkClient b : blkClientList) {
                    if (b.equals(selectedClient)) {
                        b.blk_pause = !isChecked;
                        break;
                    }
                }
            }
            changeDesiredData.setBlkClients(blkClientList);
        }
    }

    /**
     * Every blocked entry equal to the client is removed, and the remaining list is sent in full;
     * with no match the list is sent unchanged.
     */
    private void deleteClientFromBlkList(Client selectedClient) {
        if (checkInternetAndShowDialog() && checkMqttAndShowDialog()) {
            showProgress();
            ArrayList<BlkClient> blkClientList = PreferencesUtils.getBlkClientListSpfs(userPref, "blk_client_list");
            Iterator<BlkClient> iterator = blkClientList.iterator();
            while (iterator.hasNext()) {
                BlkClient blkClient = iterator.next();
                if (blkClient.equals(selectedClient)) {
                    iterator.remove();
                }
            }
            changeDesiredData.setBlkClients(blkClientList);
        }
    }


    /**
     * Each call starts a fresh 60 second timer, whose end reports a connection failure unless
     * hideProgress cancels it first.
     */
    private void showProgress() {
        if (progressBar == null) {
            progressBar = new MyProgressBar(PCActivity.this);
        }
        progressBar.show();

        setTimer();
    }

    /**
     * Nothing happens once the activity is finishing; the timer is cancelled only together with a
     * visible progress dialog.
     */
    private void hideProgress() {
        if (!isFinishing()) {
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
    }

    private void setTimer() {
        // Runs 60000 ms, ticking every 1000 ms; a tick at 59000 ms left logs 59.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                LOG.i(TAG, "left time: " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // The progress is hidden before the error dialog appears, so the two are never on
                // screen together.
                hideProgress();
                showConnectionDialog();
            }
        }.start();
    }

    /**
     * Built once and reused; it is shown only while the activity is not finishing and not already
     * showing it.
     */
    private void showConnectionDialog() {
        if (connectionDialog == null) {
            connectionDialog = getConnectionDialog(PCActivity.this);
        }
        if (!isFinishing()) {
            if (!connectionDialog.isShowing()) {
                connectionDialog.show();
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and OK rebuilds the list from
     * preferences so the rows again match what is stored after a failed request.
     */
    private AlertDialog getConnectionDialog(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(R.string.dialog_connection_error_title)
                .setMessage(R.string.dialog_connection_error_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                updateUI();
                            }
                        });
        return builder.create();
    }

    /******************* check status dialog, internet and mqtt **********************/
    private boolean checkInternetAndShowDialog() {
        // Shows the no-internet dialog when offline and returns whether the device is connected.
        if (!WiFiHelper.isInternetConnected(getApplicationContext())) {
            showNoInternetDialog();
        }
        return WiFiHelper.isInternetConnected(getApplicationContext()) ? true : false;
    }

    /**
     * Built on first use and reused; its OK button also rebuilds the list from preferences.
     */
    private void showNoInternetDialog() {
        if (noInternetDialog == null) {
            noInternetDialog = new AlertDialog.Builder(PCActivity.this)
                    .setTitle(R.string.dialog_no_internet_access_title)
                    .setMessage(R.string.dialog_no_internet_access_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    updateUI();
                                }
                            }).create();
        }
        if (!isFinishing()) {
            if (!noInternetDialog.isShowing()) {
                noInternetDialog.show();
            }
        }
    }

    /**
     * Reads the static connection flag kept by MqttControlService, showing the MQTT error dialog
     * when it is false.
     */
    private boolean checkMqttAndShowDialog() {
        if (!MqttControlService.isMqttConnected) {
            showNoConnectedMqttDialog();
        }
        return MqttControlService.isMqttConnected ? true : false;
    }

    /**
     * Built on first use and reused; it is shown only when the activity is not finishing and not
     * already showing it.
     */
    private void showNoConnectedMqttDialog() {
        if (noConnectedMqttDialog == null) {
            noConnectedMqttDialog = new AlertDialog.Builder(PCActivity.this)
                    .setTitle(R.string.dialog_mqtt_connect_error_title)
                    .setMessage(R.string.dialog_mqtt_connect_error_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    updateUI();
                                }
                            }).create();
        }
        if (!isFinishing()) {
            if (!noConnectedMqttDialog.isShowing()) {
                noConnectedMqttDialog.show();
            }
        }
    }

}
