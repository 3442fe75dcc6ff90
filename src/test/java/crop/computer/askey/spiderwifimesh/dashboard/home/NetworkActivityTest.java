package crop.computer.askey.spiderwifimesh.dashboard.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melreza.sdk.standin.StandInCloud;

import crop.computer.askey.spiderwifimesh.MyProgressBar;
import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.PrepareFirstNodeActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class NetworkActivityTest {
    /**
     * One fixture per test instance, closed after each test.
     */
    private final SignedInHome phone = new SignedInHome();

    @After
    public void close() {
        phone.close();
    }

    /** Opens the networks screen and waits for the grid of the account's networks. */
    private NetworkActivity networks(final int count) throws Exception {
        // Opened from the home screen's networks menu item, then waited on until the adapter is
        // set and exactly count tiles are laid out.
        NetworkActivity networks = phone.open().menu(R.id.menu_networks, NetworkActivity.class);
        final GridView grid = networks.findViewById(R.id.main_page_gridview);
        SignedInHome.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getChildCount() == count;
            }
        });
        return networks;
    }

    private static String name(NetworkActivity networks, int position) {
        GridView grid = networks.findViewById(R.id.main_page_gridview);
        // Reads the group name shown on the tile at that grid position.
        return ((TextView) grid.getChildAt(position).findViewById(R.id.txt_grpName)).getText().toString();
    }

    @Test
    public void listsTheAccountsNetworks() throws Exception {
        NetworkActivity networks = networks(2);
        assertEquals("Home", name(networks, 0));
        assertEquals("Office", name(networks, 1));
    }

    @Test
    public void switchesToAnotherNetwork() throws Exception {
        NetworkActivity networks = networks(2);
        ((GridView) networks.findViewById(R.id.main_page_gridview)).getChildAt(1).performClick();

        // Choosing a tile finishes the networks screen at once, but the new choice reaches the
        // preferences later, so that part is waited for.
        assertTrue(networks.isFinishing());
        SignedInHome.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Office".equals(phone.userPref.getString("mesh_grpName", ""));
            }
        });
        // With the group name come the Office network's node uuid and SSID.
        assertEquals("node-uuid-0101", phone.userPref.getString("uuid", ""));
        assertEquals("OfficeMesh", phone.userPref.getString("network_ssid", ""));
    }

    @Test
    public void deletesANetwork() throws Exception {
        final NetworkActivity networks = networks(2);
        ((GridView) networks.findViewById(R.id.main_page_gridview)).getChildAt(1).findViewById(R.id.img_delete).performClick();
        // Deleting takes three steps: the tile's delete icon opens a popup, its first item raises
        // a confirmation dialog, and that dialog's negative button carries out the deletion.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        SignedInHome.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((GridView) networks.findViewById(R.id.main_page_gridview)).getChildCount() == 1;
            }
        });
        assertEquals("Home", name(networks, 0));
        assertFalse(StandInCloud.get().devices.containsKey("device-office"));
    }

    @Test
    public void aFailedDeleteClosesTheSpinnerAndShowsTheConnectionError() throws Exception {
        final NetworkActivity networks = networks(2);
        ((GridView) networks.findViewById(R.id.main_page_gridview)).getChildAt(1).findViewById(R.id.img_delete).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        StandInCloud.get().devices.remove("device-office");  // removed elsewhere meanwhile: the lookup fails
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The error dialog is found by its title; by then every progress bar shown along the way
        // must be closed.
        SignedInHome.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
                return title != null && networks.getString(R.string.dialog_connection_error_title).equals(title.getText().toString());
            }
        });
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MyProgressBar) assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void addsANetwork() throws Exception {
        NetworkActivity networks = networks(2);
        // The expand button of the floating action menu starts the first-node setup.
        networks.findViewById(com.getbase.floatingactionbutton.R.id.fab_expand_menu_button).performClick();

        Intent next = shadowOf(networks).getNextStartedActivity();
        assertEquals(PrepareFirstNodeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(NetworkActivity.ADD_NETWORK, false));
    }
}
