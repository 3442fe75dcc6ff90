/*
 * Tests HomeActivity on a SignedInNetwork fixture created in each test and closed in tearDown. The
 * dashboard test binds the service, waits for the shadow and reads the cards. The failure test
 * sends MqttControlService's failure messages on the local broadcast and reads the dialog each one
 * raises. The onboarding test opens the home screen twice under first launch.
 */
package crop.computer.askey.spiderwifimesh.dashboard.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.SignedInNetwork;
import crop.computer.askey.spiderwifimesh.dashboard.meshnetwork.MeshNetworkActivity;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.activity.PrepareAddNewNodeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private SignedInNetwork network;

    @After
    public void tearDown() {
        network.close();
    }

    @Test
    public void dashboardShowsTheCardsOfTheShadowAndOpensTheMeshNetwork() throws Exception {
        network = new SignedInNetwork(false);
        // Must come before open(), so the screen's bind is answered and controlService gets set.
        network.serviceBindable();
        HomeActivity home = network.open(HomeActivity.class, null).get();
        // Waits for MQTT and a stored node count; the cards are read only after this.
        network.awaitShadow();
        assertNotNull(HomeActivity.controlService);

        RecyclerView cards = (RecyclerView) home.findViewById(R.id.rc_cards);
        // Measuring and laying out in a 1080 by 1600 area makes the RecyclerView create its card
        // views, so getChildAt can reach them.
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 1600);
        // card() joins name, state and number: two mesh nodes, three devices, guest Wi-Fi on with
        // one guest, and the number 1 on parental controls.
        assertEquals("Mesh Network 2", card(cards, 0));
        assertEquals("Connected Devices 3", card(cards, 1));
        assertEquals("Guest Wi-Fi ON 1", card(cards, 2));
        assertEquals("Parental Controls 1", card(cards, 3));

        // Each getNextStartedActivity call takes one start off the queue, so the three checks see
        // three separate starts.
        cards.getChildAt(0).performClick();
        assertEquals(MeshNetworkActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.menu_networks, 0);
        assertEquals(NetworkActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.menu_add_node, 0);
        assertEquals(PrepareAddNewNodeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failuresOfTheCloudChainShowTheirDialogs() throws Exception {
        network = new SignedInNetwork(false);
        network.serviceBindable();
        HomeActivity home = network.open(HomeActivity.class, null).get();
        // No awaitShadow here: the failure messages are sent as soon as the screen is open.
        broadcast(home, MqttControlService.BCST_GET_SHADOW_FAILED);
        assertEquals(home.getString(R.string.dialog_connection_error_message), latestDialogMessage());
        // Dismissed so the next check reads the dialog raised by the second message.
        ShadowDialog.getLatestDialog().dismiss();
        broadcast(home, MqttControlService.BCST_SHADOWS_RECONECT_MQTT);
        assertEquals(home.getString(R.string.dialog_mqtt_connect_error_message), latestDialogMessage());
    }

    private static void broadcast(HomeActivity home, String message) {
        // Uses the same action and "message" extra as the service's messages; idling the main
        // looper delivers it before the dialog is read.
        LocalBroadcastManager.getInstance(home.getApplicationContext()).sendBroadcast(
                new Intent("com.example.localbroadcasttest").putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstOpeningShowsTheOnboardingOnce() throws Exception {
        network = new SignedInNetwork(true);
        // With firstLaunch true and no service bound, the first open finishes at once and starts
        // OnBoardingActivity.
        ActivityController<HomeActivity> first = network.open(HomeActivity.class, null);
        assertTrue(first.get().isFinishing());
        assertEquals("crop.computer.askey.spiderwifimesh.installation.onboarding.OnBoardingActivity",
                shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());

        network.serviceBindable();
        // The second open on the same fixture stays, so the first opening left a record that this
        // one reads.
        HomeActivity again = network.open(HomeActivity.class, null).get();
        assertTrue(!again.isFinishing());
    }

    /** name, state and number of the card at the position, as shown */
    private static String card(RecyclerView cards, int position) {
        View v = cards.getChildAt(position);
        StringBuilder s = new StringBuilder(((TextView) v.findViewById(R.id.txt_card_name)).getText());
        for (int id : new int[]{R.id.txt_card_state, R.id.txt_card_number}) {
            TextView t = (TextView) v.findViewById(id);
            // A state or number joins the text only when it is visible and non-empty, so hidden
            // fields stay out of the compared string.
            if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0)
                s.append(' ').append(t.getText());
        }
        return s.toString();
    }
}
