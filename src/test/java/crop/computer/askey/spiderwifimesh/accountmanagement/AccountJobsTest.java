/*
 * Exercises the account screens for sign-up, verify, log-in, log-out and forgot password by
 * building real activities in Robolectric, typing into their fields and clicking their buttons.
 * Each test then checks what the app shows or starts next and what StandInCloud and the local
 * preferences now hold. Before every test StandInCloud is reset, and each test seeds only the
 * accounts and devices it needs. Asynchronous answers are waited for by idling the main looper in
 * a polling loop. The next screen is read from the intents the activity shadow records, not by
 * running that screen.
 */
package crop.computer.askey.spiderwifimesh.accountmanagement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melreza.sdk.standin.StandInCloud;
import com.melreza.webservice.sdk.model.ServicePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.home.HomeActivity;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.PrepareFirstNodeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs through the real screens, against the in-process sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String EMAIL = "ann@example.com";
    private static final String PWD = "secret123";

    /**
     * Runs before every test so each one starts from a reset StandInCloud rather than from
     * accounts or devices a previous test added.
     */
    @Before
    public void freshCloud() {
        StandInCloud.reset();
    }

    /** Idles the main looper (worker threads answer in between) until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked right after each idle, so work the looper has just run counts;
        // 500 rounds with 10 ms sleeps allow roughly five seconds before the timeout error.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static Intent nextIntent(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the recorded intent, so the lambda stores it in the
        // one-element array; asking again would return the following intent or null.
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String nextScreen(Activity activity) throws Exception {
        return nextIntent(activity).getComponent().getClassName();
    }

    private static String dialogMessage() throws Exception {
        // Waits for a dialog that is showing, then reads the platform message view; a dialog whose
        // layout lacks android.R.id.message would throw a NullPointerException here.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Tests treat a freshly added account as unconfirmed, so this flips the flag to let log-in
     * succeed.
     */
    private static StandInCloud.Account confirmedAccount() {
        StandInCloud.Account account = StandInCloud.get().addAccount(EMAIL, PWD);
        account.confirmed = true;
        return account;
    }

    @Test
    public void signUpFromTheEntryScreenMailsAConfirmCodeAndOpensVerify() throws Exception {
        AccountManagerActivity entry = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
        entry.findViewById(R.id.btn_install_mesh).performClick();
        Intent signUp = nextIntent(entry);
        assertEquals(SingUpActivity.class.getName(), signUp.getComponent().getClassName());
        SingUpActivity activity = Robolectric.buildActivity(SingUpActivity.class, signUp).setup().get();
        // The trailing spaces check that sign-up trims its input: the stored email and password
        // asserted below must come out without them.
        type(activity, R.id.edt_account_email, EMAIL + " ");
        type(activity, R.id.edt_account_password, PWD + " ");
        activity.findViewById(R.id.btn_next).performClick();

        assertEquals(VerifyAccountActivity.class.getName(), nextScreen(activity));
        StandInCloud.Account account = StandInCloud.get().accounts.get(EMAIL);
        assertFalse(account.confirmed);
        assertNotNull(account.confirmCode);
        assertEquals(PWD, account.password);
        // Sign-up saves the new user id and credentials locally; the verify tests seed the same
        // values with setAccountInfo before opening that screen.
        assertEquals(account.userId, UserPreference.getUserId(activity));
        assertEquals(EMAIL, UserPreference.getAccountEmail(activity));
        assertEquals(PWD, UserPreference.getAccountPassword(activity));
    }

    @Test
    public void signUpAnswersStopTheSpinnerAndALateOneIsDropped() throws Exception {
        SingUpActivity activity = Robolectric.buildActivity(SingUpActivity.class).setup().get();
        // Reaches the private handler by reflection to deliver answers directly, with no request
        // round trip.
        Field field = SingUpActivity.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(activity);
        View progress = activity.findViewById(R.id.progress_bar);
        progress.setVisibility(View.VISIBLE);
        // The Integer 9999 travels as the message's obj; whatever the payload, handling this
        // message must hide the progress bar.
        handler.handleMessage(Message.obtain(handler, 4097, 9999));
        assertEquals(View.GONE, progress.getVisibility());

        // the screen was closed and collected before the answer came
        field = handler.getClass().getDeclaredField("mActivity");
        field.setAccessible(true);
        ((WeakReference<?>) field.get(handler)).clear();
        // With the weak reference cleared the handler has no activity left, and the test passes as
        // long as this call does not throw.
        handler.handleMessage(Message.obtain(handler, 4097, 200));
    }

    @Test
    public void signUpOfAnExistingEmailShowsTheCreateAccountFailedDialog() throws Exception {
        // The email is registered beforehand, so sign-up must fail and the existing account's
        // password must be left unchanged.
        confirmedAccount();
        SingUpActivity activity = Robolectric.buildActivity(SingUpActivity.class).setup().get();
        type(activity, R.id.edt_account_email, EMAIL);
        type(activity, R.id.edt_account_password, PWD);
        activity.findViewById(R.id.btn_next).performClick();

        assertEquals(activity.getString(R.string.dialog_signUp_account_message), dialogMessage());
        assertEquals(PWD, StandInCloud.get().accounts.get(EMAIL).password);
    }

    @Test
    public void verifyWithTheMailedCodeSignsInAndOpensFirstNodeSetUp() throws Exception {
        StandInCloud.Account account = StandInCloud.get().addAccount(EMAIL, PWD);
        // A confirm code is set on the account directly, as if one had been mailed, instead of
        // going through sign-up.
        account.confirmCode = StandInCloud.newCode();
        UserPreference.setAccountInfo(RuntimeEnvironment.getApplication(), account.userId, EMAIL, PWD);
        VerifyAccountActivity activity = Robolectric.buildActivity(VerifyAccountActivity.class).setup().get();
        type(activity, R.id.edt_confirm_code, account.confirmCode);
        activity.findViewById(R.id.btn_verify).performClick();

        assertEquals(PrepareFirstNodeActivity.class.getName(), nextScreen(activity));
        assertTrue(account.confirmed);
        // The access token the app stored must map back to this very account, showing that
        // verifying also signed the user in.
        assertSame(account, StandInCloud.get().userOfToken(ServicePreference.getAuthV3UserDataModel(activity).getAccessToken()));
    }

    @Test
    public void verifyRejectsAWrongCodeAndResendsANewOneAfterTheCountdown() throws Exception {
        final StandInCloud.Account account = StandInCloud.get().addAccount(EMAIL, PWD);
        final String mailed = account.confirmCode = StandInCloud.newCode();
        UserPreference.setAccountInfo(RuntimeEnvironment.getApplication(), account.userId, EMAIL, PWD);
        VerifyAccountActivity activity = Robolectric.buildActivity(VerifyAccountActivity.class).setup().get();
        // Picks a six-digit code that always differs from the mailed one, whatever newCode
        // returned.
        type(activity, R.id.edt_confirm_code, "000000".equals(mailed) ? "000001" : "000000");
        activity.findViewById(R.id.btn_verify).performClick();

        assertEquals(activity.getString(R.string.dialog_verify_account_failed_message), dialogMessage());
        assertFalse(account.confirmed);

        ShadowDialog.getLatestDialog().dismiss();
        // A resend before the countdown ends must leave the confirm code unchanged.
        activity.findViewById(R.id.txt_resent).performClick();
        assertEquals(mailed, account.confirmCode);
        // Advances the main looper's clock by 61 seconds so the countdown runs out; the second
        // resend then replaces the code asynchronously, hence the await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        activity.findViewById(R.id.txt_resent).performClick();
        await(() -> !mailed.equals(account.confirmCode));
    }

    private LogInActivity logIn(String email, String pwd) {
        LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
        type(activity, R.id.edt_account_email, email);
        type(activity, R.id.edt_account_password, pwd);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void logInWithoutANetworkOpensFirstNodeSetUp() throws Exception {
        StandInCloud.Account account = confirmedAccount();
        LogInActivity activity = logIn(EMAIL, PWD);

        // The account owns no device, and with none, log-in leads to first-node set-up.
        assertEquals(PrepareFirstNodeActivity.class.getName(), nextScreen(activity));
        assertEquals(account.userId, UserPreference.getUserId(activity));
    }

    @Test
    public void logOutFromTheNetworkSelectionForgetsTheUserAndOpensLogIn() throws Exception {
        StandInCloud.Account account = confirmedAccount();
        UserPreference.setAccountInfo(RuntimeEnvironment.getApplication(), account.userId, EMAIL, PWD);
        PrepareFirstNodeActivity activity = Robolectric.buildActivity(PrepareFirstNodeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.txt_log_out).performClick();

        assertEquals(LogInActivity.class.getName(), nextScreen(activity));
        // Log-out leaves an empty user id rather than null.
        assertEquals("", UserPreference.getUserId(activity));
    }

    @Test
    public void logInWithANetworkOpensTheDashboard() throws Exception {
        StandInCloud.Account account = confirmedAccount();
        // The device is owned by this user and carries the model text from the app's own
        // resources; with it, log-in leads to the dashboard.
        StandInCloud.get().addDevice("device-1", RuntimeEnvironment.getApplication().getString(R.string.model_ap5640w_ap5650w),
                "node-1", "Home", account.userId);
        LogInActivity activity = logIn(EMAIL, PWD);

        assertEquals(HomeActivity.class.getName(), nextScreen(activity));
        // com.file.user is opened by file name with mode 0 (private); uuid must hold the node id
        // and device_id the device id.
        SharedPreferences user = activity.getSharedPreferences("com.file.user", 0);
        assertEquals("node-1", user.getString("uuid", null));
        assertEquals("device-1", user.getString("device_id", null));
    }

    @Test
    public void logInErrorsShowTheirDialogs() throws Exception {
        confirmedAccount();
        // A wrong password for a known, confirmed email shows the log-in failed dialog.
        LogInActivity activity = logIn(EMAIL, "wrong-password");
        assertEquals(activity.getString(R.string.dialog_login_failed_message), dialogMessage());

        ShadowDialog.getLatestDialog().dismiss();
        // An email unknown to StandInCloud leads to the invalid-email-format dialog, not to log-in
        // failed.
        activity = logIn("bob@example.com", PWD);
        assertEquals(activity.getString(R.string.dialog_invalid_email_format_message), dialogMessage());
    }

    @Test
    public void logInOfAnUnverifiedAccountLeadsToVerify() throws Exception {
        StandInCloud.get().addAccount(EMAIL, PWD);
        LogInActivity activity = logIn(EMAIL, PWD);
        assertEquals(activity.getString(R.string.dialog_account_not_verified_message), dialogMessage());

        // button1 is the dialog's positive button; it opens verify, and the email stays saved for
        // that screen.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(VerifyAccountActivity.class.getName(), nextScreen(activity));
        assertEquals(EMAIL, UserPreference.getAccountEmail(activity));
    }

    @Test
    public void forgotPasswordMailsAResetCodeAndShowsTheResetNote() throws Exception {
        StandInCloud.Account account = confirmedAccount();
        ForgotPwdActivity activity = Robolectric.buildActivity(ForgotPwdActivity.class).setup().get();
        type(activity, R.id.edt_email_addr, EMAIL);
        activity.findViewById(R.id.ibtn_forgot_pwd).performClick();

        Intent next = nextIntent(activity);
        assertEquals(ResetPwdActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(account.resetCode);
        ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class, next).setup().get();
        // The countdown number in the note varies, so every run of digits in the shown text
        // becomes 0 and is compared with the note rendered with 0.
        assertEquals(Html.fromHtml(reset.getString(R.string.activity_verify_email_note, 0)).toString(),
                ((TextView) reset.findViewById(R.id.txt_note)).getText().toString().replaceAll("\\d+", "0"));
    }

    @Test
    public void forgotPasswordOfAnUnknownEmailShowsItsDialog() throws Exception {
        ForgotPwdActivity activity = Robolectric.buildActivity(ForgotPwdActivity.class).setup().get();
        type(activity, R.id.edt_email_addr, EMAIL);
        activity.findViewById(R.id.ibtn_forgot_pwd).performClick();

        // An email with no account gets the sent-forgot-password dialog message, and no next
        // screen is checked.
        assertEquals(activity.getString(R.string.dialog_sent_forgot_pwd_message), dialogMessage());
    }
}
