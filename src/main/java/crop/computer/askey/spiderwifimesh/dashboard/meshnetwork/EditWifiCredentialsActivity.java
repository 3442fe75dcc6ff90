/*
 * Lets the user edit the SSID, password and encryption of either the main or the guest Wi-Fi
 * network, chosen by an intent extra. Current values are read from the "com.file.user"
 * preferences, and lock buttons decide which fields can be typed in. Saving from the toolbar
 * validates the input, checks internet and MQTT state, hands the values to ChangeDesiredData, then
 * shows a progress bar guarded by a 60-second timer. The wait ends either when the preference
 * listener sees one of the mode's three keys change, which reloads the fields and shows an applied
 * dialog, or when the timer fires and a connection error dialog appears. While a modal dialog is
 * up, disableUI locks the controls and enableUI gives them back.
 */
package crop.computer.askey.spiderwifimesh.dashboard.meshnetwork;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import crop.computer.askey.spiderwifimesh.MyProgressBar;
import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.DialogHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ValidRule;
import crop.computer.askey.spiderwifimesh.dashboard.helper.WiFiHelper;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttControlService;
import crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttDesired.ChangeDesiredData;
import crop.computer.askey.spiderwifimesh.helper.HideKeyboardHelper;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.logger.LOG;

/**
 * The Activity of Modify credentials of wifi network.
 */
public class EditWifiCredentialsActivity extends AppCompatActivity implements View.OnClickListener
{
    private static final String TAG = EditWifiCredentialsActivity.class.getSimpleName();

    /**
     * Only INTENT_MODE_GUEST_WIFI is compared in checkMode; any other non-null value selects the
     * main network.
     */
    public final static String INTENT_MODE_WIFI       = "edit_wifi";
    public final static String INTENT_MODE_GUEST_WIFI = "edit_guest_wifi";

    /** Intent extra key holding the edit mode, set by parent activity. */
    public final static String INTENT_FLAG_TO_EDIT_WIFI_CREDENTIALS = "intent.flag.to.EditWifiCredentialsActivity";

    /**
     * Opened in initPref() and read for the current credentials; the listener below is registered
     * on it between onCreate and onDestroy.
     */
    private SharedPreferences userPref;

    private Toolbar      toolbar;
    private EditText     edtWifiSsid;
    private EditText     edtWifiPwd;
    private TextView     txtWifiEncryption;
    private ImageButton  lockForSsid;
    private ImageButton  lockForKey;
    private ImageButton  lockForEncryptioin;

    /**
     * Flipped on each tap of the encryption lock, and read when the encryption text is tapped to
     * decide between opening and closing the picker.
     */
    private boolean isEnableEncyption = false;
    /**
     * Both this flag and isEnableKey record which fields the user unlocked, so that disableUI and
     * enableUI can disable and then re-enable exactly those fields around a dialog.
     */
    private boolean isEnableSsid = false;
    private boolean isEnableKey = false;

    /** The mode to change from guest wifi. */
    private boolean isFromGuest = false;

    /** The current ssid. */
    private String oldSsid;

    /** The current key.*/
    private String oldWifiKey;

    /** The current encryption.*/
    private String oldEncryption;

    /** The new ssid. */
    private String newSsid;

    /** The new key.*/
    private String newWifiKey;

    /** The new encryption.*/
    private String choiceEncryption;

    private final String specPattern = "\u2026"; //ellipsis character, replaced by three dots in the key

    /**
     * Registered in onCreate and removed in onDestroy. Keys are filtered by mode, so a change to
     * the other network's keys is ignored. A save that rewrites several of the three keys runs
     * this branch once per key, and each time the dialog instance that is built once is shown
     * again.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(TAG, "onSharedPreferenceChanged key=" + key);
            if (isFromGuest) {
                if (key.equals("guest_ssid") || key.equals("guest_key")
                		|| key.equals("guest_encryption"))
				{
                    // The progress bar is hidden first, which also cancels the timer, so the
                    // timeout dialog cannot follow the success dialog.
                    hideProgress();
                    wifiCredentialInfo();
                    showGuestSettingsAppliedDialog();
                }
            } else {
                if (key.equals("network_ssid") || key.equals("network_key")
						|| key.equals("network_encryption"))
                {
                    hideProgress();
                    wifiCredentialInfo();
                    showSettingsAppliedDialog();
                }
            }
        }
    };

	/**
	 * Built in onCreate and used only by saveWiFiSettings.
	 */
	private ChangeDesiredData changeDesiredData = null;

    private void initChangeDesiredData()
    {
		this.changeDesiredData = new ChangeDesiredData(getApplication());
	}

    @Override
    public void onClick(View v) {
        // Every click, including a tap on the encryption text, plays the shake animation on the
        // tapped view.
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.vibration_anim);
        v.startAnimation(shake);

        switch (v.getId())
		{
            // The SSID lock moves the SSID and the key together. For example, with the SSID field
            // disabled, one tap enables both fields in the darker color; a second tap locks both
            // again, and the key field reverts to oldWifiKey.
            case R.id.ibtn_lock_for_ssid:
                if (!edtWifiSsid.isEnabled())
				{
                    enableChangeWiFiSSID(R.drawable.ic_unlock, true, Color.parseColor("#727171"));
                    enableChangeWiFiKey(R.drawable.ic_unlock, true, Color.parseColor("#727171"));
                } else {
                    enableChangeWiFiSSID(R.drawable.ic_lock, false, Color.parseColor("#c9caca"));
                    enableChangeWiFiKey(R.drawable.ic_lock, false, Color.parseColor("#c9caca"));
                }
                break;

            // The key lock changes only the password field. When the encryption is none,
            // enableChangeWiFiKey ignores the request and keeps the field in its none state.
            case R.id.ibtn_lock_for_key:
                if (!edtWifiPwd.isEnabled()) {
                    enableChangeWiFiKey(R.drawable.ic_unlock, true, Color.parseColor("#727171"));
                }else {
                    enableChangeWiFiKey(R.drawable.ic_lock, false, Color.parseColor("#c9caca"));
                }
                break;

            case R.id.ibtn_lock_for_encryptioin:
                // The icon is set from the flag before it is flipped. Starting from false, the tap
                // shows the unlock icon and sets the flag to true, so the next tap on the
                // encryption text opens the picker.
                checkToShowEncryptionPicker();
                isEnableEncyption = !isEnableEncyption;
                break;

            case R.id.txt_edit_credentials_wifi_encryption:
                // With the flag false, the tap closes a picker that is still open; if none is
                // open, nothing happens.
                if(isEnableEncyption){
                    showEncryptionDialog();
                }else{
                    dismissEncryptionDialog();
                }
                break;
        }
    }

    private void checkToShowEncryptionPicker() {
        if (!isEnableEncyption) {
            enableChangeWiFiEncryptioin(R.drawable.ic_unlock, Color.parseColor("#727171"));
        } else {
            enableChangeWiFiEncryptioin(R.drawable.ic_lock, Color.parseColor("#c9caca"));
        }
    }

    /**
     * The SSID and key are validated before the network checks. Only when all four checks pass is
     * the request sent, the progress wait started and every field re-locked. The two toasts below
     * run independently of that branch, so invalid input can raise one or both toasts, while a
     * valid save that fails the connectivity checks shows only the dialog.
     */
    private void saveWiFiSettings() {
        if (ValidRule.isValidWiFiSsid(newSsid) && checkWifiKey(newWifiKey)) {
            // The connectivity dialogs come up only after the input is valid, and the MQTT check
            // is skipped when there is no internet.
            if(checkInternetAndShowDialog() && checkMqttAndShowDialog()) {
                HideKeyboardHelper.hideSoftKeyboard(this);
                if(isFromGuest){
                	changeDesiredData.setGuestWiFiCredential(newSsid, newWifiKey, choiceEncryption);
                }else{
					changeDesiredData.setWiFiCredential(newSsid, newWifiKey, choiceEncryption);
                }
                showProgress();
                // Re-locking also sets isEnableSsid and isEnableKey to false, so the applied
                // dialog that follows will not re-enable any field.
                disableIconLock();
            }
        }

        if (!ValidRule.isValidWiFiSsid(newSsid)) {
            Toast.makeText(getApplicationContext(), R.string.toast_invalid_ssid, Toast.LENGTH_SHORT).show();
        }

        if (!checkWifiKey(newWifiKey)) {
            Toast.makeText(getApplicationContext(), R.string.toast_invalid_pwd, Toast.LENGTH_SHORT).show();
        }
    }

    private void disableIconLock() {
        LOG.e(TAG, "disableIconLock");
        enableChangeWiFiSSID(R.drawable.ic_lock, false, Color.parseColor("#c9caca"));
        enableChangeWiFiKey(R.drawable.ic_lock, false, Color.parseColor("#c9caca"));
        enableChangeWiFiEncryptioin(R.drawable.ic_lock, Color.parseColor("#c9caca"));
    }

    /**
     * The flag written here is what enableUI and disableUI later consult.
     */
    private void enableChangeWiFiSSID(int resid, boolean enableSSID, int colorName) {
        lockForSsid.setImageResource(resid);
        edtWifiSsid.setEnabled(enableSSID);
        edtWifiSsid.setTextColor(colorName);
        isEnableSsid = enableSSID;
    }

    /**
     * The encryption shown on screen takes precedence: when it reads "none", the resid, enable and
     * color arguments are ignored and the none view is applied instead.
     */
    private void enableChangeWiFiKey(int resid, boolean enableKey, int colorName) {
        boolean isNoneEry = txtWifiEncryption.getText().toString().equals(getString(R.string.fragment_wifi_encryption_none));

        if (isNoneEry) {
            setNoneEcryView(isNoneEry);
        } else {
            edtWifiPwd.setTextColor(colorName);
            edtWifiPwd.setEnabled(enableKey);
            isEnableKey = enableKey;
            // The unlocked key is shown as plain text over up to two lines, so it can be read
            // while it is edited.
            if (isEnableKey) {
                edtWifiPwd.setInputType(InputType.TYPE_CLASS_TEXT);
                edtWifiPwd.setSingleLine(false);
                edtWifiPwd.setMaxLines(2);
                lockForKey.setImageResource(resid);
            } else {
                edtWifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Locking masks the field and puts oldWifiKey back, which discards any unsaved
                // typing in it.
                edtWifiPwd.setText(oldWifiKey);
                lockForKey.setImageResource(resid);
            }
        }
    }

    private void enableChangeWiFiEncryptioin(int resId, int color) {
        lockForEncryptioin.setImageResource(resId);
        txtWifiEncryption.setTextColor(color);
    }

    @Override
    protected void onResume() {
        super.onResume();
        wifiCredentialInfo();
    }

    private void checkMode() {
        Intent intent = getIntent();
        String modeStr = intent.getStringExtra(INTENT_FLAG_TO_EDIT_WIFI_CREDENTIALS);
        // isFromGuest must be set before initToolbar, which chooses the title and the note's
        // visibility from it, and before any preference read, which picks the key set from it.
        isFromGuest = modeStr.equals(INTENT_MODE_GUEST_WIFI) ? true : false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissDialog();

        HideKeyboardHelper.hideSoftKeyboard(this);
    }

	@Override
    protected void onDestroy()
    {
		super.onDestroy();
        //unregister:
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
        // A save still pending ends with the screen.
        if (timer != null) {
            // Cancelling the timer here stops onFinish from calling into a destroyed activity.
            timer.cancel();
        }
        if (progressBar != null) {
            progressBar.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_wifi_credentials);

        ScreenHelper.keepScreenOn(this);
        HideKeyboardHelper.setupUI(this, findViewById(R.id.activity_edit_wifi_credentials));
        checkMode();
        initToolbar();
        initView();
        // Preferences are opened here, and the listener stays on them until onDestroy, so new
        // credentials that arrive while another screen is on top still end the wait.
        initPref();
        //register preference listener:
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
        // The text watchers are added once.
        judgeTextChanged();

        initChangeDesiredData();
    }

    private void initToolbar() {
        // In guest mode the "note" view is hidden as well.
        String titleToolbar ="";
        if(isFromGuest){
            findViewById(R.id.note).setVisibility(View.GONE);
            titleToolbar = getResources().getString(R.string.activity_guest_wifi_title);
        }else{
            titleToolbar = getResources().getString(R.string.activity_edit_wifi_credentials_title);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleTv = (TextView) findViewById(R.id.toolbar_title);
        titleTv.setText(titleToolbar);
        // Menu items are handled by the toolbar's own listener below, not through
        // onOptionsItemSelected.
        toolbar.inflateMenu(R.menu.menu_layout_edit_wifi_save);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId())
				{
					case R.id.menu_save:
                        // Both inputs are trimmed before they are compared, and the key also gets
                        // ellipsis characters replaced. For example, an SSID of "Home " typed over
                        // a stored "Home", with the key and encryption unchanged, gives the
                        // no-change toast and no request.
                        String newPwd = edtWifiPwd.getText().toString().trim();
                        newSsid = edtWifiSsid.getText().toString().trim();
                        newWifiKey = checkPattern(newPwd);
                        // choiceEncryption already holds a value here, because wifiCredentialInfo
                        // sets it in onResume before the menu can be tapped.
                        if (newSsid.equals(oldSsid) && newWifiKey.equals(oldWifiKey) && choiceEncryption.equals(oldEncryption))
                        {
                            Toast.makeText(EditWifiCredentialsActivity.this, getString(R.string.toast_invalid_save), Toast.LENGTH_SHORT).show();
                        } else {
                            saveWiFiSettings();
                        }
						break;
                }
                // Returning false lets the event propagate past this listener.
                return false;
            }
        });
    }

    private String checkPattern(String newPwd) {
        // replaceAll takes a regex, and the ellipsis has no special meaning there, so it is
        // matched literally. For example, "ab…c" becomes "ab...c".
        if(newPwd.contains(specPattern)){
            return newPwd.replaceAll(specPattern,"...");
        }else{
            return newPwd;
        }
    }

    private void initView() {
        edtWifiSsid = (EditText) findViewById(R.id.edt_edit_credentials_wifi_name);
        edtWifiPwd = (EditText) findViewById(R.id.edt_edit_credentials_wifi_password);
        txtWifiEncryption = (TextView) findViewById(R.id.txt_edit_credentials_wifi_encryption);

        lockForSsid = (ImageButton) findViewById(R.id.ibtn_lock_for_ssid);
        lockForKey = (ImageButton) findViewById(R.id.ibtn_lock_for_key);
        lockForEncryptioin = (ImageButton) findViewById(R.id.ibtn_lock_for_encryptioin);

        lockForSsid.setOnClickListener(this);
        lockForKey.setOnClickListener(this);
        lockForEncryptioin.setOnClickListener(this);
        txtWifiEncryption.setOnClickListener(this);
    }

    private void initPref() {
        // Private app-wide preferences; the listener is attached to this same instance.
        userPref = getApplication().getSharedPreferences("com.file.user", MODE_PRIVATE);
    }

    /**
     * The helper called first fills oldEncryption, oldSsid and oldWifiKey as a side effect, and
     * the UI is updated only after that. The encryption text is set before setNoneEcryView so that
     * enableChangeWiFiKey sees the new value. Setting that text also fires its watcher, which
     * applies the none view once more.
     */
    private void wifiCredentialInfo() {
        boolean noneEry;
        if (isFromGuest) {
            noneEry =isGuestWiFiNoneEcry();
        } else {
            noneEry = isWiFiNoneEcry();
        }

        ///update ui:
        edtWifiSsid.setText(oldSsid);
        edtWifiPwd.setText(oldWifiKey);
        txtWifiEncryption.setText(oldEncryption);
        setNoneEcryView(noneEry);
        // This resets any choice made in the picker back to the stored encryption.
        choiceEncryption = oldEncryption;
    }

    boolean isWiFiNoneEcry() {
        boolean noneEry;
        oldEncryption = PreferencesUtils.getStringSpfs(userPref, "network_encryption");
        // The stored encryption is compared with the localized "none" label, so the stored value
        // and the string resource must match for the none view to apply.
        noneEry = oldEncryption.equals(getString(R.string.fragment_wifi_encryption_none));
        oldSsid = PreferencesUtils.getStringSpfs(userPref, "network_ssid");
        // With no encryption, the "none" label itself becomes the old key. That is what the
        // password field shows and what the save comparison checks against.
        oldWifiKey = noneEry ? getString(R.string.fragment_wifi_encryption_none) : PreferencesUtils.getStringSpfs(userPref, "network_key");
        return noneEry;
    }

    boolean isGuestWiFiNoneEcry() {
        boolean noneEry;
        oldEncryption = PreferencesUtils.getStringSpfs(userPref, "guest_encryption");
        noneEry = oldEncryption.equals(getString(R.string.fragment_wifi_encryption_none));
        oldSsid = PreferencesUtils.getStringSpfs(userPref, "guest_ssid");
        // Same as isWiFiNoneEcry, but reading the guest_* keys.
        oldWifiKey = noneEry ? getString(R.string.fragment_wifi_encryption_none) : PreferencesUtils.getStringSpfs(userPref, "guest_key");
        return noneEry;
    }

    private void setNoneEcryView(boolean noneEry) {
        // The none view disables the field, shows the label and makes the key lock unclickable
        // with its disabled icon, and it clears isEnableKey so enableUI will not re-enable the
        // field.
        if (noneEry) {
            edtWifiPwd.setText(getString(R.string.fragment_wifi_encryption_none));
            edtWifiPwd.setInputType(InputType.TYPE_CLASS_TEXT);
            lockForKey.setClickable(false);
            lockForKey.setImageResource(R.drawable.ic_lock_disable);
            edtWifiPwd.setEnabled(false);
            edtWifiPwd.setTextColor(Color.parseColor("#c9caca"));
            isEnableKey = false;
        } else {
            // Leaving none makes the key lock clickable again and re-locks the field, which masks
            // it and restores oldWifiKey.
            lockForKey.setClickable(true);
            enableChangeWiFiKey(R.drawable.ic_lock, false, Color.parseColor("#c9caca"));
        }
    }

    private boolean checkWifiKey(String newWifikey) {
        // Any key passes when the chosen encryption is none; otherwise ValidRule decides.
        return choiceEncryption.equals(getString(R.string.fragment_wifi_encryption_none)) ? true : ValidRule.isValidWiFiPwd(newWifikey);
    }

    private AlertDialog guestSettingsAppliedDialog = null;

    private void showGuestSettingsAppliedDialog() {
        // The dialog is built once and reused. Its single button is the only way to close it,
        // because it is not cancelable.
        if (guestSettingsAppliedDialog == null) {

            guestSettingsAppliedDialog = new AlertDialog.Builder(EditWifiCredentialsActivity.this)
                    .setTitle(R.string.dialog_network_applied_title)
                    .setMessage(R.string.dialog_network_applied_message_guest)
                    .setCancelable(false)
                    .setNegativeButton(R.string.dialog_network_applied_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            enableUI();
                        }
                    })
                    .create();
        }

        // Showing it disables the lock buttons and the fields; its button gives them back.
        if (!isFinishing() && guestSettingsAppliedDialog != null) {
            guestSettingsAppliedDialog.show();
            disableUI();
        }
    }

    private AlertDialog settingsAppliedDialog = null;

    private void showSettingsAppliedDialog() {
        // Built once and not cancelable. Either button closes it and gives the controls back, and
        // the positive one first opens the system Wi-Fi settings.
        if (settingsAppliedDialog == null) {

            settingsAppliedDialog = new AlertDialog.Builder(EditWifiCredentialsActivity.this)
                    .setTitle(R.string.dialog_network_applied_title)
                    .setMessage(R.string.dialog_network_applied_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_network_applied_btn_go_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            dialog.dismiss();
                            enableUI();
                        }
                    })
                    .setNegativeButton(R.string.dialog_network_applied_btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            enableUI();
                        }
                    })
                    .create();
        }

        if (!isFinishing() && settingsAppliedDialog != null) {
            settingsAppliedDialog.show();
            disableUI();
        }
    }

    private AlertDialog encryptionDialog = null;

    /**
     * The dialog and its view are built anew on each open, so the radio selection reflects the
     * encryption text at that moment.
     */
    private void showEncryptionDialog() {
        // An encryption dialog that is already showing is kept rather than rebuilt.
        if (encryptionDialog == null || !encryptionDialog.isShowing()) {
            encryptionDialog = new AlertDialog.Builder(EditWifiCredentialsActivity.this)
                    .setView(setEncryptionDialogView())
                    .setTitle(R.string.fragment_wifi_encryption)
                    .setNegativeButton(R.string.fragment_wifi_encryption_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            enableUI();
                        }
                    })
                    // Back or a tap outside gives the controls back as well.
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            enableUI();
                        }
                    })
                    .create();
        }

        if (!isFinishing() && encryptionDialog != null) {
            encryptionDialog.show();
            // The controls are given back by the cancel button, by the cancel listener, or by
            // dismissEncryptionDialog after a choice.
            disableUI();
        }
    }

    private View setEncryptionDialogView() {
        //dialog view:
        LinearLayout viewDialog = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_encryption, null);
        RadioGroup rbtGroup = (RadioGroup) viewDialog.findViewById(R.id.groupEncryption);
        RadioButton rbtnNone = (RadioButton) viewDialog.findViewById(R.id.rbtn_none);
        RadioButton rbtnWpa = (RadioButton) viewDialog.findViewById(R.id.rbtn_wpa);
        RadioButton rbtnWpa2 = (RadioButton) viewDialog.findViewById(R.id.rbtn_wpa2);

        // The selections array is indexed 0, 1 and 2 and paired with the none, WPA and WPA2
        // buttons, both here and in the listener below. Text that matches none of the three leaves
        // every button unchecked.
        final String[] encryptionOptions = getResources().getStringArray(R.array.fragment_wifi_encryption_selections);
        final String encryptName = txtWifiEncryption.getText().toString();

        if (encryptName.equals(encryptionOptions[0])) {
            rbtnNone.setChecked(true);
        } else if (encryptName.equals(encryptionOptions[1])) {
            rbtnWpa.setChecked(true);
        } else if (encryptName.equals(encryptionOptions[2])) {
            rbtnWpa2.setChecked(true);
        }

        // The listener is set after the initial check, so preselecting a button does not count as
        // a choice.
        rbtGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {

                    
                    case R.id.rbtn_none:
                        setChoiceEncryption(encryptName, encryptionOptions[0]);
                        break;

                    case R.id.rbtn_wpa:
                        setChoiceEncryption(encryptName, encryptionOptions[1]);
                        break;

                    case R.id.rbtn_wpa2:
                        setChoiceEncryption(encryptName, encryptionOptions[2]);
                        break;
                }
            }
        });

        return viewDialog;
    }

    /**
     * Runs 500 ms later on the Handler of the thread that created it. It closes the dialog, which
     * also calls enableUI, and then stores the choice. Setting the text fires the encryption
     * watcher, which switches the password field into or out of its none view.
     */
    private void setChoiceEncryption(final String encryptName, final String encryption) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissEncryptionDialog();
                choiceEncryption = encryption;
                txtWifiEncryption.setText(choiceEncryption);
            }
        }, 500);
    }

    private void dismissEncryptionDialog() {
        if (encryptionDialog != null && encryptionDialog.isShowing()) {
            encryptionDialog.dismiss();
            enableUI();
        }
    }

    private void enableUI() {
        // All three lock buttons become clickable again, and a field is re-enabled only if its
        // flag shows the user had unlocked it.
        setLockIconState(true);

        if (isEnableSsid && !edtWifiSsid.isEnabled()) {
            edtWifiSsid.setEnabled(true);
        }

        if (isEnableKey && !edtWifiPwd.isEnabled()) {
            edtWifiPwd.setEnabled(true);
        }
    }

    private void setLockIconState(boolean clickable) {
        lockForSsid.setClickable(clickable);
        lockForKey.setClickable(clickable);
        lockForEncryptioin.setClickable(clickable);
    }

    private void disableUI() {
        // Lock flags are left untouched so that enableUI can later restore the same fields.
        setLockIconState(false);

        if (isEnableSsid) {
            edtWifiSsid.setEnabled(false);
        }

        if (isEnableKey) {
            edtWifiPwd.setEnabled(false);
        }
    }

    private MyProgressBar progressBar = null;
    private CountDownTimer timer      = null;

    /**
     * Each call starts a fresh 60000 ms countdown that ticks every 1000 ms; a tick with 59999 ms
     * left logs 59. When the countdown runs out without hideProgress having cancelled it, the
     * progress bar is hidden and the connection error is shown.
     */
    private void setTimer() {
        //60 seconds:
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                LOG.i(TAG, "left time" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                hideProgress();
                showConnectionDialog();
            }
        };

        timer.start();
    }

    private void showProgress() {
        // The progress bar is created once and reused on every save.
        if (progressBar == null) {
            progressBar = new MyProgressBar(this);
        }
        progressBar.show();
        setTimer();
    }

    private void hideProgress() {
        // The timer is cancelled only when the progress bar is actually showing, and nothing is
        // done while the activity is finishing; onDestroy covers that case.
        if (!isFinishing()) {
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
    }

    private AlertDialog connectionDialog = null;

    private void showConnectionDialog() {
        // Built once and reused, and the isShowing check keeps it from being shown twice.
        if (connectionDialog == null) {
            connectionDialog
                    = getConnectionDialog(EditWifiCredentialsActivity.this);
        }

        if (!isFinishing()) {
            if (!connectionDialog.isShowing()) {
                connectionDialog.show();
            }
        }
    }

    private AlertDialog getConnectionDialog(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog is not cancelable and its only action is OK, which dismisses it.
        builder.setTitle(R.string.dialog_connection_error_title)
                .setMessage(R.string.dialog_connection_error_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    private AlertDialog noInternetDialog      = null;
    private AlertDialog noConnectedMqttDialog = null;//mqtt connect status

    private void showNoInternetDialog() {
        // Created once and reused, and only shown when it is not already showing.
        if (noInternetDialog == null) {
            noInternetDialog = DialogHelper.getNoInternetAccessDialog(this);
        }

        if (!noInternetDialog.isShowing()) {
            noInternetDialog.show();
        }
    }

    private void showNoConnectedMqttDialog() {
        if (noConnectedMqttDialog == null) {
            noConnectedMqttDialog = DialogHelper.getNoMqttReconnectDialog(this);
        }

        if (!isFinishing()) {
            if (!noConnectedMqttDialog.isShowing()) {
                noConnectedMqttDialog.show();
            }
        }
    }

    private void dismissDialog() {
        // Each dialog is checked for null, since any of them may never have been created.
        if (connectionDialog != null && connectionDialog.isShowing()) {
            connectionDialog.dismiss();
        }

        if (noInternetDialog != null && noInternetDialog.isShowing()) {
            noInternetDialog.dismiss();
        }

        if (noConnectedMqttDialog != null && noConnectedMqttDialog.isShowing()) {
            noConnectedMqttDialog.dismiss();
        }
    }

    private boolean checkInternetAndShowDialog() {
        // The connection state is queried twice, and the value returned is the second reading.
        if (!WiFiHelper.isInternetConnected(getApplicationContext())) {
            showNoInternetDialog();
        }
        return WiFiHelper.isInternetConnected(getApplicationContext());
    }

    private boolean checkMqttAndShowDialog() {
        // A static flag kept by MqttControlService; the dialog is shown only when it reads false.
        if (!MqttControlService.isMqttConnected) {
            showNoConnectedMqttDialog();
        }
        return MqttControlService.isMqttConnected;
    }

    /**
     * One line of SSID uses mode to center the
     * out of the line it will be directed next to the ImageButton
     */
    private void checkSsidToLeftOfButton() {
        // The threshold is 30 characters: a 29-character SSID stays centered, while one of 30 or
        // more is placed to the left of the lock button. Fresh layout params replace the existing
        // ones on each call, and LEFT_OF 0 clears the anchor in the short case.
        final int SSID_OVERLAPPING = 30;
        String wifiSsid = edtWifiSsid.getText().toString();
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(wifiSsid.length() >= SSID_OVERLAPPING){
            rlp.addRule(RelativeLayout.LEFT_OF, R.id.ibtn_lock_for_ssid);
        }else{
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            rlp.addRule(RelativeLayout.LEFT_OF, 0);
        }
        edtWifiSsid.setLayoutParams(rlp);
    }

    /**
     * One line of PWD uses mode to center the
     * out of the line it will be directed next to the ImageButton
     */
    private void checkPwdToLeftOfButton() {
        // Same 30-character rule as the SSID, with the field anchored left of the key lock button.
        final int PWD_OVERLAPPING = 30;
        String wifiPwd = edtWifiPwd.getText().toString();
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (wifiPwd.length() >= PWD_OVERLAPPING) {
            rlp.addRule(RelativeLayout.LEFT_OF, R.id.ibtn_lock_for_key);
        } else {
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            rlp.addRule(RelativeLayout.LEFT_OF, 0);
        }
        edtWifiPwd.setLayoutParams(rlp);
    }

    /**
     * Called once from onCreate. The watchers also react to programmatic setText, so loading the
     * stored values also recomputes the layout and the none view.
     */
    private void judgeTextChanged() {
        edtWifiSsid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every edit, so the SSID field moves as soon as its length crosses
                // the threshold in either direction.
                checkSsidToLeftOfButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edtWifiPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same as the SSID case, applied to the password field.
                checkPwdToLeftOfButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Switch the password field when the encryption changes to or from none.
        txtWifiEncryption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the view's current text rather than the Editable argument. It runs after
                // choices made in the picker and after wifiCredentialInfo reloads the stored
                // values.
                String encry = txtWifiEncryption.getText().toString();
                boolean isNone = encry.equals(getString(R.string.fragment_wifi_encryption_none));
                setNoneEcryView(isNone);
            }
        });
    }
}
