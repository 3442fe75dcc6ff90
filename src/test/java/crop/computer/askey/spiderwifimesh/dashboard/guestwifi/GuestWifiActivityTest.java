package crop.computer.askey.spiderwifimesh.dashboard.guestwifi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.SeededNetwork;
import crop.computer.askey.spiderwifimesh.dashboard.meshnetwork.EditWifiCredentialsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuestWifiActivityTest {
    private SharedPreferences userPref;
    private ActivityController<GuestWifiActivity> controller;
    private GuestWifiActivity activity;

    @Before
    public void setUp() throws Exception {
        userPref = SeededNetwork.start();
        controller = Robolectric.buildActivity(GuestWifiActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        SeededNetwork.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void guestWifiTurnsOffAndOnAndTheScreenFollowsTheRouter() throws Exception {
        Switch sw = activity.findViewById(R.id.sw_guest_wifi);
        // The seed starts with guest Wi-Fi on and one device on the guest network.
        assertTrue(sw.isChecked());
        assertEquals("Activated", text(R.id.txt_active_status));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rc_guest_device_list)).getAdapter().getItemCount());

        sw.performClick();
        // Waits up to 30 s for Inactive, then checks that the router's reported state and the
        // switch agree with it.
        SeededNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.txt_active_status).equals("Inactive");
            }
        });
        assertFalse(SeededNetwork.reported().getBoolean("wifi_guest_enable"));
        assertFalse(sw.isChecked());

        // A second click turns guest Wi-Fi back on, checked the same way against Activated.
        sw.performClick();
        SeededNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.txt_active_status).equals("Activated");
            }
        });
        assertTrue(SeededNetwork.reported().getBoolean("wifi_guest_enable"));
        assertTrue(sw.isChecked());
    }

    @Test
    public void guestWifiNameAndPasswordAreEdited() throws Exception {
        assertEquals("HomeMesh-Guest", text(R.id.edt_guest_wifi_ssid));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_edit, 0);
        // The edit menu item starts EditWifiCredentialsActivity, and the intent it sent is reused
        // to build that screen.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditWifiCredentialsActivity.class.getName(), edit.getComponent().getClassName());
        // The guest screen is left as the user would leave it, so restart().resume() below shows
        // what the editor saved.
        controller.pause().stop();

        final EditWifiCredentialsActivity editor = Robolectric.buildActivity(EditWifiCredentialsActivity.class, edit).setup().get();
        editor.findViewById(R.id.ibtn_lock_for_ssid).performClick();
        ((EditText) editor.findViewById(R.id.edt_edit_credentials_wifi_name)).setText("Visitors");
        ((EditText) editor.findViewById(R.id.edt_edit_credentials_wifi_password)).setText("welcome2024");
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        // The save counts as done once both new values are in the user preferences; only then is
        // the router's reported guest SSID checked.
        SeededNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Visitors".equals(userPref.getString("guest_ssid", null))
                        && "welcome2024".equals(userPref.getString("guest_key", null));
            }
        });
        assertEquals("Visitors", SeededNetwork.reported().getString("wifi_ssid_guest"));

        // Back on the guest screen, both fields show the new values.
        controller.restart().resume();
        assertEquals("Visitors", text(R.id.edt_guest_wifi_ssid));
        assertEquals("welcome2024", text(R.id.edt_guest_wifi_password));
    }

    @Test
    public void shareOffersTheNameAndPassword() {
        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a plain-text ACTION_SEND whose text holds both seeded values, each on
        // its own line after a fixed label.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("GUEST WIFI SSID: HomeMesh-Guest\nGUEST WIFI PASSWORD: guestpass1",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fullScreenShowsTheNameAndPassword() {
        activity.findViewById(R.id.btn_full_screen).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        // The full-screen button's intent builds FullScreenActivity, which shows the seeded name
        // and password.
        FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class, full).setup().get();
        assertEquals("HomeMesh-Guest", ((TextView) screen.findViewById(R.id.txt_guest_wifi_ssid)).getText().toString());
        assertEquals("guestpass1", ((TextView) screen.findViewById(R.id.txt_guest_wifi_password)).getText().toString());
        // A click on its toolbar finishes the screen.
        screen.findViewById(R.id.toolbar).performClick();
        assertTrue(screen.isFinishing());
    }
}
