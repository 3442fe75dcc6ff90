package crop.computer.askey.spiderwifimesh.dashboard;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.melreza.sdk.standin.StandInCloud;
import com.melreza.webservice.sdk.model.ServicePreference;
import com.melreza.webservice.sdk.model.auth.v3.OAuthResultModel;

import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandIns;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test fixture: the user of the seed standin/one_network.json signed in as LogInActivity leaves it
 * (tokens, account, chosen network), and the host's side of binding MqttControlService.
 */
public class SignedInNetwork {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The "com.file.user" preferences: the chosen network is written here, and awaitShadow() looks
     * here for the stored node count.
     */
    public final SharedPreferences userPref = app.getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
    public final StandInCloud.Device device;
    /**
     * Null until serviceBindable() runs; close() checks for that, so a test that never binds still
     * tears down.
     */
    private ServiceController<MqttControlService> service;
    /**
     * Every screen opened through open(), kept so close() can pause each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * When firstLaunch is true, the FIRST_LAUNCH flag is left unwritten. When it is false, the
     * flag is stored as false, so HomeActivity opens without sending the user to onboarding.
     */
    public SignedInNetwork(boolean firstLaunch) {
        // each test is a new app process
        MqttControlService.isMqttConnected = false;
        StandIns.start();
        // The seed path is set as a system property before reset(); close() clears both, so the
        // next test starts from its own seed.
        System.setProperty("standin.cloud", getClass().getResource("/standin/one_network.json").getPath());
        StandInCloud.reset();
        StandInCloud cloud = StandInCloud.get();
        StandInCloud.Account account = cloud.accounts.get("home@example.com");
        // Maps the token to the account's user id, so requests carrying token-home, the token
        // stored just below, are taken as this user.
        cloud.accessTokens.put("token-home", account.userId);
        // The account's first device becomes the chosen network; get(0) throws if the seed gives
        // the account no device.
        device = cloud.devicesOf(account.userId).get(0);

        OAuthResultModel tokens = new OAuthResultModel();
        tokens.setAccessToken("token-home");
        ServicePreference.updateAuthV3UserData(app, tokens);
        UserPreference.setAccountInfo(app, account.userId, account.email, account.password);
        PreferencesUtils.saveStringSpfs(userPref, "module", device.model);
        PreferencesUtils.saveStringSpfs(userPref, "uuid", device.uniqueId);
        PreferencesUtils.saveStringSpfs(userPref, "device_id", device.deviceId);
        PreferencesUtils.saveStringSpfs(userPref, "device_display_name", device.displayName);
        if (!firstLaunch)
            PreferencesUtils.saveBooleanSpfs(userPref, PreferencesUtils.FIRST_LAUNCH, false);
    }

    /** What Android does for bindService(MqttControlService, BIND_AUTO_CREATE): create it and hand over its binder. */
    public void serviceBindable() {
        // create() runs onCreate only and does not bind, so the binder is fetched from onBind by
        // hand below.
        service = Robolectric.buildService(MqttControlService.class).create();
        Intent intent = new Intent(app, MqttControlService.class);
        // Registers the component and binder that a bindService call for this intent receives; the
        // screen's binding is answered with this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MqttControlService.class), service.get().onBind(intent));
    }

    /** Waits until the service has connected MQTT and stored the shadow. */
    public void awaitShadow() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // mesh_node_number reads 0 until a node count is stored there, so a count above 0
                // stands for the stored shadow.
                return MqttControlService.isMqttConnected && userPref.getInt("mesh_node_number", 0) > 0;
            }
        });
    }

    /** Opens the screen as the user reaches it; close() leaves it again (its receivers outlive the test otherwise). */
    public <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume, as reaching it on a device
        // would.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    public void close() {
        // Screens are paused before the service is destroyed; they are neither stopped nor
        // destroyed.
        for (ActivityController<?> controller : opened) controller.pause();
        if (service != null) service.destroy();
        System.clearProperty("standin.cloud");
        StandInCloud.reset();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 300 times, each round a main-looper idle and a 50 ms sleep, about 15 s in
        // all. The loop ends quietly on timeout; the last idle and the final check decide the
        // result, so a condition that turns true during that idle still passes.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }
}
