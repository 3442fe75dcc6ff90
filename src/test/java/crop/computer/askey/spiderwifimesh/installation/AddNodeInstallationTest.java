/*
 * Walks the add-node flow: the dashboard's add menu, the placement pages, the mesh node scan,
 * pairing in SetUpAnotherMeshNodeActivity, naming the room and waiting for the node, ending at
 * CongratulationsActivity. setUp signs a phone in, adds a cloud device whose reported state is
 * NETWORK with one CAP node, and writes that device into com.file.user with first launch turned
 * off. Nodes for the scan come from MeshNodeStandIn.add; idle, next, click and title from
 * InstallationTestSupport move time on, follow started activities and read page titles. Other
 * tests cover a link lost in pairing, a detached waiting page, the backhaul-password reply and a
 * poor signal.
 */
package crop.computer.askey.spiderwifimesh.installation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melreza.sdk.standin.StandInCloud;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.SignedInNetwork;
import crop.computer.askey.spiderwifimesh.dashboard.home.HomeActivity;
import crop.computer.askey.spiderwifimesh.dashboard.meshnetwork.MeshNetworkActivity;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.activity.PrepareAddNewNodeActivity;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.activity.SetUpAnotherMeshNodeActivity;
import crop.computer.askey.spiderwifimesh.installation.blecontrolservice.BLeControlHelper;
import crop.computer.askey.spiderwifimesh.installation.blecontrolservice.BLeControlService;
import standin.MeshNodeStandIn;

import static crop.computer.askey.spiderwifimesh.installation.InstallationTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddNodeInstallationTest {

    private Context app;
    /**
     * The cloud device; its reported JSON is read after the flow to find the added node.
     */
    private StandInCloud.Device network;

    /** A network installed by the first-node job, as LogInActivity leaves it for the dashboard. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String userId = signedInPhone();
        // The model comes from the app's model string resource, and the same value is saved as the
        // module below.
        network = StandInCloud.get().addDevice("device-1", app.getString(R.string.model_ap5640w_ap5650w), "mesh-0001", "Home", userId);
        network.reported = new JSONObject(NETWORK);
        SharedPreferences userPref = app.getSharedPreferences("com.file.user", 0);
        // Saved as a finished first-node install would leave it, with first launch off, so the
        // dashboard opens on this network.
        userPref.edit().putString("module", network.model).putString("uuid", network.uniqueId)
                .putString("device_id", network.deviceId).putString("device_display_name", network.displayName)
                .putBoolean(PreferencesUtils.FIRST_LAUNCH, false).commit();
    }

    @After
    public void tearDown() {
        closeDashboard();
    }

    /**
     * Reported state with one CAP node in Hall, no clients and no blocked clients; the link-loss
     * test copies bh_id and bh_key into UserPreference.
     */
    private static final String NETWORK = "{\"mesh_grpName\":\"Home\",\"online\":true,\"removing_network\":false,"
            + "\"upgrade_fw\":false,\"auto_fw_update\":false,\"new_fw_version\":\"\",\"wifi_ssid_2G\":\"HomeMesh\","
            + "\"wifi_pwd_2G\":\"homepass123\",\"wifi_encryption_2G\":\"WPA2\",\"wifi_guest_enable\":false,"
            + "\"wifi_ssid_guest\":\"HomeMesh-Guest\",\"wifi_pwd_guest\":\"guestpass1\",\"wifi_encryption_guest\":\"WPA2\","
            + "\"web_gui_pwd_chaNumber\":8,\"bh_id\":\"ASKEY5630W-BH0001\",\"bh_key\":\"bhkey0001secret-and-more\","
            + "\"blk_clients\":[],\"mesh_node\":[{\"device_unique\":\"node-uuid-0001\",\"room\":\"Hall\",\"type\":\"CAP\","
            + "\"model_name\":\"AP5640W\",\"serial_no\":\"SN0001\",\"uptime\":\"0:05:10:00\",\"fw_version\":\"1.0.0\","
            + "\"fw_date\":\"2018-01-01\",\"fw_status\":\"Newest\",\"client_numbers\":0,\"rebooting\":false,\"removing_node\":false,"
            + "\"band_info\":[{\"band_name\":\"2.4G\",\"mesh_mac\":\"00:11:22:33:44:01\",\"mesh_ip\":\"192.168.1.1\"},"
            + "{\"band_name\":\"5G\",\"mesh_mac\":\"00:11:22:33:44:02\",\"mesh_ip\":\"192.168.1.1\"}],\"conn_clients\":[]}]}";

    /**
     * Checks the first placement page, presses the bottom button five times (pages 0 to 4) to
     * reach the scan, then idles 11 and 5 steps for the scan and the setup activity.
     */
    private SetUpAnotherMeshNodeActivity scanFromPreparation(PrepareAddNewNodeActivity prepare) {
        assertEquals(app.getString(R.string.fragment_placement_suggestion_title), title(prepare));
        for (int page = 0; page <= 4; page++) click(prepare, R.id.btn_bottom);
        MeshNodeScanActivity scan = next(prepare, MeshNodeScanActivity.class);
        idle(11);
        SetUpAnotherMeshNodeActivity setUp = next(scan, SetUpAnotherMeshNodeActivity.class);
        idle(5);
        return setUp;
    }

    @Test
    public void addsASecondNodeFromTheDashboard() throws Exception {
        // One node with a good signal for the scan to find.
        MeshNodeStandIn.add("00:11:22:CC:DD:02", -55, "good");
        dashboardBindable();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // One network card exists before the add.
        assertEquals("Mesh Network 1", meshNetworkCard(home));
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_add_node, 0);

        SetUpAnotherMeshNodeActivity setUp = scanFromPreparation(next(home, PrepareAddNewNodeActivity.class));
        idle(10);
        assertEquals(app.getString(R.string.fragment_complete_setting_title), title(setUp));
        click(setUp, R.id.btn_bottom);
        assertEquals(app.getString(R.string.fragment_place_node_title), title(setUp));
        // A custom room named Bedroom is applied, then the waiting page shows until the node is
        // online.
        click(setUp, R.id.rbtn_custom_room);
        ((EditText) setUp.findViewById(R.id.edt_custom_room)).setText("Bedroom");
        click(setUp, R.id.btn_apply);
        idle(5);
        assertEquals(app.getString(R.string.fragment_waiting_new_mesh_node_online), title(setUp));
        // A long idle lets the new node come online and the flow move on to
        // CongratulationsActivity.
        idle(121);

        CongratulationsActivity done = next(setUp, CongratulationsActivity.class);
        // The cloud now reports two nodes, the new one second, as RE in Bedroom.
        JSONArray meshNodes = network.reported.getJSONArray("mesh_node");
        assertEquals(2, meshNodes.length());
        assertEquals("RE", meshNodes.getJSONObject(1).getString("type"));
        assertEquals("Bedroom", meshNodes.getJSONObject(1).getString("room"));

        click(done, R.id.btn_bottom);
        home = next(done, HomeActivity.class);
        ((RecyclerView) home.findViewById(R.id.rc_cards)).measure(0, 0);
        ((RecyclerView) home.findViewById(R.id.rc_cards)).layout(0, 0, 1080, 1600);
        ((RecyclerView) home.findViewById(R.id.rc_cards)).getChildAt(0).performClick();
        // The card list was measured and laid out by hand at 1080 by 1600 so its first child
        // existed to be clicked.
        MeshNetworkActivity meshNetwork = next(home, MeshNetworkActivity.class);
        // Refreshes and waits until preferences count two nodes.
        click(meshNetwork, R.id.btn_refresh);
        SignedInNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getSharedPreferences("com.file.user", 0).getInt("mesh_node_number", 0) == 2;
            }
        });
        View view = ((ViewGroup) meshNetwork.findViewById(R.id.mesh_network_overview)).getChildAt(0);
        // The overview view's meshItems field is read by reflection to confirm it holds two nodes.
        assertEquals(2, ((Object[]) ReflectionHelpers.getField(view, "meshItems")).length);
    }

    @Test
    public void linkLostInPairingThenRoomIsSetOnceAndTheWaitingPageOutlivesItsView() throws Exception {
        MeshNodeStandIn.add("00:11:22:CC:DD:04", -55, "good");
        // Setup starts directly with the node's MAC, so the backhaul values from the reported
        // state are stored first.
        UserPreference.setBhSsid(app, network.reported.getString("bh_id"));
        UserPreference.setBhPwd(app, network.reported.getString("bh_key"));
        Intent intent = new Intent(app, SetUpAnotherMeshNodeActivity.class)
                .putExtra(SetUpAnotherMeshNodeActivity.BLUETOOTH_DEVICE_MAC, "00:11:22:CC:DD:04");
        SetUpAnotherMeshNodeActivity setUp = Robolectric.buildActivity(SetUpAnotherMeshNodeActivity.class, intent).setup().get();
        // The node's link drops as pairing starts; "try again" reconnects and pairs.
        for (int i = 0; i < 15 && !app.getString(R.string.fragment_setting_up_network_title).equals(title(setUp)); i++) idle(1);
        ((BLeControlService) ReflectionHelpers.getField(setUp, "mBLeControlService")).disconnect();
        // After the forced disconnect, idling leads to the fail page, and its bottom button
        // retries.
        idle(61);
        assertEquals(app.getString(R.string.fragment_setting_up_network_fail_title), title(setUp));
        click(setUp, R.id.btn_bottom);
        idle(15);
        assertEquals(app.getString(R.string.fragment_complete_setting_title), title(setUp));
        click(setUp, R.id.btn_bottom);
        click(setUp, R.id.rbtn_custom_room);
        ((EditText) setUp.findViewById(R.id.edt_custom_room)).setText("Bedroom");
        click(setUp, R.id.btn_apply);
        idle(5);
        assertEquals(app.getString(R.string.fragment_waiting_new_mesh_node_online), title(setUp));

        // Detaching and reattaching the waiting fragment after 30 idle steps destroys and rebuilds
        // its view while the fragment lives on.
        FragmentManager fragments = setUp.getSupportFragmentManager();
        Fragment waiting = fragments.findFragmentById(R.id.fragment_container);
        idle(30);
        fragments.beginTransaction().detach(waiting).commitNow();
        fragments.beginTransaction().attach(waiting).commitNow();
        idle(121);
        // No failure toast means the reattached page did not send the room a second time.
        assertFalse("room sent twice, a second disable timer ran out", ShadowToast.showedToast("set command failed"));
        next(setUp, CongratulationsActivity.class);
    }

    @Test
    public void wholeBackhaulPasswordReplyIsKnown() {
        // The full "ok:b.pwd" reply must map to BH_PWD.
        assertEquals(BLeControlHelper.OkState.BH_PWD, BLeControlHelper.getOkState("ok:b.pwd"));
    }

    @Test
    public void poorSignalShowsItsPageAndTriesAgain() {
        // A node at -80 marked poor makes the scan find a weak signal.
        MeshNodeStandIn.add("00:11:22:CC:DD:03", -80, "poor");
        UserPreference.setBhSsid(app, "BH0001");
        UserPreference.setBhPwd(app, "bhkey0001secret-and-more");
        SetUpAnotherMeshNodeActivity setUp = scanFromPreparation(Robolectric.buildActivity(PrepareAddNewNodeActivity.class).setup().get());
        assertEquals(app.getString(R.string.fragment_poor_signal_title), title(setUp));
        // On the poor-signal page, the bottom button finishes setup and goes back to the
        // preparation pages.
        click(setUp, R.id.btn_bottom);
        assertTrue(setUp.isFinishing());
        next(setUp, PrepareAddNewNodeActivity.class);
    }
}
