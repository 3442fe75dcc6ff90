package crop.computer.askey.spiderwifimesh.installation;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.melreza.sdk.standin.StandInCloud;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.activity.PrepareAddNewNodeActivity;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.activity.SetUpAnotherMeshNodeActivity;
import standin.MeshNodeStandIn;

import static crop.computer.askey.spiderwifimesh.installation.InstallationTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddNodeInstallationTest {

    private Context app;
    private StandInCloud.Device network;

    /** An installed network with its first node, and its backhaul as the dashboard's service stores it. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String userId = signedInPhone();
        network = StandInCloud.get().addDevice("device-1", app.getString(R.string.model_ap5640w_ap5650w), "mesh-0001", "Home", userId);
        network.reported = new JSONObject().put("mesh_grpName", "Home").put("bh_id", "ASKEY5630W-BH0001")
                .put("bh_key", "bhkey0001secret-and-more").put("mesh_node", new JSONArray()
                        .put(new JSONObject().put("device_unique", "node-first").put("type", "CAP").put("room", "Hall")));
        UserPreference.setBhSsid(app, "BH0001");
        UserPreference.setBhPwd(app, "bhkey0001secret-and-more");
    }

    private SetUpAnotherMeshNodeActivity scanFromPreparation() {
        PrepareAddNewNodeActivity prepare = Robolectric.buildActivity(PrepareAddNewNodeActivity.class).setup().get();
        assertEquals(app.getString(R.string.fragment_placement_suggestion_title), title(prepare));
        for (int page = 0; page <= 4; page++) click(prepare, R.id.btn_bottom);
        MeshNodeScanActivity scan = next(prepare, MeshNodeScanActivity.class);
        idle(11);
        SetUpAnotherMeshNodeActivity setUp = next(scan, SetUpAnotherMeshNodeActivity.class);
        idle(5);
        return setUp;
    }

    @Test
    public void addsASecondNodeToTheNetwork() throws Exception {
        MeshNodeStandIn.add("00:11:22:CC:DD:02", -55, "good");
        SetUpAnotherMeshNodeActivity setUp = scanFromPreparation();
        idle(10);
        assertEquals(app.getString(R.string.fragment_complete_setting_title), title(setUp));
        click(setUp, R.id.btn_bottom);
        assertEquals(app.getString(R.string.fragment_place_node_title), title(setUp));
        click(setUp, R.id.rbtn_custom_room);
        ((EditText) setUp.findViewById(R.id.edt_custom_room)).setText("Bedroom");
        click(setUp, R.id.btn_apply);
        idle(5);
        assertEquals(app.getString(R.string.fragment_waiting_new_mesh_node_online), title(setUp));
        idle(121);

        next(setUp, CongratulationsActivity.class);
        JSONArray meshNodes = network.reported.getJSONArray("mesh_node");
        assertEquals(2, meshNodes.length());
        assertEquals("RE", meshNodes.getJSONObject(1).getString("type"));
        assertEquals("Bedroom", meshNodes.getJSONObject(1).getString("room"));
    }

    @Test
    public void poorSignalShowsItsPageAndTriesAgain() {
        MeshNodeStandIn.add("00:11:22:CC:DD:03", -80, "poor");
        SetUpAnotherMeshNodeActivity setUp = scanFromPreparation();
        assertEquals(app.getString(R.string.fragment_poor_signal_title), title(setUp));
        click(setUp, R.id.btn_bottom);
        assertTrue(setUp.isFinishing());
        next(setUp, PrepareAddNewNodeActivity.class);
    }
}
