/*
 * Shows and edits the details of one connected device, chosen by the MAC passed in the intent. On
 * each resume it loads the client list from the "com.file.user" preferences, adds blocked clients
 * that are offline, finds the client by MAC and fills the views from it. The user can rename the
 * device or pick a new type, and each change is written back to the same preferences. A preference
 * listener reloads the screen when "client_list" changes, but not while an edit is in progress.
 * All of this relies on the edit-mode flag, shared by the click, save and reload paths.
 */
package crop.computer.askey.spiderwifimesh.dashboard.connecteddevices;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ValidRule;
import crop.computer.askey.spiderwifimesh.dashboard.model.BlkClient;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;
import crop.computer.askey.spiderwifimesh.dashboard.model.ClientType;
import crop.computer.askey.spiderwifimesh.helper.HideKeyboardHelper;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = DeviceInfoActivity.class.getSimpleName();
    /**
     * True while the user is renaming or choosing a type; updateLayout then leaves name, type and
     * icon alone, and the preference listener skips reloads so half-made edits are not
     * overwritten.
     */
    private boolean isEditDeviceMode = false;
    private SharedPreferences userPref;
    private EditText txtDeviceName;
    private TextView txtDeviceType, txtMeshName, txtDeviceType2, txtUptime, txtlabDeviceMac, txtDeviceMac, labDeviceIp, txtDeviceIp, txtSpeed, txtSignalDes,txtPcMode;
    private LinearLayout lLayPicker;
    private NumberPicker deviceTypePicker;
    private ImageView imgDeviceIcon, imgWifSignal, imgParentalControl, imgMeshIcon, imgMeshLine;
    /**
     * Text of the type last shown in the picker, taken from the same index as the picker value.
     */
    private String choiceText;

    /**
     * Working list that is saved back whole under "client_list"; client points to one of its
     * entries, so edits to client are saved with it.
     */
    private ArrayList<Client> allClientsList;
    private Client client = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);
        ScreenHelper.keepScreenOn(this);
        initUis();
        setupUI(findViewById(R.id.device_detail_middle));
    }


    /**
     * Loading happens here rather than in onCreate so that returning to the screen picks up
     * changes made elsewhere; the listener is registered only after the first load.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initClient();
        updateLayout();
        setTxtDeviceName();
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with onResume, so no reloads run while the screen is hidden.
        super.onPause();
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
    }

    private void initUis() {
        initPref();
        initToolbar();
        initTxts();
        initImgs();
        initTypePickerView();
        findViewById(R.id.lLay_deviceName).setOnClickListener(this);
        findViewById(R.id.lLay_deviceType).setOnClickListener(this);
        findViewById(R.id.lv_grayPart).setOnClickListener(this);
        findViewById(R.id.txt_device_detail_name).setOnClickListener(this);
        allClientsList = new ArrayList<>();
    }

    private void initPref() {
        // Opened in private mode under the same file name that the other preference keys below
        // use.
        userPref = getApplication().getSharedPreferences("com.file.user", MODE_PRIVATE);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The custom animation pair is applied after the default back handling has finished the
        // activity.
        super.onBackPressed();
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    private void initTxts() {
        txtDeviceName = (EditText) findViewById(R.id.txt_device_detail_name);
        // The name field starts read-only: its key listener is kept in the view tag and then
        // removed, and no cursor is shown until the user taps to edit.
        txtDeviceName.setCursorVisible(false);
        txtDeviceName.setTag(txtDeviceName.getKeyListener());
        txtDeviceName.setKeyListener(null);
        txtDeviceType = (TextView) findViewById(R.id.txt_device_detail_type);
        txtDeviceType2 = (TextView) findViewById(R.id.txt_device_detail_type2);
        txtMeshName = (TextView) findViewById(R.id.txt_device_detail_mesh_name);
        txtUptime = (TextView) findViewById(R.id.txt_device_detail_uptime);
        txtlabDeviceMac = (TextView) findViewById(R.id.label_device_detail_mac);
        txtDeviceMac = (TextView) findViewById(R.id.txt_device_detail_mac);
        labDeviceIp = (TextView) findViewById(R.id.txt_device_detail_label_ip);
        txtDeviceIp = (TextView) findViewById(R.id.txt_device_detail_ip);
        txtSpeed = (TextView) findViewById(R.id.txt_device_detail_link_speed);
        txtSignalDes = (TextView) findViewById(R.id.txt_device_detail_signal_description);
        txtPcMode = (TextView)findViewById(R.id.txt_pc_mode);
    }

    private void initTypePickerView() {
        lLayPicker = (LinearLayout) findViewById(R.id.lv_picker);
        deviceTypePicker = (NumberPicker) findViewById(R.id.numberPicker1);
    }

    private void initImgs() {
        imgDeviceIcon = (ImageView) findViewById(R.id.img_device_detail_icon);
        imgWifSignal = (ImageView) findViewById(R.id.img_wifi_signal);
        imgParentalControl = (ImageView) findViewById(R.id.img_parental_control);
        imgMeshIcon = (ImageView) findViewById(R.id.img_ic_mesh);
        imgMeshLine = (ImageView) findViewById(R.id.img_mesh_line);
    }

    /**
     * Rebuilds the working list on each call; if the stored list comes back null, the earlier list
     * and client are kept as they were.
     */
    private void initClient() {
        List<Client> clientList;
        clientList = PreferencesUtils.getClientListSpfs(userPref, "client_list");
        if (clientList != null) {
            allClientsList.clear();
            allClientsList.addAll(clientList);
            addOfflineBlkClient();
            String mac = getIntent().getStringExtra(ConnectedDevicesActivity.EXTRA_CLIENT_MAC);
            client = null;
            if (allClientsList != null && allClientsList.size() > 0) {
                // The loop does not stop at a match, so if several entries share the MAC, the last
                // one is used.
                for (Client c : allClientsList) {
                    if (c.getMac().equals(mac)) {
                        client = c;

                    }
                }
            }
            // Without a match there is nothing to show, so the screen closes.
            if (client == null) {
                finish();
            }
        }
    }


    /**
     * Each stored blocked entry that the list's contains check does not find is added as an
     * offline client, with its local name and type applied and its block data copied in.
     */
    private void addOfflineBlkClient() {
        List<BlkClient> blkClientList = PreferencesUtils.getBlkClientListSpfs(userPref, "blk_client_list");
        for (BlkClient blkClient : blkClientList) {
            if (!allClientsList.contains(blkClient)) {
                //離線狀態
                Client client = Client.createOfflineBlkClient(blkClient);
                client.checkLocalNameAndType(getApplication());
                allClientsList.add(client);
                client.upDateBlkData(blkClient);
                client.setHasBlk(true);
            }
        }
    }

    //更新資料
    private void updateLayout() {
        // In edit mode only the band, block and status parts are refreshed, so the text being
        // typed or the type being picked stays on screen.
        if (client != null) {
            if (!isEditDeviceMode) {
                txtDeviceName.setText(client.getName());
                txtDeviceType.setText(ClientType.getName(client.getType()));
                txtDeviceType2.setText(ClientType.getName(client.getType()));
                imgDeviceIcon.setImageResource(client.getRedIcon());
            }
            setBandInfo();
            setBlkInfo();
            updateUI();
        }
    }

    private void updateUI() {
        // Online clients show uptime, IP, signal, speed and the mesh node name, which is read from
        // preferences using the connected mesh MAC as the key; offline clients get the offline
        // label and gray icons, with the IP label and speed hidden.
        if (client.isOnline()) {
            txtUptime.setText(client.getLinkTime());
            //device IP Address
            labDeviceIp.setVisibility(View.VISIBLE);
            txtDeviceIp.setText(client.getIp());//設置 device IP Address
            //signal
            txtSignalDes.setText(signalDescription(client.getRssi()));
            txtSpeed.setVisibility(View.VISIBLE);
            txtSpeed.setText(client.getPhyRate() + " Mbps");
            setWifiSignal(client.getRssi());
            imgMeshIcon.setImageResource(R.drawable.ic_mesh);
            txtMeshName.setText(PreferencesUtils.getStringSpfs(userPref, client.getConnectedMeshMac()));
            txtMeshName.setTextColor(this.getResources().getColor(R.color.colorAskeyGrayDark));
            imgMeshLine.setColorFilter(getResources().getColor(R.color.colorAskeyGrayDark));
        } else {
            txtUptime.setText(this.getString(R.string.off_line_label));
            //device IP Address
            labDeviceIp.setVisibility(View.INVISIBLE);
            txtDeviceIp.setText("");
            //signal
            txtSignalDes.setText(this.getString(R.string.off_line_label));
            txtSignalDes.setTextColor(this.getResources().getColor(R.color.colorAskeyGray));

            txtSpeed.setVisibility(View.INVISIBLE);
            imgWifSignal.setImageResource(R.drawable.ic_wifi_signal_offline);
            imgMeshIcon.setImageResource(R.drawable.ic_mesh_off_line);
            txtMeshName.setText(this.getString(R.string.off_line_label));
            txtMeshName.setTextColor(this.getResources().getColor(R.color.colorAskeyGray));
            imgMeshLine.setColorFilter(getResources().getColor(R.color.colorAskeyGray));

        }

    }

    //是否有被block
    private void setBlkInfo(){
        // The lock icon is shown for any blocked client, red or gray to match the client's icon
        // colour; a block mode outside the three listed strings leaves the mode text unchanged.
        if (client.isHasBlk()) {
            if (client.isRedIcon())
            {
                imgParentalControl.setVisibility(View.VISIBLE);
                imgParentalControl.setImageResource(R.drawable.ic_parental_controls_24_red);
            }
            else
            {
                imgParentalControl.setVisibility(View.VISIBLE);
                imgParentalControl.setImageResource(R.drawable.ic_parental_controls_24_light_gray);
            }
            switch(client.blk_mode)
            {
                case "on schedule":
                    txtPcMode.setText(getResources().getString(R.string.activity_pc_block_mode_onSkd));
                    break;
                case "for today":
                    txtPcMode.setText(getResources().getString(R.string.activity_pc_block_mode_today));
                    break;
                case "indefinite":
                    txtPcMode.setText(getResources().getString(R.string.activity_pc_block_mode_until));
                    break;
                default:
                    break;
            }
        } else {
            imgParentalControl.setVisibility(View.INVISIBLE);
        }
    }

    private void setBandInfo() {
        // The label switches to the 5G string when the client is on 5G and reads "MAC" otherwise.
        txtDeviceMac.setText(client.getMac());
        if (client.is5G()) {
            txtlabDeviceMac.setText(R.string.fragment_device_detail_lab_mac_5g);
        } else {
            txtlabDeviceMac.setText("MAC");
        }
    }

    private void setWifiSignal(int rssi) {
        LOG.i(TAG, "setWifiSignal :" + rssi);
        // The raw value is shifted down by 97 before Android's level calculation; for example a
        // raw 60 becomes -37, which is strong enough for the top of the four levels (0 to 3).
        int formalRssi = rssi -97;
        int rssiLevel = WifiManager.calculateSignalLevel(formalRssi, 4);
        LOG.i(TAG, "calculateSignalLevel :" + rssiLevel);
        // After the shift, any positive result (raw rssi above 97) is shown as the unknown-signal
        // icon rather than a level; the level icon is put back first, since the offline or
        // unknown icon may have replaced it.
        if (formalRssi>0){
            imgWifSignal.setImageResource(R.drawable.ic_wifi_signal_unknown);
        }else {
            imgWifSignal.setImageResource(R.drawable.ic_wifi_signal);
            imgWifSignal.setImageLevel(rssiLevel);
        }
    }

    /**
     * Uses the same shift by 97 as setWifiSignal, then maps the level to a word; levels 0 and 1
     * both read "Poor".
     */
    public static String signalDescription(int rssi) {
        String rssiDes;

        int rssiLevel =WifiManager.calculateSignalLevel(rssi-97, 4);
            switch (rssiLevel) {
                case 0:
                    rssiDes = "Poor";
                    break;
                case 1:
                    rssiDes = "Poor";
                    break;
                case 2:
                    rssiDes = "Acceptable";
                    break;
                case 3:
                    rssiDes = "Good";
                    break;
                case 4:
                    rssiDes = "Excellent";
                    break;
                default:
                    rssiDes = "Unknown";
            }
        return rssiDes;
    }

    @Override
    public void onClick(View view) {
        // Tapping the name row or the name text opens the name for editing; tapping the type row
        // opens the picker and first saves any pending name; tapping the gray area closes the
        // picker and saves the type.
        switch (view.getId()) {
            case R.id.lLay_deviceName:
                isEditDeviceMode = true;
                cleanDefaultDeviceName();
                expandDeviceName();
                break;
            case R.id.lLay_deviceType:
                isEditDeviceMode = true;
                showDeviceTypePicker();
                setDeviceTypePicker();
                break;
            case R.id.lv_grayPart:
                dismissDeviceTypePicker();
                break;
            case R.id.txt_device_detail_name:
                isEditDeviceMode = true;
                cleanDefaultDeviceName();
                expandDeviceName();
                break;
        }
    }

    /**
     * Clears the field only while it still shows the saved name, so the first tap starts from an
     * empty field but text already typed is kept.
     */
    private void cleanDefaultDeviceName() {
        String clientName = txtDeviceName.getText().toString();
        if (clientName.equals(client.getName())) {
            txtDeviceName.setText("");
        }
    }

    /**
     * Undoes the read-only state set in initTxts: shows the full text without ellipsis, shows the
     * cursor and places it at the end.
     */
    private void expandDeviceName() {
        txtDeviceName.setEllipsize(null);
        txtDeviceName.setCursorVisible(true);
        txtDeviceName.setSelection(txtDeviceName.getText().length());
        txtDeviceName.setFocusable(true);
        // Plain text input re-enables typing in the field.
        txtDeviceName.setInputType(InputType.TYPE_CLASS_TEXT);
    }


    /**
     * The picker is made visible before saveDeviceName runs, so that method sees it shown and
     * keeps edit mode on.
     */
    private void showDeviceTypePicker() {
        lLayPicker.setVisibility(View.VISIBLE);
        HideKeyboardHelper.hideSoftKeyboard(this);
        saveDeviceName();
    }

    /**
     * Edit mode is cleared before saving, so the guard in the preference listener does not block a
     * reload caused by this save.
     */
    private void dismissDeviceTypePicker() {
        isEditDeviceMode = false;
        saveDeviceType();
        lLayPicker.setVisibility(View.INVISIBLE);
    }

    private void setDeviceTypePicker() {
        // The picker range runs from 0 to the last index of the type names, so each picker value
        // is also the index into the matching icon array read in onValueChange.
        final String[] deviceTypes = getResources().getStringArray(R.array.dialog_customized_wifi_device_types);
        deviceTypePicker.setMinValue(0);
        deviceTypePicker.setMaxValue(deviceTypes.length - 1);
        deviceTypePicker.setDisplayedValues(deviceTypes);
        deviceTypePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setFirstItem(deviceTypes);
        NumberPicker.OnValueChangeListener myValChangedListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                choiceText = deviceTypes[newVal];
                txtDeviceType.setText(choiceText);
                txtDeviceType2.setText(choiceText);
                // Text and icon come from parallel arrays at the same index; the typed array is
                // recycled once the resource id has been read.
                TypedArray onlineTypeImage = getResources().obtainTypedArray(R.array.device_type_img_online);
                imgDeviceIcon.setImageResource(onlineTypeImage.getResourceId(newVal, 0));
                onlineTypeImage.recycle();

            }
        };
        deviceTypePicker.setOnValueChangedListener(myValChangedListener);
    }

//  The first picker has been displayed when clicking.
    private void setFirstItem(String[] deviceTypes) {
        // A stored type of 16 or less is used directly as the index, e.g. type 3 shows
        // deviceTypes[3] and moves the picker to 3; a larger type keeps whatever value the picker
        // already has.
        if(client.getType() <= 16){
            choiceText = deviceTypes[client.getType()];
            txtDeviceType.setText(choiceText);
            deviceTypePicker.setValue(client.getType());
        }else {
            choiceText = deviceTypes[deviceTypePicker.getValue()];
            txtDeviceType.setText(choiceText);
        }

    }

    /**
     * Edit mode stays on only while the picker is visible. A name that passes ValidRule is stored
     * both under the MAC plus "name" key and inside the saved client list; otherwise only a toast
     * is shown and the client keeps its old name.
     */
    private void saveDeviceName() {
        if (lLayPicker.isShown()) {
            isEditDeviceMode = true;
        } else {
            isEditDeviceMode = false;
        }
        abridgeDeviceName();
        String deviceName = txtDeviceName.getText().toString().trim();
        if (ValidRule.isValidClientName(deviceName)) {
            client.setName(deviceName);
            PreferencesUtils.saveStringSpfs(userPref, client.getMac() + "name", deviceName);
            PreferencesUtils.saveClientListSpfs(userPref, allClientsList, "client_list");
            updateLayout();
        } else {
            Toast.makeText(this, R.string.toast_invalid_clientName, Toast.LENGTH_SHORT).show();
        }
    }

    private void saveDeviceType() {
        // The picker value is saved as the type under the MAC plus "type" key and in the client
        // list, as with the name.
        int deviceType = deviceTypePicker.getValue();
        client.setType(deviceType);
        PreferencesUtils.saveIntSpfs(userPref, client.getMac() + "type", deviceType);
        PreferencesUtils.saveClientListSpfs(userPref, allClientsList, "client_list");
        updateLayout();
    }


    /**
     * The listener is set only on the view passed in, not on its children. It returns false so the
     * touch still reaches the view, and saves the name only when something has focus.
     */
    private void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(
                                getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        saveDeviceName();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Puts the field back into its display look, with the end cut off by an ellipsis and no
     * cursor, before the name is read and saved.
     */
    private void abridgeDeviceName() {
        txtDeviceName.setEllipsize(TextUtils.TruncateAt.END);
        txtDeviceName.setCursorVisible(false);
    }

    private void setTxtDeviceName() {
        // The Done key saves the name; returning false lets the default Done handling still run.
        txtDeviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveDeviceName();
                }
                return false;
            }
        });
    }

    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(TAG, "onSharedPreferenceChanged key=" + key);
            // Only changes to "client_list" trigger a reload, and none while editing, so the
            // screen's own saves during an edit do not reset the fields.
            if (key.equals("client_list") && !isEditDeviceMode) {
                initClient();
                updateLayout();
            }
        }
    };

}
