/*
 * Runs MqttControlService against a cloud loaded from the one_network.json seed. signIn registers
 * a token for the seed account and stores it and the account where the app reads them. Each test
 * then creates the service and polls until it reports MQTT connected and preferences hold one
 * blocked client. Tests check what the service wrote to com.file.user, push a desired change,
 * delete the device, refresh early or count activation attempts in the log. tearDown destroys the
 * service and resets the cloud, and signIn clears the static connected flag, so tests share no
 * state.
 */
package crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melreza.sdk.standin.StandInCloud;
import com.melreza.webservice.sdk.model.ServicePreference;
import com.melreza.webservice.sdk.model.auth.v3.OAuthResultModel;

import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttDesired.ChangeDesiredData;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard's cloud chain: a signed-in user whose account holds a network (seed
 * standin/one_network.json) gets its shadow into "com.file.user", and a desired change comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttControlServiceTest {

    private Application app;
    private SharedPreferences userPref;
    /**
     * Kept so tearDown can destroy whatever service a test created; it stays null when none was.
     */
    private ServiceController<MqttControlService> service;

    @Before
    public void signIn() throws Exception {
        StandIns.start();
        // The property is set before reset so the cloud StandInCloud.get builds next is read from
        // this seed.
        System.setProperty("standin.cloud", getClass().getResource("/standin/one_network.json").getPath());
        StandInCloud.reset();
        StandInCloud cloud = StandInCloud.get();
        StandInCloud.Account account = cloud.accounts.get("home@example.com");
        // Maps token-home to the account's user id, so requests carrying that token act as this
        // user.
        cloud.accessTokens.put("token-home", account.userId);

        app = RuntimeEnvironment.getApplication();
        OAuthResultModel tokens = new OAuthResultModel();
        tokens.setAccessToken("token-home");
        // The token and the account details are stored where the app reads them, as a sign-in
        // would leave them.
        ServicePreference.updateAuthV3UserData(app, tokens);
        UserPreference.setAccountInfo(app, account.userId, account.email, account.password);
        userPref = app.getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
        // The flag is static, so without this reset a connection from an earlier test would
        // satisfy waitForNetwork at once.
        MqttControlService.isMqttConnected = false;
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        System.clearProperty("standin.cloud");
        StandInCloud.reset();
    }

    @Test
    public void chainStoresNetworkAndDesiredChangeComesBack() throws Exception {
        startAndWaitForNetwork();
        // Values taken from the network's shadow: node uuid, SSID, 2 nodes, 3 clients and the
        // group name.
        assertEquals("node-uuid-0001", userPref.getString("uuid", ""));
        assertEquals("HomeMesh", userPref.getString("network_ssid", ""));
        assertEquals(2, userPref.getInt("mesh_node_number", 0));
        assertEquals(3, userPref.getInt("mesh_client_number", 0));
        assertEquals("Home", userPref.getString("mesh_grpName", ""));

        // Sends a new Wi-Fi credential as a desired change; the wait passes only when all three
        // fields are back in preferences.
        new ChangeDesiredData(app).setWiFiCredential("NewMesh", "newpass123", "WPA");

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "NewMesh".equals(userPref.getString("network_ssid", ""))
                        && "newpass123".equals(userPref.getString("network_key", ""))
                        && "WPA".equals(userPref.getString("network_encryption", ""));
            }
        });
    }

    @Test
    public void unknownSavedDeviceFallsBackToTheDeviceList() throws Exception {
        // A saved uuid the cloud does not know must be replaced by the one found in the device
        // list.
        userPref.edit().putString("module", "AP5640W_AP5650W").putString("uuid", "node-gone").commit();
        startAndWaitForNetwork();
        assertEquals("node-uuid-0001", userPref.getString("uuid", ""));
    }

    @Test
    public void deletedDeviceEndsInShadowsNotExist() throws Exception {
        final List<String> messages = new ArrayList<>();
        // Registered before the service starts so no broadcast can be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("com.example.localbroadcasttest"));
        startAndWaitForNetwork();

        // With the device removed from the cloud, a refresh must end in the not-exist broadcast.
        StandInCloud.get().devices.remove("device-home");
        service.get().refresh();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return messages.contains(MqttControlService.BCST_SHADOWS_NOT_EXIT);
            }
        });
    }

    @Test
    public void refreshBeforeTheFirstLookupLooksTheDeviceUp() throws Exception {
        // Clears the static lookup result so refresh runs before any lookup has happened.
        ReflectionHelpers.setStaticField(MqttControlService.class, "deviceInfoResponse", null);
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions escaping background threads are collected instead of ending the run; the
        // earlier handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            service = Robolectric.buildService(MqttControlService.class).create();
            service.get().refresh();
            waitForNetwork();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Comparing with "[]" prints any collected throwables in the failure message.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void activationTheServerKeepsRejectingIsTriedFiveTimesMore() throws Exception {
        // A network of another model, as the network list may save it: the lookup finds it, the
        // activation (always for this app's model) does not.
        StandInCloud.get().devices.get("device-home").model = "AP5630W";
        // The saved module and uuid match the device, so the lookup finds it.
        userPref.edit().putString("module", "AP5630W").putString("uuid", "node-uuid-0001").commit();
        startAndWaitForNetwork();
        // Six logged attempts means the first activation plus five retries.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activations() >= 6;
            }
        });
        // About one more second of idling (20 rounds of 50 ms) must add no seventh attempt.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(6, activations());
    }

    /**
     * Counts entries logged under the MqttControlService tag whose message starts with "activate:
     * ".
     */
    private static int activations() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MqttControlService")) {
            if (item.msg.startsWith("activate: ")) count++;
        }
        return count;
    }

    private void startAndWaitForNetwork() throws Exception {
        service = Robolectric.buildService(MqttControlService.class).create();
        waitForNetwork();
    }

    private void waitForNetwork() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Ready means connected and one blocked client stored, the count the seed holds.
                return MqttControlService.isMqttConnected && userPref.getInt("blk_client_number", 0) == 1;
            }
        });
    }

    /**
     * Up to 600 polls 50 ms apart, about 30 seconds, idling the main looper each round so posted
     * callbacks run; a final check fails with "timed out".
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }
}
