/*
 * Shows the account entry screen with two buttons. One opens SingUpActivity on top of this screen,
 * and the other opens LogInActivity and closes this screen. Views are looked up in onCreate, fonts
 * are applied, and the click listeners are attached each time the screen resumes. On destroy, the
 * two image views release their drawables and references, and a garbage collection is requested.
 */
package crop.computer.askey.spiderwifimesh.accountmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;

public class AccountManagerActivity extends AppCompatActivity {

    /**
     * Kept as a field only so onDestroy can clear its background and drop the reference.
     */
    private ImageView cis_1;
    private ImageView ic_logo;
    private Button btnInstallMesh;
    private Button loginExistingAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accout_manager);
        ScreenHelper.keepScreenOn(this);
        ScreenHelper.keepLayoutFull(this);
        cis_1 =  (ImageView) findViewById(R.id.img_background_cis_1);
        ic_logo =  (ImageView) findViewById(R.id.img_logo_askey);
        btnInstallMesh = (Button) findViewById(R.id.btn_install_mesh);
        loginExistingAccount =(Button) findViewById(R.id.log_existing_account);
        // Must run after setContentView, because it walks the inflated content tree.
        setFontType();

    }

    private void setFontType(){
        TextFontHelper fontChanger = new TextFontHelper(getAssets(),"fonts/Roboto-Regular.ttf");
        // The whole tree gets Roboto Regular first, so the welcome text's "Light" font set
        // afterwards is not overwritten.
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));

        TextView welcome = (TextView) findViewById(R.id.welcome);
        TextFontHelper.setSpecialFonts(getAssets(),welcome,"Light");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but each setOnClickListener replaces the button's previous
        // listener, so listeners do not pile up.
        setListener();
    }

    private void setListener(){
        btnInstallMesh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSingUpPage();
            }
        });

        loginExistingAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLoginPage();
            }
        });
    }

    private void goToSingUpPage(){
        Intent it = new Intent(AccountManagerActivity.this,SingUpActivity.class);
        // Sign-up leaves this activity on the back stack, so pressing back returns here.
        startActivity(it);
        overridePendingTransition(R.anim.in_anim,R.anim.out_anim);
    }

    private void goToLoginPage(){
        Intent it = new Intent(AccountManagerActivity.this,LogInActivity.class);
        startActivity(it);
        // Finishing here means pressing back from the login screen does not return to this screen.
        finish();
        overridePendingTransition(R.anim.in_anim,R.anim.out_anim);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drawables are detached before the references are nulled, so the views stop holding the
        // images.
        cis_1.setBackgroundResource(0);
        ic_logo.setImageResource(0);

        cis_1 = null;
        ic_logo = null;

        Runtime.getRuntime().gc();
    }

}
