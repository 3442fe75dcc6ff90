/*
 * onCreate either sends the first launch to onboarding and finishes, or builds the toolbar and the
 * card grid and binds MqttControlService. In the foreground, onResume redraws the cards and
 * registers a preference listener and a local broadcast receiver, and onPause removes both. Card
 * counts therefore follow every preference change, and failure dialogs appear only while the
 * screen is visible. onDestroy unbinds the service only when the bind succeeded. The cards are
 * held as fields and changed in place, so the adapter, the click handler and updateCards all work
 * on the same objects.
 */
package crop.computer.askey.spiderwifimesh.dashboard.home;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.cardviewhelper.Card;
import crop.computer.askey.spiderwifimesh.dashboard.cardviewhelper.CardGridAdapter;
import crop.computer.askey.spiderwifimesh.dashboard.cardviewhelper.ConnectedDevicesCard;
import crop.computer.askey.spiderwifimesh.dashboard.cardviewhelper.GuestWifiCard;
import crop.computer.askey.spiderwifimesh.dashboard.cardviewhelper.MeshNetworkCard;
import crop.computer.askey.spiderwifimesh.dashboard.cardviewhelper.ParentalControlCard;
import crop.computer.askey.spiderwifimesh.dashboard.connecteddevices.ConnectedDevicesActivity;
import crop.computer.askey.spiderwifimesh.dashboard.guestwifi.GuestWifiActivity;
import crop.computer.askey.spiderwifimesh.dashboard.helper.DialogHelper;
import crop.computer.askey.spiderwifimesh.dashboard.home.about.AboutActivity;
import crop.computer.askey.spiderwifimesh.dashboard.home.account.AccountSettingsActivity;
import crop.computer.askey.spiderwifimesh.dashboard.meshnetwork.MeshNetworkActivity;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;
import crop.computer.askey.spiderwifimesh.dashboard.parentalcontrols.PCActivity;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.activity.PrepareAddNewNodeActivity;
import crop.computer.askey.spiderwifimesh.installation.onboarding.OnBoardingActivity;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.ArrayList;
import java.util.List;

/**
 * The dashboard: four cards filled from the "com.file.user" preferences that MqttControlService
 * writes, and the entries to the other screens. It keeps the service bound while it lives, so
 * the screens it opens can use controlService.
 */
public class HomeActivity extends AppCompatActivity {
    private final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Static and filled by onServiceConnected, then set back to null by onServiceDisconnected, so
     * readers must expect null before the first connection and after a loss.
     */
    public static MqttControlService controlService;

    private SharedPreferences userPref;
    /**
     * Holds the result of bindService; onDestroy unbinds only when it is true, since unbinding a
     * connection that was never bound throws.
     */
    private boolean isBound = false;

    private MeshNetworkCard meshNetworkCard;
    private ConnectedDevicesCard connectedDevicesCard;
    private GuestWifiCard guestWifiCard;
    private ParentalControlCard parentalControlCard;
    private CardGridAdapter cardGridAdapter;

    /**
     * Created in onCreate only after the first-launch check, so null means the activity is
     * finishing without having registered anything.
     */
    private ServiceReceiver receiver;
    private AlertDialog connectionDialog;
    /**
     * Built on the first matching broadcast and then reused, so repeated failures show the same
     * dialog instead of stacking new ones.
     */
    private AlertDialog noConnectedMqttDialog;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            controlService = ((MqttControlService.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            controlService = null;
        }
    };

    /**
     * A change to any key in the user preferences redraws all four cards, not only a change to the
     * counted keys.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateCards();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userPref = getApplication().getSharedPreferences(PreferencesUtils.USER_PREFS_FILE, Context.MODE_PRIVATE);

        // The first opening shows the onboarding pages once; they come back here when done.
        if (userPref.getBoolean(PreferencesUtils.FIRST_LAUNCH, true)) {
            // FIRST_LAUNCH defaults to true, so a missing key counts as a first launch; it is
            // saved as false before leaving, so the next start goes straight to the dashboard.
            PreferencesUtils.saveBooleanSpfs(userPref, PreferencesUtils.FIRST_LAUNCH, false);
            startActivity(new Intent(this, OnBoardingActivity.class));
            finish();
            // Returning skips the layout, cards, receiver and bind; onResume and onPause then stop
            // early through isFinishing and the null receiver.
            return;
        }

        setContentView(R.layout.activity_home);
        initToolbar();
        initCards();

        receiver = new ServiceReceiver();
        // BIND_AUTO_CREATE starts the service if it is not running. The connection sets
        // controlService asynchronously, so it is still unset right after this call.
        isBound = bindService(new Intent(this, MqttControlService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the first-launch finish the cards were never created, so updateCards must not run.
        if (isFinishing())
            return;
        // Refreshing before the listener is registered picks up values written while the screen
        // was paused and no listener was attached.
        updateCards();
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
        // Only intents with this action that are sent through the in-process LocalBroadcastManager
        // reach ServiceReceiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, new IntentFilter("com.example.localbroadcasttest"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // receiver is null only when onCreate took the first-launch path, and in that case neither
        // the listener nor the receiver was registered.
        if (receiver == null)
            return;
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.activity_home_title);
        toolbar.inflateMenu(R.menu.menu_home);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each menu item opens its screen with the shared transition; an unknown id is
                // ignored but is still reported as handled.
                switch (item.getItemId()) {
                    case R.id.menu_networks:
                        goTo(new Intent(HomeActivity.this, NetworkActivity.class));
                        break;
                    case R.id.menu_add_node:
                        goTo(new Intent(HomeActivity.this, PrepareAddNewNodeActivity.class));
                        break;
                    case R.id.menu_about:
                        goTo(new Intent(HomeActivity.this, AboutActivity.class));
                        break;
                    case R.id.menu_account:
                        goTo(new Intent(HomeActivity.this, AccountSettingsActivity.class));
                        break;
                }
                return true;
            }
        });
    }

    /**
     * The cards start at zero, with guest Wi-Fi off, until onResume calls updateCards with the
     * stored values.
     */
    private void initCards() {
        meshNetworkCard = new MeshNetworkCard(0);
        connectedDevicesCard = new ConnectedDevicesCard(0);
        guestWifiCard = new GuestWifiCard(0, false);
        parentalControlCard = new ParentalControlCard(0);

        List<Card> cards = new ArrayList<>();
        cards.add(meshNetworkCard);
        cards.add(connectedDevicesCard);
        cards.add(guestWifiCard);
        cards.add(parentalControlCard);

        RecyclerView rcCards = (RecyclerView) findViewById(R.id.rc_cards);
        // Two columns lay the four cards out as a two-by-two grid in the order they were added.
        rcCards.setLayoutManager(new GridLayoutManager(this, 2));
        cardGridAdapter = new CardGridAdapter(cards);
        cardGridAdapter.setOnCardItemClickListener(new CardGridAdapter.OnCardItemClickListener() {
            @Override
            public void onCardClick(View view, Card data) {
                // Comparing by identity works because the adapter hands back the same card objects
                // that these fields hold.
                if (data == meshNetworkCard) {
                    goTo(new Intent(HomeActivity.this, MeshNetworkActivity.class));
                } else if (data == connectedDevicesCard) {
                    goTo(new Intent(HomeActivity.this, ConnectedDevicesActivity.class));
                } else if (data == guestWifiCard) {
                    goTo(new Intent(HomeActivity.this, GuestWifiActivity.class));
                } else if (data == parentalControlCard) {
                    goTo(new Intent(HomeActivity.this, PCActivity.class));
                }
            }
        });
        rcCards.setAdapter(cardGridAdapter);
    }

    private void goTo(Intent intent) {
        startActivity(intent);
        // Called right after startActivity so that the custom enter and exit animations replace
        // the default transition.
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }

    /**
     * Three of the counts come straight from stored integers; the guest count is worked out by
     * scanning the stored client list.
     */
    private void updateCards() {
        meshNetworkCard.setDeviceNumber(PreferencesUtils.getIntSpfs(userPref, PreferencesUtils.MESH_NODE_NO));
        connectedDevicesCard.setDeviceNumber(PreferencesUtils.getIntSpfs(userPref, PreferencesUtils.MESH_CLIENT_NO));
        parentalControlCard.setDeviceNumber(PreferencesUtils.getIntSpfs(userPref, PreferencesUtils.BLK_CLIENT_NO));

        int guestNumber = 0;
        ArrayList<Client> clients = PreferencesUtils.getClientListSpfs(userPref, PreferencesUtils.CLIENT_LIST);
        // A missing list leaves the count at zero. For example, five clients of which two report
        // isGuest give the guest card a count of 2.
        if (clients != null) {
            for (Client c : clients) {
                if (c.isGuest())
                    guestNumber++;
            }
        }
        guestWifiCard.setDeviceNumber(guestNumber);
        guestWifiCard.setExecuted(PreferencesUtils.getBooleanSpfs(userPref, PreferencesUtils.GUEST_ENABLE));

        // The setters change card objects the adapter already holds, so this full data-set
        // notification is what makes the grid redraw them.
        cardGridAdapter.notifyDataSetChanged();
    }

    private void showDialog(AlertDialog dialog) {
        // Skips a finishing activity, where showing a dialog can fail, and a dialog that is
        // already up, so a repeated broadcast does not show it twice.
        if (!isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * The failures of the service's start-up chain, which the other screens leave to this one.
     */
    private class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries its kind as the "message" string extra.
            String message = intent.getStringExtra("message");
            LOG.d(TAG, "message: " + message);
            switch (message) {
                // The four start-up failures share one connection-error dialog.
                case MqttControlService.BCST_LOOKUP_FAILED:
                case MqttControlService.BCST_GET_SHADOW_FAILED:
                case MqttControlService.BCST_SHADOWS_NOT_EXIT:
                case MqttControlService.BCST_GET_DEVICE_LIST_FAILED:
                    if (connectionDialog == null)
                        connectionDialog = DialogHelper.getConnectionDialog(HomeActivity.this);
                    showDialog(connectionDialog);
                    break;
                // A lost MQTT connection gets its own dialog; any other message is ignored.
                case MqttControlService.BCST_SHADOWS_RECONECT_MQTT:
                    if (noConnectedMqttDialog == null)
                        noConnectedMqttDialog = DialogHelper.getNoMqttReconnectDialog(HomeActivity.this);
                    showDialog(noConnectedMqttDialog);
                    break;
                default:
                    break;
            }
        }
    }
}
