package crop.computer.askey.spiderwifimesh.dashboard.home.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melreza.sdk.standin.StandInCloud;

import crop.computer.askey.spiderwifimesh.MyProgressBar;
import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.home.SignedInHome;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest {
    private final SignedInHome phone = new SignedInHome();

    @After
    public void close() {
        phone.close();
    }

    /**
     * Calls phone.open() itself, so use it once per test and never after open(). Row 2 starts the
     * password screen and row 5 the GUI reset.
     */
    private <T extends android.app.Activity> T row(int position, Class<T> screen) throws Exception {
        AccountSettingsActivity settings = phone.open().menu(R.id.menu_account, AccountSettingsActivity.class);
        shadowOf((ListView) settings.findViewById(R.id.lv_account)).performItemClick(position);
        return phone.next(settings, screen);
    }

    /** Unlocks the password, types the new one twice and confirms; waits for the cloud's answer. */
    private EditRemotePwdActivity changePassword(String newPwd) throws Exception {
        // The unlock button is clicked before typing, and the new password is typed into both
        // fields before continuing.
        final EditRemotePwdActivity edit = row(2, EditRemotePwdActivity.class);
        edit.findViewById(R.id.ibtn_changePwd).performClick();
        EditText pwd = edit.findViewById(R.id.txt_userPwd);
        pwd.requestFocus();
        pwd.setText(newPwd);
        ((EditText) edit.findViewById(R.id.txt_confirmPwd)).setText(newPwd);
        edit.findViewById(R.id.btn_continue).performClick();
        // The progress bar goes away after both the success and the error answer, so the
        // wrong-password test uses this helper too.
        SignedInHome.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE;
            }
        });
        return edit;
    }

    @Test
    public void changesTheCloudPassword() throws Exception {
        EditRemotePwdActivity edit = changePassword("NewPassw0rd");

        assertEquals(View.VISIBLE, edit.findViewById(R.id.tv_changeSuccess).getVisibility());
        assertEquals("NewPassw0rd", StandInCloud.get().accounts.get("home@example.com").password);
        assertEquals("NewPassw0rd", UserPreference.getAccountPassword(phone.app));
    }

    @Test
    public void showsTheStoredAccountAfterTheAppRestartsInEveryRow() throws Exception {
        phone.open();
        Field userId = UserPreference.class.getDeclaredField("mUserId");
        userId.setAccessible(true);
        // Cleared after open(), so Home has already loaded and only the settings screen reads the
        // emptied value.
        userId.set(null, "");  // a new app process that comes back on this screen: only the stored preferences are left
        AccountSettingsActivity settings = phone.menu(R.id.menu_account, AccountSettingsActivity.class);
        ListView list = settings.findViewById(R.id.lv_account);
        // Child 1 shows the account email, which here can come only from the stored preferences.
        assertEquals("home@example.com", ((TextView) list.getChildAt(1).findViewById(R.id.txt_msg)).getText().toString());

        // a row scrolled away is handed back for a later row of its type
        View header = list.getAdapter().getView(3, list.getChildAt(0), list);
        assertEquals(settings.getString(R.string.activity_account_settings_listView_GUI),
                ((TextView) header.findViewById(R.id.txt_header)).getText().toString());
        // Row 2's view is reused for row 5, which must hide the arrow and show the forgot-password
        // link.
        View guiPwd = list.getAdapter().getView(5, list.getChildAt(2), list);
        assertEquals(View.GONE, guiPwd.findViewById(R.id.img_arrow).getVisibility());
        assertEquals(View.VISIBLE, guiPwd.findViewById(R.id.txt_forgotPwd).getVisibility());
    }

    @Test
    public void anEditOfTheNewPasswordAfterItWasConfirmedGraysTheButtonAgain() throws Exception {
        EditRemotePwdActivity edit = row(2, EditRemotePwdActivity.class);
        edit.findViewById(R.id.ibtn_changePwd).performClick();
        EditText pwd = edit.findViewById(R.id.txt_userPwd);
        pwd.requestFocus();
        pwd.setText("NewPassw0rd");
        ((EditText) edit.findViewById(R.id.txt_confirmPwd)).setText("NewPassw0rd");
        // The button becomes clickable once both fields hold the same text; editing the first
        // field afterwards must make it unclickable again.
        assertTrue(edit.findViewById(R.id.btn_continue).isClickable());

        pwd.setText("NewPassw0rd2");
        assertFalse(edit.findViewById(R.id.btn_continue).isClickable());
    }

    @Test
    public void aWrongOldPasswordShowsTheErrorDialog() throws Exception {
        // The stored old password no longer matches the account's, so the cloud rejects the
        // change.
        UserPreference.setAccountPassword(phone.app, "Wrong0ldPwd");
        EditRemotePwdActivity edit = changePassword("NewPassw0rd");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(edit.getString(R.string.dialog_connection_error_title),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.tv_changeSuccess).getVisibility());
        // The seeded password is still in place.
        assertEquals("Passw0rd!", StandInCloud.get().accounts.get("home@example.com").password);
    }

    @Test
    public void resetsTheRoutersWebGuiPassword() throws Exception {
        ResetGuiPwdActivity reset = row(5, ResetGuiPwdActivity.class);
        reset.findViewById(R.id.btn_reset).performClick();
        SignedInHome.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // optBoolean gives false while the key is missing, so the wait ends once the
                // router reports the reset.
                return StandInCloud.get().devices.get("device-home").reported.optBoolean("reset_web_gui_pwd");
            }
        });

        // Moves the main looper's clock forward 30 s, so that delayed tasks due in that time run
        // before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(reset.getString(R.string.dialog_success_dialog_title),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void aResetScreenDestroyedByARotationShowsNoDialogLater() throws Exception {
        phone.open();
        // Built directly, outside the phone's screen list.
        ActivityController<ResetGuiPwdActivity> reset = Robolectric.buildActivity(ResetGuiPwdActivity.class).setup();
        reset.get().findViewById(R.id.btn_reset).performClick();
        reset.pause().stop().destroy();  // destroyed without finishing

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The latest dialog is still the progress bar, so no success dialog was created after the
        // destroy.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MyProgressBar);
    }
}
