/*
 * onCreate builds the toolbar, picks the node with updateMesh and adds the clients and settings
 * tabs. initToolbar must run first because updateMesh writes the toolbar title. While the screen
 * is in the foreground, a preference listener keeps mesh current; when mesh_list changes, the
 * listener ends the wait and leaves the screen once a removed node disappears. Each menu action
 * goes through a dialog. sendMeshNode then checks internet and MQTT, updates mesh, publishes
 * through ChangeDesiredData and shows a progress bar with a 60-second timeout.
 */
package crop.computer.askey.spiderwifimesh.dashboard.meshnetwork;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import crop.computer.askey.spiderwifimesh.MyProgressBar;
import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.DialogHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ValidRule;
import crop.computer.askey.spiderwifimesh.dashboard.helper.WiFiHelper;
import crop.computer.askey.spiderwifimesh.dashboard.model.DesiredMeshNode;
import crop.computer.askey.spiderwifimesh.dashboard.model.Mesh;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttDesired.ChangeDesiredData;
import crop.computer.askey.spiderwifimesh.helper.FragmentTabHostHelper;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One mesh node: its clients and its settings in two tabs. The node is the one of "mesh_list"
 * whose 2.4 GHz MAC is the "device_index" extra; the fragments read it from the public mesh field.
 * The toolbar menu changes the node's room, reboots it or removes it through a desired mesh_node.
 */
public class MeshNodeActivity extends AppCompatActivity {
    /**
     * Null until updateMesh finds the node; the menu actions dereference it, so they assume that a
     * match was found.
     */
    public volatile Mesh mesh;
    private SharedPreferences userPref;
    private TextView toolbarTitle;
    /** A remove asked from the menu; kept here, as every write of mesh_list replaces mesh. */
    private volatile boolean removeNode = false;

    /**
     * Every key change re-reads the node, but only a mesh_list change counts as the router's
     * answer to a request.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            boolean found = updateMesh();
            if (PreferencesUtils.MESH_LIST.equals(key)) {
                // the router's answer: a removed node is no longer listed
                hideProgress();
                // This needs a node seen earlier: either this screen asked for its removal, or the
                // last stored copy was already flagged as removing.
                if (!found && mesh != null && (removeNode || mesh.isRemoving())) {
                    onBackPressed();
                }
            }
        }
    };

    private ChangeDesiredData changeDesiredData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mesh_node);
        userPref = getApplication().getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
        changeDesiredData = new ChangeDesiredData(getApplication());

        // initToolbar has to come first, because updateMesh sets the title on toolbarTitle, which
        // would otherwise still be null.
        initToolbar();
        updateMesh();

        FragmentTabHostHelper tabHostHelper = new FragmentTabHostHelper(this, (FragmentTabHost) findViewById(android.R.id.tabhost), R.id.realtabcontent);
        tabHostHelper.addTab(getString(R.string.activity_mesh_node_tab_clients), NodeClientsFragment.class);
        tabHostHelper.addTab(getString(R.string.activity_mesh_node_tab_settings), NodeSettingFragment.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the node in case mesh_list changed while the screen was paused and the listener
        // was not registered.
        updateMesh();
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The closing animations are applied here, so leaving after a removal looks the same as a
        // back press by the user.
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.menu_mesh_node);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_node_room:
                        showRoomDialog();
                        break;
                    case R.id.menu_node_reboot:
                        showConfirmDialog(R.string.dialog_node_reboot_title, R.string.dialog_node_reboot_message, true, false);
                        break;
                    case R.id.menu_node_remove:
                        showConfirmDialog(R.string.dialog_node_remove_title, R.string.dialog_node_remove_message, false, true);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Returns whether the node is still listed; when it is not, mesh keeps the last one seen.
     */
    private boolean updateMesh() {
        // A missing list returns true, so an empty store is never taken to mean the node was
        // removed.
        ArrayList<Mesh> meshesList = PreferencesUtils.getMeshListSpfs(userPref, "mesh_list");
        if (meshesList == null)
            return true;
        // Nodes are matched on the 2.4 GHz MAC from the extra. The loop does not stop at a match,
        // so if several entries share that MAC, the last one wins.
        String mac = getIntent().getStringExtra(MeshNetworkActivity.MESH_MAC);
        boolean found = false;
        for (Mesh m : meshesList) {
            if (m.getMac_2G().equals(mac)) {
                mesh = m;
                toolbarTitle.setText(m.getRoom());
                found = true;
            }
        }
        return found;
    }

    private void showRoomDialog() {
        // The field opens with the current room. The entry must pass ValidRule.isValidNodeName;
        // otherwise a toast is shown and nothing is sent.
        final EditText edtRoom = new EditText(this);
        edtRoom.setSingleLine(true);
        edtRoom.setText(mesh.getRoom());
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_node_room_title)
                .setView(edtRoom)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String room = edtRoom.getText().toString();
                        if (ValidRule.isValidNodeName(room)) {
                            // A rename sends no reboot request and no remove request.
                            sendMeshNode(room, false, false);
                        } else {
                            Toast.makeText(MeshNodeActivity.this, R.string.toast_invalid_nodeName, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_node_btn_cancel, null)
                .show();
    }

    /**
     * The reboot and remove flags are fixed per menu item: reboot sends (true, false) and remove
     * sends (false, true), both with the unchanged room.
     */
    private void showConfirmDialog(int title, int message, final boolean reboot, final boolean remove) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendMeshNode(mesh.getRoom(), reboot, remove);
                    }
                })
                .setNegativeButton(R.string.dialog_node_btn_cancel, null)
                .show();
    }

    /**
     * Publishes one mesh_node entry for this node: its name as it is, the room given, and the
     * reboot or remove request; the progress bar waits for the router's answer.
     */
    private void sendMeshNode(String room, boolean reboot, boolean remove) {
        // The MQTT check runs only if the internet check passed, so at most one dialog appears.
        if (checkInternetAndShowDialog() && checkMqttAndShowDialog()) {
            // The local copy changes at once; the next mesh_list write replaces it with the
            // router's view.
            mesh.setRoom(room);
            mesh.setRebootNode(reboot);
            mesh.setReMoveNode(remove);
            // removeNode records the request so that the listener can leave the screen when the
            // node disappears.
            removeNode = remove;
            changeDesiredData.setMeshNode(Collections.singletonList(
                    new DesiredMeshNode(mesh.getUnique(), mesh.getNodeName(), room, reboot, remove)));
            showProgress();
        }
    }

    private boolean checkInternetAndShowDialog() {
        if (!WiFiHelper.isInternetConnected(getApplicationContext())) {
            // A new dialog is built and shown on every failed check.
            DialogHelper.getNoInternetAccessDialog(this).show();
            return false;
        }
        return true;
    }

    private boolean checkMqttAndShowDialog() {
        // The static flag is read from the service class; the dialog only informs the user, and
        // the false result stops the send.
        if (!MqttControlService.isMqttConnected) {
            DialogHelper.getNoMqttReconnectDialog(this).show();
        }
        return MqttControlService.isMqttConnected;
    }

    private MyProgressBar progressBar = null;
    private CountDownTimer timer = null;

    /**
     * With no answer in 60 seconds the progress bar closes and the connection error dialog shows.
     */
    private void showProgress() {
        if (progressBar == null) {
            progressBar = new MyProgressBar(this);
        }
        progressBar.show();
        // A one-minute countdown with one-second ticks. onTick does nothing; only onFinish
        // matters.
        timer = new CountDownTimer(1000 * 60, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // hideProgress also tries to cancel this timer, which has already finished at this
                // point.
                hideProgress();
                // A finishing activity cannot show a dialog, so a timeout at that point passes
                // silently.
                if (!isFinishing()) {
                    DialogHelper.getConnectionDialog(MeshNodeActivity.this).show();
                }
            }
        };
        timer.start();
    }

    private void hideProgress() {
        // The timer is cancelled only while the bar is showing, so an answer that arrives after
        // the timeout has nothing left to cancel.
        if (!isFinishing() && progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
            if (timer != null) {
                timer.cancel();
            }
        }
    }
}
