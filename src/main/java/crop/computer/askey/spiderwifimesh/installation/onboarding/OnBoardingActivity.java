/*
 * Shows a two-page onboarding screen, each page a description from a string array plus an image.
 * The next button advances the page until, on the second page, it opens the home screen and closes
 * this one. initView sets up page one and wires the button, and the click handler shares the index
 * counter with it. The back key asks in a dialog whether to exit.
 */
package crop.computer.askey.spiderwifimesh.installation.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.dashboard.home.HomeActivity;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.utility.Utility;

public class OnBoardingActivity extends AppCompatActivity {

    private ImageView page1;
    private TextView txtFeatureDesciprtion;
    private ImageButton ibtnNext;

    private String[] featureDescriptions;

    /**
     * Current page, 0 or 1; the click handler moves it from 0 to 1 and treats 1 as the last page.
     */
    private int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);

        ScreenHelper.keepScreenOn(this);

        initView();

        TextFontHelper fontChanger = new TextFontHelper(getAssets(), "fonts/Roboto-Light.ttf");
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        page1.setImageResource(0);
        page1 = null;
        txtFeatureDesciprtion = null;
        ibtnNext = null;
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event opens the dialog, so auto-repeats from a held key are ignored;
        // every key returns false without calling super.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            Utility.backButtonDialog(this);
        }
        return false;
    }

    private void initView(){
        page1 = findViewById(R.id.page1);
        txtFeatureDesciprtion = findViewById(R.id.txt_feature_description);
        ibtnNext = findViewById(R.id.ibtn_next);
        ibtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the last page, finish removes this activity so back does not return to
                // onboarding.
                if(index == 1){
                    Intent it = new Intent(OnBoardingActivity.this, HomeActivity.class);
                    startActivity(it);
                    finish();
                }else{
                    // The pre-increment moves index first, so the new page's text shows; the
                    // string array needs at least two entries.
                    txtFeatureDesciprtion.setText(featureDescriptions[++index]);
                    // The image is cleared before the switch sets the new page's drawable.
                    page1.setImageResource(0);
                    switch (index){
                        case 1:
                            page1.setImageResource(R.drawable.ic_page_onboarding_b_1);
                            break;
                    }
                }

            }
        });

        // The array must be loaded before the first setText reads entry 0.
        initFeatureIntros();
        txtFeatureDesciprtion.setText(featureDescriptions[index]);
        page1.setImageResource(R.drawable.ic_page_onboarding_a_1);
    }

    private void initFeatureIntros(){
        featureDescriptions = getResources().getStringArray(R.array.onboarding_feature_descriptions);
    }
}
