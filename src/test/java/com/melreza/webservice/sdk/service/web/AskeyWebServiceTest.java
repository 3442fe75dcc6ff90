/*
 * Drives device binding from sign-in to ownership in Robolectric: it seeds StandInCloud with a
 * confirmed account and one registered device, signs in through AskeyApiAuthService, then calls
 * AskeyWebService.activeDeviceV3 twice. Every callback appends one string to the shared results
 * list, and await idles the main looper until that list reaches the expected size, so each step
 * finishes before the next one starts. The first bind must report code 0 and set the device's
 * owner to the account's user id. The second, for an unknown unique id, must report 400005.
 */
package com.melreza.webservice.sdk.service.web;

import android.app.Application;
import android.os.Looper;

import com.melreza.sdk.auth.response.OAuthProvider;
import com.melreza.sdk.standin.StandInCloud;
import com.melreza.webservice.sdk.api.builder.auth.UserSignInBuilder;
import com.melreza.webservice.sdk.model.auth.v3.DeviceProvidersQueryOptions;
import com.melreza.webservice.sdk.model.auth.v3.OAuthResultModel;
import com.melreza.webservice.sdk.task.DeviceOAuthApiCallback;
import com.melreza.webservice.sdk.task.OAuthServiceCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device binding as the installation runs it: signed in, activeDeviceV3 binds a registered device to
 * the user; only code 0 counts as success.
 */
@RunWith(RobolectricTestRunner.class)
public class AskeyWebServiceTest {

    /**
     * Callback outcomes in arrival order: index 0 is sign-in, 1 the first bind and 2 the second
     * bind.
     */
    private final List<String> results = new ArrayList<>();

    /**
     * Polls up to 500 rounds of idling the main looper plus a 10 ms sleep, roughly five seconds,
     * so callbacks posted from worker threads get delivered. It then asserts the exact count,
     * which also fails if an extra callback arrived.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, results.size());
    }

    /**
     * Only the unique id varies between calls; "node-1" is the node id given to addDevice below,
     * so it binds and any other value does not.
     */
    private DeviceProvidersQueryOptions options(String uniqueId) {
        DeviceProvidersQueryOptions options = new DeviceProvidersQueryOptions();
        options.setDeviceAuthAppId("app");
        options.setDeviceAuthUniqueId(uniqueId);
        options.setDeviceModel("AP5640W_AP5650W");
        return options;
    }

    @Test
    public void activeDeviceV3BindsARegisteredDeviceToTheSignedInUser() throws Exception {
        StandInCloud.reset();
        StandInCloud.Account account = StandInCloud.get().addAccount("ann@example.com", "secret123");
        account.confirmed = true;
        StandInCloud.Device device = StandInCloud.get().addDevice("device-1", "AP5640W_AP5650W", "node-1", "Node", null);
        Application app = RuntimeEnvironment.getApplication();

        AskeyApiAuthService.getInstance(app).userSignIn(new UserSignInBuilder("ann@example.com", "secret123"), new OAuthServiceCallback() {
            public void onOAuthResultSuccess(OAuthResultModel model) {
                results.add("signed in");
            }

            public void onOAuthResultError(Type type, String message) {
                results.add(message);
            }

            public void onGetOAuthProviders(OAuthProvider[] providers) {
            }
        });
        await(1);
        assertEquals("signed in", results.get(0));

        DeviceOAuthApiCallback callback = new DeviceOAuthApiCallback() {
            public void bindingDeviceSuccess(int code) {
                results.add("bound " + code);
            }

            public void bindingDeviceError(int code, String message, String addtionMessage) {
                results.add("error " + code);
            }
        };
        // Needs the sign-in above to have completed, since the bind is made for the signed-in
        // user.
        AskeyWebService.getInstance(app).activeDeviceV3(options("node-1"), "client", callback);
        await(2);
        assertEquals("bound 0", results.get(1));
        assertEquals(account.userId, device.ownerUserId);

        // A unique id with no registered device must end in bindingDeviceError with code 400005,
        // leaving the first device's owner as set.
        AskeyWebService.getInstance(app).activeDeviceV3(options("node-unknown"), "client", callback);
        await(3);
        assertEquals("error 400005", results.get(2));
    }
}
