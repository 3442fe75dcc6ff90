package crop.computer.askey.spiderwifimesh.dashboard.home.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.melreza.sdk.standin.StandInCloud;

import crop.computer.askey.spiderwifimesh.MyProgressBar;
import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.home.SignedInHome;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * JUnit makes a new test instance for each test, so the constructor seeds the cloud and
     * preferences again every time.
     */
    private final SignedInHome phone = new SignedInHome();

    @After
    public void close() {
        phone.close();
    }

    /**
     * Reads the txt_msg text of a list child; children exist only for rows the list has laid out.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.txt_msg)).getText().toString();
    }

    @Test
    public void aboutShowsTheRoutersFirmwareVersionAndTheAppVersion() throws Exception {
        AboutActivity about = phone.open().menu(R.id.menu_about, AboutActivity.class);

        ListView list = about.findViewById(R.id.lv_about);
        // Row 0 holds the router firmware version, which the firmware screen repeats below, and
        // row 1 the app version.
        assertEquals("1.0.7", row(list, 0));
        assertEquals("1.0.0", row(list, 1));
    }

    @Test
    public void firmwareShowsTheRouterAndItsAutoUpdateSwitchReachesTheRouter() throws Exception {
        AboutActivity about = phone.open().menu(R.id.menu_about, AboutActivity.class);
        ListView list = about.findViewById(R.id.lv_about);
        // Tapping row 0 must start FirmwareActivity, which next() asserts.
        shadowOf(list).performItemClick(0);
        FirmwareActivity firmware = phone.next(about, FirmwareActivity.class);

        assertEquals("AP5640W", ((TextView) firmware.findViewById(R.id.txt_model)).getText().toString());
        assertEquals("1.0.7", ((TextView) firmware.findViewById(R.id.txt_version)).getText().toString());
        assertEquals("2018-03-02", ((TextView) firmware.findViewById(R.id.txt_time)).getText().toString());
        final Switch autoUpdate = firmware.findViewById(R.id.sw_autoUpdate);
        assertFalse(autoUpdate.isChecked());

        autoUpdate.performClick();
        // The switch is taken as sent once the app stores "auto_upgrade_fw"; the router's reported
        // state is then checked.
        SignedInHome.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return phone.userPref.getBoolean("auto_upgrade_fw", false);
            }
        });
        assertTrue(StandInCloud.get().devices.get("device-home").reported.getBoolean("auto_fw_update"));
        assertTrue(autoUpdate.isChecked());
    }

    @Test
    public void firmwareShowsAnAutoUpdateChangedElsewhereWithoutSendingIt() throws Exception {
        phone.open();
        // Built directly, so it is not in the phone's screen list and is torn down at the end of
        // this test.
        ActivityController<FirmwareActivity> firmware = Robolectric.buildActivity(FirmwareActivity.class).setup();
        firmware.pause();
        // the router reports it meanwhile, in its shadow too, so that a later shadow read stores the same
        synchronized (StandInCloud.get()) {
            StandInCloud.get().devices.get("device-home").reported.put("auto_fw_update", true);
        }
        // Waits until no thread has a frame from MqttControlService or its nested classes (the
        // prefix also matches names with "$"), so no service work is in flight.
        SignedInHome.waitFor(new Callable<Boolean>() {  // a read from the start would store what it read before
            public Boolean call() {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
                    for (StackTraceElement frame : stack)
                        if (frame.getClassName().startsWith(MqttControlService.class.getName())) return false;
                return true;
            }
        });
        // commit() writes synchronously, so the flag is set before resume() reads it.
        phone.userPref.edit().putBoolean("auto_upgrade_fw", true).commit();
        firmware.resume();

        assertTrue(((Switch) firmware.get().findViewById(R.id.sw_autoUpdate)).isChecked());
        // Passes only if no progress dialog is showing, which means resume did not start a send.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MyProgressBar && ShadowDialog.getLatestDialog().isShowing());
        // Torn down by hand because close() does not know this controller.
        firmware.pause().stop().destroy();
    }
}
