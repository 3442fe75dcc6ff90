package crop.computer.askey.spiderwifimesh.installation;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.melreza.sdk.standin.StandInCloud;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.home.HomeActivity;
import crop.computer.askey.spiderwifimesh.installation.onboarding.OnBoardingActivity;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.BasicInstallationActivity;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.LedStatusActivity;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.PrepareFirstNodeActivity;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.SetUpFirstMeshNodeActivity;
import standin.MeshNodeStandIn;

import static crop.computer.askey.spiderwifimesh.installation.InstallationTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirstNodeInstallationTest {

    /**
     * The Robolectric application, used to resolve the expected strings and to read shared
     * preferences.
     */
    private Context app;
    private String userId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        userId = signedInPhone();
    }

    @After
    public void tearDown() {
        closeDashboard();
    }

    @Test
    public void setsUpTheFirstNodeAndRegistersTheNetwork() throws Exception {
        // One node in range with RSSI -48, which reports a "good" backhaul signal. Its MAC must
        // match the one the later steps connect to.
        MeshNodeStandIn.add("00:11:22:AA:BB:01", -48, "good");

        // The activity opens on network selection. The custom name typed next, "Home Mesh", is
        // what the cloud later reports as mesh_grpName.
        PrepareFirstNodeActivity prepare = Robolectric.buildActivity(PrepareFirstNodeActivity.class).setup().get();
        assertEquals(app.getString(R.string.fragment_network_selection_title), title(prepare));
        ((EditText) prepare.findViewById(R.id.edt_custom_room)).setText("Home Mesh");
        click(prepare, R.id.btn_apply);
        assertEquals(app.getString(R.string.fragment_get_start_title), title(prepare));
        // Five presses of the bottom button take the flow past the get-started pages. next() then
        // fails unless MeshNodeScanActivity was the activity started.
        for (int page = 1; page <= 5; page++) click(prepare, R.id.btn_bottom);

        MeshNodeScanActivity scan = next(prepare, MeshNodeScanActivity.class);
        assertEquals(app.getString(R.string.fragment_find_node_title), title(scan));
        // Advances 11 seconds of main-looper time so that the scan finishes and hands over to the
        // set-up activity.
        idle(11);

        SetUpFirstMeshNodeActivity setUp = next(scan, SetUpFirstMeshNodeActivity.class);
        // Five more seconds before the modify-Wi-Fi page is expected.
        idle(5);
        assertEquals(app.getString(R.string.fragment_modify_wifi_title), title(setUp));
        ((EditText) setUp.findViewById(R.id.edt_wifi_ssid)).setText("HomeWifi");
        ((EditText) setUp.findViewById(R.id.edt_wifi_key)).setText("short");
        // With the five-character key "short", the apply button must not be visible; the check
        // tests visibility, not a refused click.
        assertFalse("an invalid key is refused", shown(setUp, R.id.ibtn_modify_wifi_credentials));
        ((EditText) setUp.findViewById(R.id.edt_wifi_key)).setText("homepass123");
        click(setUp, R.id.ibtn_modify_wifi_credentials);
        // 15 seconds to reach the apply page, then 31 more to reach complete-setting.
        idle(15);
        assertEquals(app.getString(R.string.fragment_apply_wifi_title), title(setUp));
        idle(31);
        assertEquals(app.getString(R.string.fragment_complete_setting_title), title(setUp));
        click(setUp, R.id.btn_bottom);
        assertEquals(app.getString(R.string.fragment_place_node_title), title(setUp));
        // The room chosen here, "Study", ends up as the room of the CAP entry checked below.
        click(setUp, R.id.rbtn_custom_room);
        ((EditText) setUp.findViewById(R.id.edt_custom_room)).setText("Study");
        click(setUp, R.id.btn_apply);
        idle(5);

        CongratulationsActivity done = next(setUp, CongratulationsActivity.class);
        assertEquals(app.getString(R.string.activity_congratulations_title), title(done));

        // Exactly one cloud device, the mesh network, must belong to the signed-in user.
        List<StandInCloud.Device> devices = StandInCloud.get().devicesOf(userId);
        assertEquals(1, devices.size());
        StandInCloud.Device network = devices.get(0);
        assertEquals(app.getString(R.string.model_ap5640w_ap5650w), network.model);
        assertEquals("Home Mesh", network.reported.getString("mesh_grpName"));
        assertEquals("HomeWifi", network.reported.getString("wifi_ssid_2G"));
        assertEquals("homepass123", network.reported.getString("wifi_pwd_2G"));
        // The first mesh_node entry is the installed node, which must be of type CAP.
        JSONObject cap = network.reported.getJSONArray("mesh_node").getJSONObject(0);
        assertEquals("CAP", cap.getString("type"));
        assertEquals("Study", cap.getString("room"));
        // The uuid saved in the "com.file.user" preferences must equal the registered network's
        // uniqueId.
        assertEquals(network.uniqueId, app.getSharedPreferences("com.file.user", 0).getString("uuid", ""));
        assertEquals(UserPreference.STATUS_CAP_INSTALLED, UserPreference.getInstallationStatus(app));

        // Must run before HomeActivity is built, so that its bindService to MqttControlService
        // finds a binder.
        dashboardBindable();
        click(done, R.id.btn_bottom);
        HomeActivity first = next(done, HomeActivity.class);
        // The first HomeActivity starts onboarding at once. Two presses of next return to
        // HomeActivity.
        OnBoardingActivity onBoarding = next(first, OnBoardingActivity.class);
        click(onBoarding, R.id.ibtn_next);
        click(onBoarding, R.id.ibtn_next);
        HomeActivity home = next(onBoarding, HomeActivity.class);
        assertEquals(app.getString(R.string.activity_home_title), title(home));
        // meshNetworkCard joins the card's name and number with a space, so this expects name
        // "Mesh Network" and number "1".
        assertEquals("Mesh Network 1", meshNetworkCard(home));
    }

    @Test
    public void applyPageFinishesAfterItsViewIsRecreated() {
        MeshNodeStandIn.add("00:11:22:AA:BB:02", -48, "good");
        // The MAC is passed in the intent, so the test skips the prepare and scan steps.
        Intent intent = new Intent(app, SetUpFirstMeshNodeActivity.class)
                .putExtra(SetUpFirstMeshNodeActivity.BLUETOOTH_DEVICE_MAC, "00:11:22:AA:BB:02");
        SetUpFirstMeshNodeActivity setUp = Robolectric.buildActivity(SetUpFirstMeshNodeActivity.class, intent).setup().get();
        idle(5);
        ((EditText) setUp.findViewById(R.id.edt_wifi_ssid)).setText("HomeWifi");
        ((EditText) setUp.findViewById(R.id.edt_wifi_key)).setText("homepass123");
        click(setUp, R.id.ibtn_modify_wifi_credentials);
        idle(15);
        assertEquals(app.getString(R.string.fragment_apply_wifi_title), title(setUp));

        FragmentManager fragments = setUp.getSupportFragmentManager();
        Fragment applying = fragments.findFragmentById(R.id.fragment_container);
        // Ten seconds into the apply page, the fragment's view is destroyed and rebuilt. It must
        // still move on to complete-setting within the next 31 seconds.
        idle(10);
        fragments.beginTransaction().detach(applying).commitNow();
        fragments.beginTransaction().attach(applying).commitNow();
        idle(31);
        assertEquals(app.getString(R.string.fragment_complete_setting_title), title(setUp));
    }

    @Test
    public void leavingTheSetUpPageWithinASecondIsNoCrash() {
        // Creates the set-up activity and tears it down at once. idle(2) then runs whatever was
        // due in the next two seconds, and the test passes if nothing throws.
        Robolectric.buildActivity(SetUpFirstMeshNodeActivity.class).setup().pause().stop().destroy();
        idle(2);
    }

    @Test
    public void showsCannotFindNodeAndItsMoreInfo() {
        // No node is added, so the scan finds nothing. IS_FIRST_NODE set to true selects the CAP
        // wording checked below.
        Intent intent = new Intent(app, MeshNodeScanActivity.class).putExtra(BasicInstallationActivity.IS_FIRST_NODE, true);
        MeshNodeScanActivity scan = Robolectric.buildActivity(MeshNodeScanActivity.class, intent).setup().get();
        idle(11);
        assertEquals(app.getString(R.string.fragment_cannot_find_node_title), title(scan));
        assertEquals(app.getString(R.string.fragment_cannot_find_ap_message_cap), text(scan, R.id.subtitle));

        click(scan, R.id.txt_more_info);
        MoreInfoActivity moreInfo = next(scan, MoreInfoActivity.class);
        assertEquals(app.getString(R.string.activity_more_info_cap), text(moreInfo, R.id.subtitle));
        click(moreInfo, R.id.txt_led_status);
        // next() already asserts the class; this check only confirms that it returned.
        assertTrue(next(moreInfo, LedStatusActivity.class) != null);
    }
}
