package crop.computer.askey.spiderwifimesh.dashboard;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.melreza.sdk.standin.StandInCloud;
import com.melreza.webservice.sdk.model.ServicePreference;
import com.melreza.webservice.sdk.model.auth.v3.OAuthResultModel;

import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.concurrent.Callable;

import standin.StandIns;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test set-up: the stand-in cloud seeded with one account and its installed network
 * (src/test/resources/standin/devices_network.json), that account signed in, the host stand-ins
 * running, and MqttControlService started as the dashboard starts it, until it has stored the network.
 */
public final class SeededNetwork {
    public static final String EMAIL = "devices@example.com";
    public static final String DEVICE_ID = "device-devices-1";

    private static ServiceController<MqttControlService> service;

    private SeededNetwork() {
    }

    public static SharedPreferences start() throws Exception {
        // Set before reset() so the reset cloud is seeded from this file.
        System.setProperty("standin.cloud", new File("src/test/resources/standin/devices_network.json").getAbsolutePath());
        StandInCloud.reset();
        startStandIns();
        StandInCloud.Account account = StandInCloud.get().accounts.get(EMAIL);
        // Maps the token the app will present to the seeded account's user.
        StandInCloud.get().accessTokens.put("token-devices", account.userId);
        Application app = RuntimeEnvironment.getApplication();
        OAuthResultModel token = new OAuthResultModel();
        token.setAccessToken("token-devices");
        ServicePreference.updateAuthV3UserData(app, token);
        UserPreference.setAccountInfo(app, account.userId, EMAIL, account.password);
        // the network that logging in picks (LogInActivity)
        final SharedPreferences userPref = app.getSharedPreferences("com.file.user", 0);
        StandInCloud.Device device = StandInCloud.get().devices.get(DEVICE_ID);
        userPref.edit().putString("module", device.model).putString("uuid", device.uniqueId)
                .putString("device_id", device.deviceId).putString("device_display_name", device.displayName).commit();

        // The flag is static and outlives earlier tests. Clearing it makes the wait below see only
        // this run's connection.
        MqttControlService.isMqttConnected = false;
        service = Robolectric.buildService(MqttControlService.class).create();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both must hold: MQTT connected and the client list written, so tests start with
                // the network stored.
                return MqttControlService.isMqttConnected && userPref.contains("client_list");
            }
        });
        return userPref;
    }

    /** The broker's port may still be held by another run on this machine: wait for it. */
    private static void startStandIns() throws InterruptedException {
        // At most 101 tries, 3 s apart, so about 5 minutes before the last failure is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                StandIns.start();
                return;
            } catch (RuntimeException e) {
                if (attempt == 100) throw e;
                Thread.sleep(3000);
            }
        }
    }

    public static void stop() {
        if (service != null) {
            service.destroy();
            // Nulled so a second stop() does nothing.
            service = null;
        }
    }

    /** The router's reported state as the stand-in cloud holds it. */
    public static JSONObject reported() {
        // Held on the cloud instance, so anything else synchronizing on it cannot run during the
        // lookup.
        synchronized (StandInCloud.get()) {
            return StandInCloud.get().devices.get(DEVICE_ID).reported;
        }
    }

    /** Runs the main looper until the condition holds (at most 30 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            // The deadline is checked only after the condition fails, so a condition that holds on
            // the first call never times out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idle runs the work posted to the main thread. The sleep gives background threads
            // time to deliver.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Drains whatever the change that satisfied the condition posted, so callers see the
        // screen updated.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
