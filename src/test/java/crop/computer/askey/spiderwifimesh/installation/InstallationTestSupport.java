package crop.computer.askey.spiderwifimesh.installation;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melreza.sdk.standin.StandInCloud;
import com.melreza.webservice.sdk.model.ServicePreference;
import com.melreza.webservice.sdk.model.auth.v3.OAuthResultModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.Callable;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.SignedInNetwork;
import crop.computer.askey.spiderwifimesh.dashboard.home.HomeActivity;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import standin.MeshNodeStandIn;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The phone and the signed-in user the installation tests start from. */
final class InstallationTestSupport {

    private InstallationTestSupport() {
    }

    /** A signed-in user with Bluetooth on and the scan permissions granted; returns the user id. */
    static String signedInPhone() {
        Application app = RuntimeEnvironment.getApplication();
        StandInCloud.reset();
        MeshNodeStandIn.reset();
        StandInCloud.Account account = StandInCloud.get().addAccount("user@example.com", "password1");
        account.confirmed = true;
        StandInCloud.get().accessTokens.put("access-token-1", account.userId);
        OAuthResultModel tokens = new OAuthResultModel();
        tokens.setAccessToken("access-token-1");
        ServicePreference.updateAuthV3UserData(app, tokens);
        UserPreference.setAccountInfo(app, account.userId, account.email, account.password);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        MeshNodeStandIn.bindBLeControlService(app);
        return account.userId;
    }

    private static ServiceController<MqttControlService> dashboardService;

    /** The IoT stand-in, and the host's side of the dashboard's bindService(MqttControlService). */
    static void dashboardBindable() {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        dashboardService = Robolectric.buildService(MqttControlService.class).create();
        Intent intent = new Intent(app, MqttControlService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MqttControlService.class), dashboardService.get().onBind(intent));
    }

    static void closeDashboard() {
        if (dashboardService != null) dashboardService.destroy();
        dashboardService = null;
    }

    /** The mesh network card of the dashboard ("name number"), once the service has read the shadow. */
    static String meshNetworkCard(HomeActivity home) throws Exception {
        SignedInNetwork.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MqttControlService.isMqttConnected && RuntimeEnvironment.getApplication()
                        .getSharedPreferences("com.file.user", 0).getInt("mesh_node_number", 0) > 0;
            }
        });
        RecyclerView cards = (RecyclerView) home.findViewById(R.id.rc_cards);
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 1600);
        View card = cards.getChildAt(0);
        return ((TextView) card.findViewById(R.id.txt_card_name)).getText() + " "
                + ((TextView) card.findViewById(R.id.txt_card_number)).getText();
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String title(Activity activity) {
        return text(activity, R.id.toolbar_title);
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Starts the activity the given one started last, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
