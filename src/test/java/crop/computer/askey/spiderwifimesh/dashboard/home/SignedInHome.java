package crop.computer.askey.spiderwifimesh.dashboard.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import com.melreza.sdk.standin.StandInCloud;
import com.melreza.webservice.sdk.model.ServicePreference;
import com.melreza.webservice.sdk.model.auth.v3.OAuthResultModel;
import com.melreza.webservice.sdk.service.iot.AskeyIoTService;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandIns;

/**
 * The phone with the account of standin/two_networks.json signed in and the dashboard open: the
 * host stand-ins run, the Home network was picked before, the Android host binds HomeActivity to MqttControlService, and the first
 * network's shadow has arrived.
 */
public class SignedInHome {
    public final Application app = RuntimeEnvironment.getApplication();
    public final SharedPreferences userPref = app.getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
    public final StandInCloud.Account account;
    public HomeActivity home;
    private ServiceController<MqttControlService> service;

    public SignedInHome() {
        StandIns.start();
        System.setProperty("standin.cloud", getClass().getResource("/standin/two_networks.json").getPath());
        StandInCloud.reset();
        StandInCloud cloud = StandInCloud.get();
        account = cloud.accounts.get("home@example.com");
        cloud.accessTokens.put("token-home", account.userId);
        OAuthResultModel tokens = new OAuthResultModel();
        tokens.setAccessToken("token-home");
        ServicePreference.updateAuthV3UserData(app, tokens);
        UserPreference.setAccountInfo(app, account.userId, account.email, account.password);
        PreferencesUtils.saveBooleanSpfs(userPref, PreferencesUtils.FIRST_LAUNCH, false);
        // the network picked at an earlier sign-in
        PreferencesUtils.saveStringSpfs(userPref, "module", "AP5640W_AP5650W");
        PreferencesUtils.saveStringSpfs(userPref, "uuid", "node-uuid-0001");
    }

    /** Opens the dashboard and waits until the first network's shadow is stored. */
    public SignedInHome open() throws Exception {
        // a fresh app process: no MQTT client of an earlier test's application
        MqttControlService.isMqttConnected = false;
        Field client = AskeyIoTService.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
        service = Robolectric.buildService(MqttControlService.class).create();
        Intent bind = new Intent(app, MqttControlService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttControlService.class),
                service.get().onBind(bind));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MqttControlService.isMqttConnected && "Home".equals(userPref.getString("mesh_grpName", ""));
            }
        });
        return this;
    }

    /** Picks a toolbar menu entry of the dashboard and starts the screen it asks for. */
    public <T extends Activity> T menu(int itemId, Class<T> screen) {
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        return next(home, screen);
    }

    /** Starts the screen that the given activity has just asked for. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && intent.getComponent().getClassName().equals(screen.getName()));
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    public void close() {
        if (service != null) service.destroy();
        System.clearProperty("standin.cloud");
        StandInCloud.reset();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }
}
