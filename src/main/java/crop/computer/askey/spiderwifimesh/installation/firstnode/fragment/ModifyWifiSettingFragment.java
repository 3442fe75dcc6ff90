/*
 * Collects a new Wi-Fi SSID and key from two text fields and passes them to the hosting activity
 * through OnModifyWifiSettingListener. A watcher on each field re-checks both trimmed values
 * against ValidRule after every edit, and shows the apply button only while both pass. Pressing
 * the button checks both values again, disables the button and calls onWifiCredentialApplied. The
 * host must implement the listener, which onAttach enforces, and it can lock or unlock all three
 * inputs through setAllButtonEnabled.
 */
package crop.computer.askey.spiderwifimesh.installation.firstnode.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ValidRule;
import crop.computer.askey.spiderwifimesh.helper.HideKeyboardHelper;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.logger.LOG;

/**
 * A simple {@link Fragment} subclass. Activities that contain this fragment
 * must implement the {@link OnModifyWifiSettingListener} interface to
 * handle interaction events.
 */
public class ModifyWifiSettingFragment extends Fragment {

    private static final String TAG = ModifyWifiSettingFragment.class.getSimpleName();

    private ImageButton ibtnModifyWifiCredentials;
    private EditText edtWifiSsid, edtWifiKey;
    /**
     * Holds the attached activity cast to the callback type. It is set in onAttach and cleared in
     * onDetach, so it is non-null only while the fragment is attached.
     */
    private OnModifyWifiSettingListener mListener;
    private ProgressBar progressbar;
    private TextView subtitle;

    /**
     * Implemented by the host activity. It is only called with trimmed values that passed both
     * ValidRule checks.
     */
    public interface OnModifyWifiSettingListener {

        void onWifiCredentialApplied(String ssid, String key);
    }


    public ModifyWifiSettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fonts are applied here rather than in onCreateView because getView() returns the
        // inflated tree only once onCreateView has finished. The subtitle's special font is set
        // after replaceFonts, so it is the last font applied to that view.
        TextFontHelper tfc = new TextFontHelper(getActivity().getAssets(),"fonts/Roboto-Regular.ttf");
        tfc.replaceFonts((ViewGroup) getView());

        TextFontHelper.setSpecialFonts(getActivity().getAssets(),subtitle,"Light");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host lacks the callback, so the later mListener call in
        // applyNewWifiSetting can assume a listener is present.
        if (context instanceof OnModifyWifiSettingListener) {
            mListener = (OnModifyWifiSettingListener ) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnTestConnectionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_modify_wifi_setting, container, false);
        HideKeyboardHelper.setupUI(getActivity(), view.findViewById(R.id.fragment_set_wifi_setting));
        // initView must come first because setWifiDetector attaches watchers to the EditText
        // fields that initView assigns. Swapping the two calls would dereference null fields.
        initView(view);
        setWifiDetector();
        return view;
    }

    private void initView(View view) {
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        ibtnModifyWifiCredentials = (ImageButton) view.findViewById(R.id.ibtn_modify_wifi_credentials);
        ibtnModifyWifiCredentials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyNewWifiSetting();
            }
        });
        edtWifiSsid = (EditText) view.findViewById(R.id.edt_wifi_ssid);
        edtWifiKey = (EditText) view.findViewById(R.id.edt_wifi_key);
        progressbar = (ProgressBar)view.findViewById(R.id.progress_bar) ;

    }



    /**
     * Reads and trims both fields; for example, "  Home " becomes "Home". When both values are
     * valid, it hides the keyboard, shows a toast, disables the button and notifies the host. The
     * two later checks are separate ifs, not else branches, so an invalid SSID and an invalid key
     * each produce their own toast, and fully valid input produces neither.
     */
    private void applyNewWifiSetting() {
        String wifiSsid = edtWifiSsid.getText().toString().trim();
        String wifiPassword = edtWifiKey.getText().toString().trim();
        if (ValidRule.isValidWiFiSsid(wifiSsid) && ValidRule.isValidWiFiPwd(wifiPassword)) {
            HideKeyboardHelper.hideSoftKeyboard(getActivity());
            Toast.makeText(getContext(), "Apply New Wifi Setting", Toast.LENGTH_SHORT).show();
            // Disabling the button before the callback blocks repeated taps while the host applies
            // the setting. In this class, only setAllButtonEnabled(true) turns it back on.
            ibtnModifyWifiCredentials.setEnabled(false);

            mListener.onWifiCredentialApplied(wifiSsid, wifiPassword);
        }

        if (!ValidRule.isValidWiFiSsid(wifiSsid))
            Toast.makeText(getContext(), R.string.toast_invalid_ssid, Toast.LENGTH_SHORT).show();

        if (!ValidRule.isValidWiFiPwd(wifiPassword))
            Toast.makeText(getContext(), R.string.toast_invalid_pwd, Toast.LENGTH_SHORT).show();


    }

    private void setWifiDetector() {
        // The before and during callbacks on both fields only log. Only afterTextChanged updates
        // the UI, because that is when the field holds its new text.
        edtWifiSsid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                LOG.d(TAG, "beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LOG.e(TAG, "onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                LOG.d(TAG, "afterTextChanged");
                checkIbtnModifyVisible();
            }
        });

        edtWifiKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                LOG.d(TAG, "beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LOG.e(TAG, "onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                LOG.d(TAG, "afterTextChanged");
                checkIbtnModifyVisible();
            }
        });
    }

    /**
     * Both fields are checked on every edit to either one. For example, a valid SSID with a key
     * that ValidRule rejects gives GONE, which removes the button from the layout instead of just
     * hiding it.
     */
    private void checkIbtnModifyVisible() {
        if (ValidRule.isValidWiFiSsid(edtWifiSsid.getText().toString().trim())
                && ValidRule.isValidWiFiPwd(edtWifiKey.getText().toString().trim())) {
            ibtnModifyWifiCredentials.setVisibility(View.VISIBLE);


        } else {
            ibtnModifyWifiCredentials.setVisibility(View.GONE);

        }
    }

    /**
     * Public toggle for the host that covers both inputs and the apply button. Passing true also
     * restores the button that applyNewWifiSetting disabled.
     */
    public void setAllButtonEnabled(boolean enabled) {
        edtWifiSsid.setEnabled(enabled);
        edtWifiKey.setEnabled(enabled);
        ibtnModifyWifiCredentials.setEnabled(enabled);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
