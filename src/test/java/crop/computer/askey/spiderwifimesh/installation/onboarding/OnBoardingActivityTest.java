/*
 * Checks that the onboarding screen shows the feature descriptions from the string array page by
 * page. A press of next on the second page must start HomeActivity and finish onboarding.
 */
package crop.computer.askey.spiderwifimesh.installation.onboarding;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.home.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {

    @Test
    public void showsTwoPagesThenTheDashboard() {
        OnBoardingActivity activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        String[] descriptions = activity.getResources().getStringArray(R.array.onboarding_feature_descriptions);
        TextView description = (TextView) activity.findViewById(R.id.txt_feature_description);
        assertEquals(descriptions[0], description.getText().toString());

        activity.findViewById(R.id.ibtn_next).performClick();
        assertEquals(descriptions[1], description.getText().toString());

        activity.findViewById(R.id.ibtn_next).performClick();
        // If nothing was started this is null, and the test fails with a NullPointerException
        // rather than an assertion message.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
