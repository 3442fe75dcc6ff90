/*
 * Drives SpeedTestActivity under Robolectric. The phone is put on the mesh through SignedInHome
 * and shadowed Wi-Fi and location services. The run button is pressed, a location fix is fed in,
 * and the main looper is pumped until the start label shows its run text again. Results are read
 * from the text views, from the SpeedTestServer.uploadedBytes counter and from the user
 * preferences SignedInHome exposes. The phone field links phoneOnTheMesh to the @After hook, which
 * closes it only when a test opened it. PingProcess is also tested on its own, and a start without
 * permission checks the permission request.
 */
package crop.computer.askey.spiderwifimesh.dashboard.meshnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.home.SignedInHome;
import crop.computer.askey.spiderwifimesh.dashboard.meshnetwork.speedTest.PingProcess;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import standin.SpeedTestServer;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SpeedTestActivityTest {
    /**
     * The Robolectric application; its shadow grants permissions, and its Wi-Fi and location
     * services are the ones each test shapes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Set only by phoneOnTheMesh, so tests that never call it leave it null, which close() checks
     * before closing.
     */
    private SignedInHome phone;

    @After
    public void close() {
        if (phone != null) phone.close();
    }

    /**
     * setup() takes the activity through create, start and resume, then the looper is idled so
     * work posted during startup has run before the activity is returned.
     */
    private SpeedTestActivity start() {
        ActivityController<SpeedTestActivity> c = Robolectric.buildActivity(SpeedTestActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** The phone on the mesh (its address is a client of a node), with location granted and on. */
    private LocationManager phoneOnTheMesh() throws Exception {
        // Kept in the field so the @After hook can close it even when an assertion fails later in
        // the test.
        phone = new SignedInHome().open();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The activity matches this Wi-Fi address against the mesh's clients; the first test
        // expects that match to save the node named Living Room.
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("192.168.1.10"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched on so location counts as enabled; the returned manager lets
        // tests push fixes and inspect its listeners.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return lm;
    }

    @Test
    public void measuresPingDownloadAndUploadAgainstTheServerAndSavesTimeAndNode() throws Exception {
        LocationManager lm = phoneOnTheMesh();
        // The upload counter is static and accumulates across runs, so only differences are
        // asserted: 1,000,000 bytes after one run and 2,000,000 after two.
        long uploadedBefore = SpeedTestServer.uploadedBytes;
        SharedPreferences userPref = phone.userPref;

        // Reaches the speed test the way a user does, through MeshNetworkActivity's button;
        // phone.next returns the activity that click started.
        MeshNetworkActivity mesh = phone.start(new Intent(app, MeshNetworkActivity.class), MeshNetworkActivity.class);
        mesh.findViewById(R.id.btn_speed_test).performClick();
        SpeedTestActivity activity = phone.next(mesh, SpeedTestActivity.class);
        activity.findViewById(R.id.pb_run_speed_test).performClick();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(25.03);
        fix.setLongitude(121.56);
        // The run waits for a location, and this simulated fix delivered to the waiting listener
        // lets the measurement go ahead.
        shadowOf(lm).simulateLocation(fix);

        TextView ping = activity.findViewById(R.id.txt_pin);
        TextView upload = activity.findViewById(R.id.txt_internet_upload_speed);
        TextView start = activity.findViewById(R.id.txt_start_speed);
        // Polls for up to 60 seconds, sleeping 100 ms and draining the main looper each round,
        // until the start label reads the run text, which marks a finished run; a timeout only
        // ends the loop, and the assertions below decide the result.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline
                && !start.getText().toString().equals(activity.getString(R.string.activity_speed_test_btn_run_speed_test))) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The ping text must look like "Ping: 12.5"; the message argument shows the actual text
        // when it does not.
        assertTrue(ping.getText().toString(), ping.getText().toString().matches("Ping: \\d+\\.\\d+"));
        TextView download = activity.findViewById(R.id.txt_internet_download_speed);
        assertTrue(Double.parseDouble(download.getText().toString()) > 0);
        assertTrue(Double.parseDouble(upload.getText().toString()) > 0);
        assertEquals(1000000, SpeedTestServer.uploadedBytes - uploadedBefore);
        assertEquals("Living Room", PreferencesUtils.getStringSpfs(userPref, "speed_test_node"));
        // The saved time is precise to the minute, as a year-month-day date and hours:minutes
        // separated by a space.
        assertTrue(PreferencesUtils.getStringSpfs(userPref, "speed_test_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        // another run with no cached fix starts on the next fresh one (the first press after a run
        // only resets the button)
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        activity.findViewById(R.id.pb_run_speed_test).performClick();
        // This second press starts the run, which has no last known location and so waits for the
        // fix sent next.
        activity.findViewById(R.id.pb_run_speed_test).performClick();
        shadowOf(lm).simulateLocation(fix);
        final TextView button = start;
        final String run = activity.getString(R.string.activity_speed_test_btn_run_speed_test);
        SignedInHome.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return button.getText().toString().equals(run);
            }
        });
        // Another full upload adds 1,000,000 bytes, which shows the second run really measured
        // instead of only resetting.
        assertEquals(2000000, SpeedTestServer.uploadedBytes - uploadedBefore);
    }

    @Test
    public void cancellingOrLeavingBeforeAFixArrivesStopsTheLocationUpdates() throws Exception {
        LocationManager lm = phoneOnTheMesh();
        // Built directly rather than through phone.start, because only the button press and its
        // listener registration matter here.
        ActivityController<SpeedTestActivity> c = Robolectric.buildActivity(SpeedTestActivity.class).setup();
        c.get().findViewById(R.id.pb_run_speed_test).performClick();
        // With permission granted and providers on, a press registers a location listener while it
        // waits for a fix.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        c.get().findViewById(R.id.pb_run_speed_test).performClick();  // cancel
        // A press during that wait cancels and must remove the listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        c.get().findViewById(R.id.pb_run_speed_test).performClick();
        // Pressing again registers a new listener, so the next check covers teardown and not
        // cancel; no fix is ever sent here.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // Pausing, stopping and destroying the activity must also unregister the waiting listener.
        c.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aFailedPingAfterASuccessfulOneIsNotReachable() throws Exception {
        // PingProcess is tested alone: first a ping of the loopback host, then one with an empty
        // host on the same object.
        PingProcess ping = new PingProcess("127.0.0.1");
        ping.ping();
        assertTrue(ping.isReachable());
        // Reusing the object checks that a failure overwrites the reachable flag and the time from
        // the earlier success: the error state reads Error:2, and the time is -1.
        ping.setHost("");
        ping.ping();
        assertEquals("Error:2", ping.getErrorState());
        assertFalse(ping.isReachable());
        assertEquals(-1, ping.getPingTime(), 0);
    }

    @Test
    public void withoutLocationPermissionItAsksForIt() {
        // phoneOnTheMesh is not called, so no permission is granted, and starting must request
        // fine and then coarse location in that order.
        SpeedTestActivity activity = start();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
