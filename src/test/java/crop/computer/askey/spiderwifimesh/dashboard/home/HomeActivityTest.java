package crop.computer.askey.spiderwifimesh.dashboard.home;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.SignedInNetwork;
import crop.computer.askey.spiderwifimesh.dashboard.meshnetwork.MeshNetworkActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private SignedInNetwork network;

    @After
    public void tearDown() {
        network.close();
    }

    @Test
    public void dashboardShowsTheCardsOfTheShadowAndOpensTheMeshNetwork() throws Exception {
        network = new SignedInNetwork(false);
        network.serviceBindable();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        network.awaitShadow();
        assertNotNull(HomeActivity.controlService);

        RecyclerView cards = (RecyclerView) home.findViewById(R.id.rc_cards);
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 1600);
        assertEquals("Mesh Network 2", card(cards, 0));
        assertEquals("Connected Devices 3", card(cards, 1));
        assertEquals("Guest Wi-Fi ON 1", card(cards, 2));
        assertEquals("Parental Controls 1", card(cards, 3));

        cards.getChildAt(0).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(MeshNetworkActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void firstOpeningShowsTheOnboardingOnce() throws Exception {
        network = new SignedInNetwork(true);
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(first.get().isFinishing());
        assertEquals("crop.computer.askey.spiderwifimesh.installation.onboarding.OnBoardingActivity",
                shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());

        network.serviceBindable();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(!again.isFinishing());
    }

    /** name, state and number of the card at the position, as shown */
    private static String card(RecyclerView cards, int position) {
        View v = cards.getChildAt(position);
        StringBuilder s = new StringBuilder(((TextView) v.findViewById(R.id.txt_card_name)).getText());
        for (int id : new int[]{R.id.txt_card_state, R.id.txt_card_number}) {
            TextView t = (TextView) v.findViewById(id);
            if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0)
                s.append(' ').append(t.getText());
        }
        return s.toString();
    }
}
