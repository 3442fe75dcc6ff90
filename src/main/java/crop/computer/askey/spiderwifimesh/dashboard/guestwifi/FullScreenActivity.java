/*
 * Shows the guest Wi-Fi SSID and password on a screen that is kept on, reading both from the
 * "com.file.user" shared preferences. onCreate builds the views and opens the preferences.
 * onResume registers a change listener and fills the text, and onPause removes the listener, so
 * the text follows preference changes only while the screen is in the foreground. Tapping the
 * toolbar closes the screen with an exit animation.
 */
package crop.computer.askey.spiderwifimesh.dashboard.guestwifi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;

public class FullScreenActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Class Name
     */
    private String TAG = FullScreenActivity.class.getSimpleName();

    /**
     * UI components
     */
    private TextView txtGuestWifiSSID, txtGuestWifiPassword;

    /**
     * SharedPreferences
     */
    private SharedPreferences userPref;

    /**
     * OnSharedPreferenceChangeListener
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A change to any of the listed keys rereads both values; other keys are ignored, and
            // "client_list" or "system_rebooting" also trigger a reread.
            Log.i(TAG, "onSharedPreferenceChanged key=" + key);
            switch (key) {
                case "guest_ssid":
                case "guest_key":
                case "guest_enable":
                case "client_list":
                case "system_rebooting": {
                    updateUI();
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen);
        ScreenHelper.keepScreenOn(this);
        TextFontHelper fontChanger = new TextFontHelper(getAssets(), "fonts/Roboto-Regular.ttf");
        // The whole content tree gets the regular face first, then the toolbar title alone is
        // given the medium face.
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
        TextFontHelper.setSpecialFonts(getAssets(), (TextView) findViewById(R.id.toolbar_title), "Medium");
        initView();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setOnClickListener(this);

        txtGuestWifiSSID = (TextView) findViewById(R.id.txt_guest_wifi_ssid);
        txtGuestWifiPassword = (TextView) findViewById(R.id.txt_guest_wifi_password);
        // userPref must be set here, because onResume registers the listener on it and updateUI
        // reads from it.
        userPref = getApplication().getSharedPreferences("com.file.user", MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
        updateUI();
    }

    private void updateUI() {
        String currentGuestSsid = PreferencesUtils.getStringSpfs(userPref, "guest_ssid");
        String currentGuestPwd = PreferencesUtils.getStringSpfs(userPref, "guest_key");
        // Both values are shown as stored, with no check of the encryption type.
        txtGuestWifiSSID.setText(currentGuestSsid);
        txtGuestWifiPassword.setText(currentGuestPwd);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so nothing updates the views while the
        // screen is paused.
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar: {
                // finish runs first and the transition is then overridden, so closing plays the
                // fin and fout animations.
                finish();
                overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
                break;
            }
            default:
                break;
        }
    }
}
