package crop.computer.askey.spiderwifimesh.dashboard.meshnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.model.Network;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import standin.SpeedTestServer;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {
    private static final String SHADOW = "{\"state\":{\"reported\":{\"mesh_grpName\":\"Home\",\"online\":true,"
            + "\"mesh_node\":[{\"device_unique\":\"node-1\",\"room\":\"Living Room\",\"type\":\"CAP\","
            + "\"conn_clients\":[{\"mac\":\"aa:bb:cc:00:00:01\",\"name\":\"Phone\",\"ip\":\"192.168.1.10\"}]}]}}}";

    private final Application app = RuntimeEnvironment.getApplication();

    private SpeedTestActivity start() {
        ActivityController<SpeedTestActivity> c = Robolectric.buildActivity(SpeedTestActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    @Test
    public void measuresPingDownloadAndUploadAgainstTheServerAndSavesTimeAndNode() throws Exception {
        SpeedTestServer.start();
        long uploadedBefore = SpeedTestServer.uploadedBytes;
        SharedPreferences userPref = app.getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
        PreferencesUtils.saveMeshListSpfs(userPref, new Network(SHADOW).getMeshList(), "mesh_list");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("192.168.1.10"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        SpeedTestActivity activity = start();
        activity.findViewById(R.id.pb_run_speed_test).performClick();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(25.03);
        fix.setLongitude(121.56);
        shadowOf(lm).simulateLocation(fix);

        TextView ping = activity.findViewById(R.id.txt_pin);
        TextView upload = activity.findViewById(R.id.txt_internet_upload_speed);
        TextView start = activity.findViewById(R.id.txt_start_speed);
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline
                && !start.getText().toString().equals(activity.getString(R.string.activity_speed_test_btn_run_speed_test))) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(ping.getText().toString(), ping.getText().toString().matches("Ping: \\d+\\.\\d+"));
        TextView download = activity.findViewById(R.id.txt_internet_download_speed);
        assertTrue(Double.parseDouble(download.getText().toString()) > 0);
        assertTrue(Double.parseDouble(upload.getText().toString()) > 0);
        assertEquals(1000000, SpeedTestServer.uploadedBytes - uploadedBefore);
        assertEquals("Living Room", PreferencesUtils.getStringSpfs(userPref, "speed_test_node"));
        assertTrue(PreferencesUtils.getStringSpfs(userPref, "speed_test_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    }

    @Test
    public void withoutLocationPermissionItAsksForIt() {
        SpeedTestActivity activity = start();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
