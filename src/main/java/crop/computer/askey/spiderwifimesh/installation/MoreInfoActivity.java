/*
 * Shows a help screen whose subtitle depends on whether the first node or an extra node is being
 * set up. The Back arrow just closes it, and a link opens the LED status page on top of it.
 */
package crop.computer.askey.spiderwifimesh.installation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.LedStatusActivity;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.CannotFindNodeFragment;

/**
 * Help for setting up the first node (CAP) or an extra node, with a link to the LED status page.
 */
public class MoreInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_info);

        // The flag is read under the cannot-find fragment's key; when it is absent, the first-node
        // text is shown.
        boolean isSettingUpCap = getIntent().getBooleanExtra(CannotFindNodeFragment.IS_SETUP_CAP, true);
        ((TextView) findViewById(R.id.subtitle)).setText(isSettingUpCap ? R.string.activity_more_info_cap : R.string.activity_more_info_re);

        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.txt_led_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished here, so Back from the LED page returns to it.
                startActivity(new Intent(MoreInfoActivity.this, LedStatusActivity.class));
            }
        });
        // The regular font is applied to the whole content tree, then the medium face to the
        // toolbar title.
        new TextFontHelper(getAssets(), "fonts/Roboto-Regular.ttf").replaceFonts((ViewGroup) findViewById(android.R.id.content));
        TextFontHelper.setSpecialFonts(getAssets(), (TextView) findViewById(R.id.toolbar_title), "Medium");
    }
}
