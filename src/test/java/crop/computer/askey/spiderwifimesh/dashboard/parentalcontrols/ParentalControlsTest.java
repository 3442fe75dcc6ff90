/*
 * Exercises the parental-control screens against the network SeededNetwork starts: the
 * blocked-device list in PCActivity, choosing a device, the schedule editor in
 * ParentalControlActivity, pausing and swipe-deleting. setUp gives each test a fresh seeded
 * network and a PCActivity, and tearDown stops that network. The router's side is read through
 * SeededNetwork.reported()'s blk_clients array by blocked and schedule. Saves reach the router
 * asynchronously, so checks poll with SeededNetwork.waitFor. The touch helpers build raw
 * MotionEvents so the rows, the swipe and the schedule grid get real gestures.
 */
package crop.computer.askey.spiderwifimesh.dashboard.parentalcontrols;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.SeededNetwork;
import crop.computer.askey.spiderwifimesh.dashboard.model.BlkClient;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttDesired.ChangeDesiredData;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlsTest {
    /**
     * MAC of the only device blocked in the seed; it is the first list row, and
     * openScheduleOfKidTablet asserts it.
     */
    private static final String KID_TABLET = "aa:bb:cc:00:00:03";
    /**
     * MAC of the unblocked device named Phone, which the add test blocks.
     */
    private static final String PHONE = "aa:bb:cc:00:00:01";
    /**
     * Replaced by a freshly built PCActivity in the add test, and list() then reads the new one.
     */
    private PCActivity pc;
    /**
     * The user preferences SeededNetwork.start returns; the stored-mode test waits on the
     * blk_client_list kept there.
     */
    private SharedPreferences userPref;

    @Before
    public void setUp() throws Exception {
        // The network is started first so the activity built next loads the seeded blocked list.
        userPref = SeededNetwork.start();
        pc = Robolectric.buildActivity(PCActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        SeededNetwork.stop();
    }

    private RecyclerView list() {
        // Idles the main looper first so pending adapter updates are laid out before the
        // RecyclerView's children are read.
        shadowOf(Looper.getMainLooper()).idle();
        return pc.findViewById(R.id.rc_device_list);
    }

    /** The router's blocked client with this MAC, or null. */
    private static JSONObject blocked(String mac) throws Exception {
        // Reads the reported state on every call, so it sees the router's latest list, and returns
        // the first entry whose blk_mac matches.
        JSONArray blk = SeededNetwork.reported().getJSONArray("blk_clients");
        for (int i = 0; i < blk.length(); i++) {
            if (blk.getJSONObject(i).getString("blk_mac").equals(mac)) return blk.getJSONObject(i);
        }
        return null;
    }

    /**
     * Copies the first seven entries of blk_sch for comparison with ScheduleView.getSchedule; a
     * shorter array throws JSONException.
     */
    private static int[] schedule(JSONObject blk) throws Exception {
        int[] skd = new int[7];
        for (int i = 0; i < 7; i++) skd[i] = blk.getJSONArray("blk_sch").getInt(i);
        return skd;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now, and the last argument is a meta state of 0.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * A down and an up at the same point, with no move in between.
     */
    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    private ParentalControlActivity openScheduleOfKidTablet() {
        // Taps row 0 at (60, 20); the started intent must carry the Kid Tablet MAC, and the editor
        // is built from it.
        tap(list().getChildAt(0), 60, 20);
        Intent open = shadowOf(pc).getNextStartedActivity();
        assertEquals(KID_TABLET, open.getStringExtra("intent_device_mac"));
        // Robolectric records started intents instead of launching them, so the editor is built
        // here from the captured intent.
        return Robolectric.buildActivity(ParentalControlActivity.class, open).setup().get();
    }

    /**
     * Fires the toolbar's save menu item as a tap on it would.
     */
    private static void save(ParentalControlActivity screen) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
    }

    @Test
    public void deviceIsAddedWithASchedule() throws Exception {
        // The seed holds one blocked device, so the list starts with a single row.
        assertEquals(1, list().getChildCount());
        FloatingActionsMenu fab = pc.findViewById(R.id.fab);
        // The add button is found by its type among the floating menu's children.
        for (int i = 0; i < fab.getChildCount(); i++) {
            if (fab.getChildAt(i) instanceof AddFloatingActionButton) fab.getChildAt(i).performClick();
        }
        Intent select = shadowOf(pc).getNextStartedActivity();
        SelectDeviceActivity selectDevice = Robolectric.buildActivity(SelectDeviceActivity.class, select).setup().get();
        ListView devices = selectDevice.findViewById(R.id.lv_noBlkClient);
        // populateItems makes the ListView create its rows so getChildAt works; two unblocked
        // devices are offered.
        shadowOf(devices).populateItems();
        assertEquals(2, devices.getCount());
        // Row order is not fixed, so the Phone row is chosen by name: index 0 if the first row
        // reads Phone, else 1.
        int phone = ((TextView) devices.getChildAt(0).findViewById(R.id.txt_device_name)).getText().toString().equals("Phone") ? 0 : 1;
        shadowOf(devices).performItemClick(phone);
        Intent open = shadowOf(selectDevice).getNextStartedActivity();
        final ParentalControlActivity screen = Robolectric.buildActivity(ParentalControlActivity.class, open).setup().get();
        assertEquals("Phone", ((TextView) screen.findViewById(R.id.tv_deviceName)).getText().toString());
        // A newly chosen device starts in the On schedule mode.
        assertEquals("On schedule", ((TextView) screen.findViewById(R.id.tv_blockMode)).getText().toString());

        // block one more cell of the schedule grid (it lays itself out when drawn)
        ScheduleView grid = screen.findViewById(R.id.skdv_guest_wifi);
        // Drawing once onto an offscreen bitmap makes the grid lay out its cells, which the tap
        // below relies on.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] before = grid.getSchedule();
        // The test takes the grid as 7 columns over 80% of its width and 12 rows over 85% of its
        // height.
        float cellW = grid.getWidth() * 0.8f / 7, cellH = grid.getHeight() * 0.85f / 12;
        // x is 4.75 cell widths and y is 2 cell heights; for example, a 700 by 600 grid gives
        // cellW 80 and cellH 42.5, so the tap lands at (380, 85).
        tap(grid, cellW * 1.25f + cellW * 3.5f, cellH * 1.5f + cellH * 0.5f);
        final int[] edited = grid.getSchedule();
        assertFalse(Arrays.equals(before, edited));

        save(screen);
        // once the router has it, the screen goes back to the list
        final Intent[] back = new Intent[1];
        SeededNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity consumes the intent, so it is kept the first time it is
                // non-null.
                return (back[0] = shadowOf(screen).getNextStartedActivity()) != null;
            }
        });
        assertEquals(PCActivity.class.getName(), back[0].getComponent().getClassName());
        // The router stores the mode in lower case and the exact edited schedule.
        assertEquals("on schedule", blocked(PHONE).getString("blk_mode"));
        assertTrue(Arrays.equals(edited, schedule(blocked(PHONE))));
        // A new PCActivity reloads the list, which now shows two rows.
        pc = Robolectric.buildActivity(PCActivity.class).setup().get();
        assertEquals(2, list().getChildCount());
    }

    @Test
    public void blockModeIsChosen() throws Exception {
        ParentalControlActivity screen = openScheduleOfKidTablet();
        screen.findViewById(R.id.lLay_blockMode).performClick();
        Dialog modes = ShadowDialog.getLatestDialog();
        // Picking today must close the dialog, show For today and hide the schedule grid.
        modes.findViewById(R.id.rbtn_today).performClick();
        assertFalse(modes.isShowing());
        assertEquals("For today", ((TextView) screen.findViewById(R.id.tv_blockMode)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.skdv_guest_wifi).getVisibility());

        save(screen);
        SeededNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return blocked(KID_TABLET).getString("blk_mode").equals("for today");
            }
        });
        // blk_date is saved as today's month and day in MM:dd form.
        assertEquals(new SimpleDateFormat("MM:dd").format(new Date()), blocked(KID_TABLET).getString("blk_date"));
    }

    @Test
    public void saveKeepsTheStoredModeShown() throws Exception {
        // the router holds Kid Tablet blocked for an earlier day
        final String today = new SimpleDateFormat("MM:dd").format(new Date());
        // Picks an earlier day that differs from today so the save must rewrite it; on 01:01 it
        // takes 01:02 instead.
        String earlier = today.equals("01:01") ? "01:02" : "01:01";
        ArrayList<BlkClient> stored = PreferencesUtils.getBlkClientListSpfs(userPref, "blk_client_list");
        // Index 0 is taken to be Kid Tablet, the only blocked device in the seed.
        stored.get(0).blk_mode = "for today";
        stored.get(0).blk_date = earlier;
        // Sent to the router through ChangeDesiredData; the wait holds until the updated list has
        // come back into preferences.
        new ChangeDesiredData(RuntimeEnvironment.getApplication()).setBlkClients(stored);
        SeededNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return userPref.getString("blk_client_list", "").contains("for today");
            }
        });
        ParentalControlActivity screen = openScheduleOfKidTablet();
        assertEquals("For today", ((TextView) screen.findViewById(R.id.tv_blockMode)).getText().toString());

        // Saving without touching the mode must keep for today and move blk_date to today.
        save(screen);
        SeededNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return blocked(KID_TABLET).getString("blk_date").equals(today);
            }
        });
        assertEquals("for today", blocked(KID_TABLET).getString("blk_mode"));
    }

    @Test
    public void blockedDeviceIsPaused() throws Exception {
        // The seeded row's switch starts checked; one click must set blk_pause on the router and
        // leave the switch unchecked.
        Switch pause = list().getChildAt(0).findViewById(R.id.sw_pause);
        assertTrue(pause.isChecked());
        pause.performClick();
        SeededNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return blocked(KID_TABLET).getBoolean("blk_pause");
            }
        });
        assertFalse(((Switch) list().getChildAt(0).findViewById(R.id.sw_pause)).isChecked());
    }

    @Test
    public void blockedDeviceIsDeletedBySwiping() throws Exception {
        RecyclerView list = list();
        View row = list.getChildAt(0);
        // The swipe starts 10 px from the row's right edge, at its vertical middle.
        float y = row.getTop() + row.getHeight() / 2f, right = row.getWidth() - 10;
        touch(list, MotionEvent.ACTION_DOWN, right, y);
        // Moves left in 10 px steps over 200 px before lifting, which must reveal the row's delete
        // view.
        for (float x = right - 10; x >= right - 200; x -= 10) touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, right - 200, y);
        View delete = row.findViewById(R.id.txt_delete);
        assertTrue(delete.isShown());
        // Tapping back at the starting point hits the revealed delete view and removes the device.
        tap(list, right, y);

        // Waits first for the router to drop the entry, then for the empty-list text to show.
        SeededNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return blocked(KID_TABLET) == null;
            }
        });
        SeededNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pc.findViewById(R.id.txt_noDevice).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void emptyScheduleIsRefused() throws Exception {
        // Snapshot of the router's entry, compared as text at the end.
        String before = blocked(KID_TABLET).toString();
        ParentalControlActivity screen = openScheduleOfKidTablet();
        // Clearing every hour leaves nothing to block, so save must show a warning instead of
        // saving.
        screen.findViewById(R.id.btn_clean).performClick();
        save(screen);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertTrue(warning.isShowing());
        assertEquals("Select at least one hour to block before saving.",
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // Half a second plus an idle gives any stray save time to reach the router before the
        // unchanged entry is asserted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, blocked(KID_TABLET).toString());
    }
}
