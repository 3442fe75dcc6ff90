/*
 * Shows the end screen of an installation and offers two exits. Adding another node leaves the
 * stored installation state as it is. Going to the home dashboard first records the installation
 * as finished. Either exit finishes this screen, so Back does not return to it.
 */
package crop.computer.askey.spiderwifimesh.installation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.home.HomeActivity;
import crop.computer.askey.spiderwifimesh.helper.ImageLoadHelper;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.activity.PrepareAddNewNodeActivity;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.BasicInstallationActivity;

/**
 * The end of a set-up: leads to the dashboard, which ends the installation, or to adding another
 * node.
 */
public class CongratulationsActivity extends BasicInstallationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_congratulations);

        ImageLoadHelper.loadBitmap(this, (ImageView) findViewById(R.id.img_manual), getResources(), R.drawable.complete_setting);
        new TextFontHelper(getAssets(), "fonts/Roboto-Regular.ttf").replaceFonts((ViewGroup) findViewById(android.R.id.content));
        TextFontHelper.setSpecialFonts(getAssets(), (TextView) findViewById(R.id.toolbar_title), "Medium");

        findViewById(R.id.btn_add_node).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CongratulationsActivity.this, PrepareAddNewNodeActivity.class));
                finish();
                // The custom transition is applied right after startActivity and finish, which is
                // when the platform applies it to this switch.
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
            }
        });
        findViewById(R.id.btn_bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is stored before the dashboard starts, so the home screen reads the
                // installation as finished; the add-node button stores nothing.
                storeInstallationState(UserPreference.STATUS_INSTALLATION_FINISHED);
                startActivity(new Intent(CongratulationsActivity.this, HomeActivity.class));
                finish();
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
            }
        });
    }
}
