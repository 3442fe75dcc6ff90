package crop.computer.askey.spiderwifimesh.dashboard.meshnetwork;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melreza.sdk.standin.StandInCloud;

import crop.computer.askey.spiderwifimesh.MyProgressBar;
import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.SignedInNetwork;
import crop.computer.askey.spiderwifimesh.dashboard.helper.MeshNetworkView;
import crop.computer.askey.spiderwifimesh.dashboard.home.HomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mesh network screen, one node, and the Wi-Fi credentials, on the seeded network (2 nodes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MeshNetworkActivityTest {

    private SignedInNetwork network;
    private ActivityController<MeshNetworkActivity> meshController;
    private MeshNetworkActivity mesh;

    @Before
    public void openMeshNetwork() throws Exception {
        // Home is opened and the shadow awaited before the mesh screen opens, so it opens on
        // stored network data.
        network = new SignedInNetwork(false);
        network.serviceBindable();
        network.open(HomeActivity.class, null);
        network.awaitShadow();
        meshController = network.open(MeshNetworkActivity.class, null);
        mesh = meshController.get();
    }

    @After
    public void tearDown() {
        network.close();
        // The mesh controller is stopped and destroyed here after network.close().
        meshController.stop().destroy();
    }

    @Test
    public void drawsTheNodesAndTheWifiAndRefreshes() throws Exception {
        assertEquals("HomeMesh", text(mesh, R.id.txt_mesh_network_mesh_wifi));
        assertEquals("homepass123", text(mesh, R.id.txt_mesh_network_mesh_password));
        assertEquals("Your mesh network is online. Security: WPA2", text(mesh, R.id.txt_mesh_network_message));
        // Drawn in order: the router label, then each node's room followed by its client count.
        assertEquals("[Router, Living Room, 2 devices, Bedroom, 1 devices]", drawnTexts().toString());

        // the router reports a renamed room; refresh reads it
        network.device.reported.getJSONArray("mesh_node").getJSONObject(1).put("room", "Office");
        mesh.findViewById(R.id.btn_refresh).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Right after the click and an idle, the progress dialog is the latest one.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MyProgressBar);
        SignedInNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return drawnTexts().contains("Office");
            }
        });
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRefreshEndingBehindAnotherScreenClosesItsProgressAndDrawsFiveNodes() throws Exception {
        JSONArray nodes = network.device.reported.getJSONArray("mesh_node");
        // Three copies of node 1 (one client each) renamed Room 3 to Room 5, making five entries
        // in mesh_node.
        for (int i = 3; i <= 5; i++)
            nodes.put(new JSONObject(nodes.getJSONObject(1).toString()).put("room", "Room " + i));
        final Dialog progress;
        // the shadow read waits until another screen is on top
        synchronized (StandInCloud.get()) {
            mesh.findViewById(R.id.btn_refresh).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // Paused while the cloud lock is still held, so the blocked read can only finish after
            // the screen is paused.
            meshController.pause();
        }
        SignedInNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        // Resuming after the progress closed must draw all five nodes from the stored result.
        meshController.resume();
        assertEquals("[Router, Living Room, 2 devices, Bedroom, 1 devices, Room 3, 1 devices, Room 4, 1 devices, Room 5, 1 devices]",
                drawnTexts().toString());
    }

    @Test
    public void aNodeOpensWithItsClientsAndSettings() throws Exception {
        // Draws once on the 1080 x 900 canvas before the touch; the touch coordinates below use
        // that size.
        drawnTexts();
        MeshNetworkView view = meshView();
        // the first of two nodes is drawn at (width / 2, height * 7 / 26)
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 900 * 7 / 26, 0));
        Intent started = shadowOf(mesh).getNextStartedActivity();
        // The intent carries the tapped node's MAC as "device_index".
        assertEquals("00:11:22:33:44:01", started.getStringExtra("device_index"));

        MeshNodeActivity node = network.open(MeshNodeActivity.class, started).get();
        assertEquals("Living Room", text(node, R.id.toolbar_title));
        RecyclerView clients = (RecyclerView) node.findViewById(R.id.rc_mesh_devices_device_list);
        // Measured and laid out by hand so that the RecyclerView creates its item views.
        clients.measure(0, 0);
        clients.layout(0, 0, 1080, 1600);
        assertEquals(2, clients.getChildCount());
        assertEquals("Phone", ((TextView) clients.getChildAt(0).findViewById(R.id.txt_device_name)).getText().toString());
        assertEquals("Guest Laptop", ((TextView) clients.getChildAt(1).findViewById(R.id.txt_device_name)).getText().toString());
        // The second client is marked with the guest Wi-Fi sign.
        assertEquals(View.VISIBLE, clients.getChildAt(1).findViewById(R.id.img_sign_guest_wifi).getVisibility());

        ((FragmentTabHost) node.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView settings = (ListView) node.findViewById(R.id.lv_mesh_settings);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < settings.getAdapter().getCount(); i++)
            values.add(((Map<?, ?>) settings.getAdapter().getItem(i)).get("value").toString());
        assertEquals("[CAP, 192.168.1.1, SN0001, 0:05:10:00, 00:11:22:33:44:02, 00:11:22:33:44:01, 1.0.0]", values.toString());
    }

    @Test
    public void aNodeThatIsNotListedOpensWithNoClientsAndNoSettings() {
        // A MAC that is not in mesh_node.
        MeshNodeActivity node = network.open(MeshNodeActivity.class,
                new Intent(network.app, MeshNodeActivity.class).putExtra("device_index", "00:11:22:33:66:01")).get();
        assertEquals(View.VISIBLE, node.findViewById(R.id.txt_showNoClient).getVisibility());
        ((FragmentTabHost) node.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With no matching node, the settings list gets no adapter at all.
        assertEquals(null, ((ListView) node.findViewById(R.id.lv_mesh_settings)).getAdapter());
    }

    @Test
    public void changedWifiNameAndPasswordAreSavedAndShown() throws Exception {
        mesh.findViewById(R.id.wifi_credentials_layout).performClick();
        Intent started = shadowOf(mesh).getNextStartedActivity();
        // The mesh screen is paused so that resume() at the end reloads the credentials.
        meshController.pause();
        EditWifiCredentialsActivity edit = network.open(EditWifiCredentialsActivity.class, started).get();
        EditText name = (EditText) edit.findViewById(R.id.edt_edit_credentials_wifi_name);
        EditText password = (EditText) edit.findViewById(R.id.edt_edit_credentials_wifi_password);
        assertEquals("HomeMesh", name.getText().toString());

        // The lock button unlocks the name field for editing.
        edit.findViewById(R.id.ibtn_lock_for_ssid).performClick();
        name.setText("NewMesh");
        // "short" is too short a password, so saving shows the invalid-password toast and nothing
        // reaches the router.
        password.setText("short");
        save(edit);
        assertEquals(edit.getString(R.string.toast_invalid_pwd), ShadowToast.getTextOfLatestToast());
        assertEquals("HomeMesh", network.device.reported.getString("wifi_ssid_2G"));

        password.setText("newpass123");
        save(edit);
        // The saved password ends up in the "network_key" preference; the router must then report
        // the new name.
        SignedInNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "newpass123".equals(network.userPref.getString("network_key", ""));
            }
        });
        assertEquals("NewMesh", network.device.reported.getString("wifi_ssid_2G"));
        Dialog applied = ShadowDialog.getLatestDialog();
        assertTrue(applied.isShowing());
        assertEquals(edit.getString(R.string.dialog_network_applied_message),
                ((TextView) applied.findViewById(android.R.id.message)).getText().toString());
        assertEquals("NewMesh", name.getText().toString());

        // On resume the mesh screen shows the saved name and password.
        meshController.resume();
        assertEquals("NewMesh", text(mesh, R.id.txt_mesh_network_mesh_wifi));
        assertEquals("newpass123", text(mesh, R.id.txt_mesh_network_mesh_password));
    }

    @Test
    public void theEncryptionPickerClosedWithBackGivesTheLocksBack() {
        mesh.findViewById(R.id.wifi_credentials_layout).performClick();
        EditWifiCredentialsActivity edit = network.open(EditWifiCredentialsActivity.class, shadowOf(mesh).getNextStartedActivity()).get();
        // Unlock the encryption field, then tap it to open the picker.
        edit.findViewById(R.id.ibtn_lock_for_encryptioin).performClick();
        edit.findViewById(R.id.txt_edit_credentials_wifi_encryption).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // While the picker is open, the SSID lock is not clickable.
        assertTrue(!edit.findViewById(R.id.ibtn_lock_for_ssid).isClickable());
        picker.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Back closes the picker and makes the lock clickable again.
        assertTrue(!picker.isShowing());
        assertTrue(edit.findViewById(R.id.ibtn_lock_for_ssid).isClickable());
    }

    @Test
    public void aNodeGetsARoomRebootsAndIsRemovedFromItsMenu() throws Exception {
        meshController.pause();
        // This MAC belongs to the node at index 1 of mesh_node, the Bedroom node.
        final MeshNodeActivity node = network.open(MeshNodeActivity.class,
                new Intent(network.app, MeshNodeActivity.class).putExtra("device_index", "00:11:22:33:55:01")).get();
        final JSONArray nodes = network.device.reported.getJSONArray("mesh_node");
        JSONObject bedroom = nodes.getJSONObject(1);

        AlertDialog dialog = nodeMenu(node, R.id.menu_node_room);
        EditText room = (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("Bedroom", room.getText().toString());
        // Rejected with the invalid-name toast, and the router's room stays as it was.
        room.setText("Guest Bedroom");
        confirm(dialog);
        assertEquals(node.getString(R.string.toast_invalid_nodeName), ShadowToast.getTextOfLatestToast());
        assertEquals("Bedroom", bedroom.getString("room"));

        // A new dialog is opened for the second, accepted name.
        dialog = nodeMenu(node, R.id.menu_node_room);
        ((EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("Office");
        confirm(dialog);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MyProgressBar);
        SignedInNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Office".equals(text(node, R.id.toolbar_title));
            }
        });
        assertEquals("Office", bedroom.getString("room"));
        // Renaming changes only the room and leaves the node name as it was.
        assertEquals("Node 2", bedroom.getString("mesh_nodeName"));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // After reboot is confirmed, the node's mesh reports rebooting.
        confirm(nodeMenu(node, R.id.menu_node_reboot));
        SignedInNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return node.mesh.isRebooting();
            }
        });

        // Removing the node finishes its screen and leaves one entry in mesh_node.
        confirm(nodeMenu(node, R.id.menu_node_remove));
        SignedInNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return node.isFinishing();
            }
        });
        assertEquals(1, nodes.length());
        meshController.resume();
        // Only the router and the remaining node are drawn.
        assertEquals("[Router, Living Room, 2 devices]", drawnTexts().toString());
    }

    /**
     * Fires a toolbar menu item, idles the looper, and returns the latest dialog as a support
     * AlertDialog.
     */
    private static AlertDialog nodeMenu(MeshNodeActivity node, int item) {
        ((Toolbar) node.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm(AlertDialog dialog) {
        // Clicks the positive button, then idles the looper so that the work it posts runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void save(EditWifiCredentialsActivity edit) {
        ((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private MeshNetworkView meshView() {
        // The mesh view is the first child of the overview layout.
        return (MeshNetworkView) ((LinearLayout) mesh.findViewById(R.id.mesh_network_overview)).getChildAt(0);
    }

    /** the texts the mesh view draws on a 1080 x 900 canvas */
    private List<String> drawnTexts() {
        // A new canvas for each call, so the text history holds only this draw, in drawing order.
        Bitmap bitmap = Bitmap.createBitmap(1080, 900, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        meshView().draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++)
            texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
