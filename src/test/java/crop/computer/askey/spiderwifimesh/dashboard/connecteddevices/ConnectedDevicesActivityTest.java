/*
 * Drives ConnectedDevicesActivity and DeviceInfoActivity against the seeded network. setUp starts
 * SeededNetwork, which waits until MqttControlService has stored the client list, and only then
 * opens the device list; tearDown destroys the service. Tests read the list through rows(), press
 * the sort and filter buttons, and open a device's detail screen with a tap. They check that edits
 * land in the user preferences under the device's MAC, and that both screens follow changes
 * written to client_list.
 */
package crop.computer.askey.spiderwifimesh.dashboard.connecteddevices;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LevelListDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.SeededNetwork;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectedDevicesActivityTest {
    private SharedPreferences userPref;
    private ActivityController<ConnectedDevicesActivity> controller;
    private ConnectedDevicesActivity activity;

    @Before
    public void setUp() throws Exception {
        // The returned preferences are the file the screens read, so tests can check what was
        // saved there and write client lists into it.
        userPref = SeededNetwork.start();
        // Built only after start() returns, so the client list is already stored when the screen
        // is created.
        controller = Robolectric.buildActivity(ConnectedDevicesActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        SeededNetwork.stop();
    }

    /** The rows on screen: device names and node headers. */
    private List<String> rows() {
        // Idles the main looper first so pending adapter updates reach the RecyclerView, then
        // reads only the children laid out now.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rc_device_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txt_device_name);
            // Device rows carry txt_device_name; a row without it is taken as a node header, and
            // its txt_title is read instead.
            rows.add((name != null ? name : (TextView) list.getChildAt(i).findViewById(R.id.txt_title)).getText().toString());
        }
        return rows;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void devicesSortAToZAndByNode() {
        // A to Z is selected on opening, listing the three seeded devices by name.
        assertTrue(activity.findViewById(R.id.ibtn_sort_by_az).isSelected());
        assertEquals(Arrays.asList("Guest Laptop", "Kid Tablet", "Phone"), rows());

        click(R.id.ibtn_sort_by_mesh);
        // Sorted by node, each node's header comes before its devices: Living Room with Phone and
        // Guest Laptop, then Bedroom with Kid Tablet.
        assertEquals(Arrays.asList("Living Room", "Phone", "Guest Laptop", "Bedroom", "Kid Tablet"), rows());

        click(R.id.ibtn_sort_by_az);
        assertEquals(Arrays.asList("Guest Laptop", "Kid Tablet", "Phone"), rows());
    }

    @Test
    public void devicesFilterByGuestAndByParentalControl() {
        click(R.id.ibtn_filter_by_guest_wifi);
        assertEquals(Arrays.asList("Guest Laptop"), rows());
        assertTrue(activity.findViewById(R.id.ibtn_filter_by_guest_wifi).isSelected());

        // Only Kid Tablet remains, without Guest Laptop and without an empty list, so the parental
        // filter replaces the guest filter instead of adding to it or narrowing it.
        click(R.id.ibtn_filter_by_parental_control);
        assertEquals(Arrays.asList("Kid Tablet"), rows());
    }

    @Test
    public void deviceIsRenamedAndItsTypeChanged() {
        // tap the row of "Phone" (the third, A to Z)
        View row = ((RecyclerView) activity.findViewById(R.id.rc_device_list)).getChildAt(2);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 80 ms apart make a tap the row takes as a click.
        // Child 2 is Phone because the list opens sorted A to Z.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 60, 20, 0));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("aa:bb:cc:00:00:01", open.getStringExtra(ConnectedDevicesActivity.EXTRA_CLIENT_MAC));
        // The list is paused and stopped as if left for the detail screen, so the later
        // restart().resume() shows what that screen changed.
        controller.pause().stop();

        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class, open).setup().get();
        EditText name = info.findViewById(R.id.txt_device_detail_name);
        assertEquals("Phone", name.getText().toString());
        name.performClick();
        name.setText("Dad's phone");
        // IME_ACTION_DONE commits the typed name, which is stored at once under the MAC followed
        // by "name".
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Dad's phone", userPref.getString("aa:bb:cc:00:00:01name", null));

        info.findViewById(R.id.lLay_deviceType).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.lv_picker).getVisibility());
        ((NumberPicker) info.findViewById(R.id.numberPicker1)).setValue(8);
        // Tapping the gray area closes the picker and commits its value: 8 appears as "PC/Mac" and
        // is stored under the MAC followed by "type".
        info.findViewById(R.id.lv_grayPart).performClick();
        assertEquals(View.INVISIBLE, info.findViewById(R.id.lv_picker).getVisibility());
        assertEquals("PC/Mac", ((TextView) info.findViewById(R.id.txt_device_detail_type)).getText().toString());
        assertEquals(8, userPref.getInt("aa:bb:cc:00:00:01type", 0));

        controller.restart().resume();
        // Back on the list, the new name sorts first, since "Dad's phone" comes before "Guest
        // Laptop" from A to Z.
        assertEquals(Arrays.asList("Dad's phone", "Guest Laptop", "Kid Tablet"), rows());
    }

    @Test
    public void signalBarsComeBackWhenADeviceIsOnlineAgain() throws Exception {
        // Opens Kid Tablet's detail screen directly, without a tap on the list.
        Intent open = new Intent(activity, DeviceInfoActivity.class)
                .putExtra(ConnectedDevicesActivity.EXTRA_CLIENT_MAC, "aa:bb:cc:00:00:03");
        controller.pause().stop();
        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class, open).setup().get();
        ImageView signal = info.findViewById(R.id.img_wifi_signal);
        final TextView description = info.findViewById(R.id.txt_device_detail_signal_description);
        // While the device is in the seeded client list, its signal icon is a level-list drawable.
        assertTrue(signal.getDrawable() instanceof LevelListDrawable);

        // the blocked Kid Tablet leaves the router's client list, then comes back
        String online = userPref.getString("client_list", null);
        // The parsed list with Kid Tablet's entries taken out; the walk goes backward so each
        // removal leaves the entries still to check in place.
        final ArrayList<Client> clients = PreferencesUtils.getClientListSpfs(userPref, "client_list");
        for (int i = clients.size() - 1; i >= 0; i--) {
            if (clients.get(i).getMac().equals("aa:bb:cc:00:00:03")) clients.remove(i);
        }
        SeededNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // written again should a late shadow read of the seeded network overwrite it
                if (description.getText().toString().equals("Offline")) return true;
                PreferencesUtils.saveClientListSpfs(userPref, clients, "client_list");
                return false;
            }
        });

        // Writing the saved JSON back puts Kid Tablet online again; one idle is enough for the
        // screen to show "Good" and the level-list icon once more.
        userPref.edit().putString("client_list", online).apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Good", description.getText().toString());
        assertTrue(signal.getDrawable() instanceof LevelListDrawable);
    }
}
