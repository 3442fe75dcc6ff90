/*
 * Lets the user type a network name and hands it to the host through OnNetworkSelectionListener.
 * The apply button is enabled whenever the trimmed text is non-empty; this state is refreshed by a
 * text watcher and on every resume. Pressing the button runs ValidRule.isValidNetworkName, then
 * either notifies the host or shows a toast. Unless PrepareFirstNodeActivity.isFromAdd is set, a
 * log-out link is wired up that clears stored user preferences and restarts at the login screen in
 * a fresh task.
 */
package crop.computer.askey.spiderwifimesh.installation.firstnode.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.accountmanagement.LogInActivity;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ValidRule;
import crop.computer.askey.spiderwifimesh.helper.HideKeyboardHelper;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.PrepareFirstNodeActivity;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnNetworkSelectionListener} interface
 * to handle interaction events.
 */
public class NetworkSelectionFragment extends Fragment {

    /**
     * This is the host activity, assigned in onAttach and set to null in onDetach, so
     * applySelectedNetworkName relies on the fragment still being attached.
     */
    private OnNetworkSelectionListener mListener;

    /**
     * selectedNetworkName is written by checkSelectedNameValid and then read by
     * applySelectedNetworkName straight afterwards.
     */
    private String choiceText, selectedNetworkName;
    private TextView subtitle,txtLogOut;
    private Button btnApply;
    private EditText edtCustomNetwork;

    public interface OnNetworkSelectionListener {
        void onNetworkSelectedResult(String networkName);
    }

    public NetworkSelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnNetworkSelectionListener) {
            mListener = (OnNetworkSelectionListener ) context;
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
        View view = inflater.inflate(R.layout.fragment_network_selection, container, false);
        HideKeyboardHelper.setupUI(getActivity(), view.findViewById(R.id.fragment_network_selection));
        initView(view);
        addTextChangedListener();
        return view;
    }

    private void initView(View view) {
        edtCustomNetwork = (EditText) view.findViewById(R.id.edt_custom_room);
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        txtLogOut = (TextView) view.findViewById(R.id.txt_log_out);

        btnApply = (Button) view.findViewById(R.id.btn_apply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySelectedNetworkName();
            }
        });
    }

    private void addTextChangedListener() {
        edtCustomNetwork.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                enableApply(checkIfNetworkNameValid());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs with the text after the edit, so the button state here matches what the
                // field now shows.
                enableApply(checkIfNetworkNameValid());
            }
        });
    }

    /**
     * This only checks for non-empty text; "   " trims to length 0 and gives false. It is weaker
     * than isValidNetworkName, so an enabled button can still lead to the invalid-name toast.
     */
    private boolean checkIfNetworkNameValid() {
        return edtCustomNetwork.getText().toString().trim().length() > 0;
    }

    private void enableApply(boolean enable) {
        btnApply.setEnabled(enable);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on each resume, so the button matches the field even when no edit has
        // happened since the view was built.
        enableApply(checkIfNetworkNameValid());
        // Reads a static flag on PrepareFirstNodeActivity. When it is true, the log-out link is
        // removed from the layout and no click listener is set.
        if(!PrepareFirstNodeActivity.isFromAdd)
            setLogOut();
        else
            txtLogOut.setVisibility(TextView.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Has a side effect: it stores the trimmed text in selectedNetworkName before validating it.
     * Callers that need the stored name must call this first, as applySelectedNetworkName does.
     */
    public boolean checkSelectedNameValid() {
        selectedNetworkName = edtCustomNetwork.getText().toString().trim();
        return ValidRule.isValidNetworkName(selectedNetworkName);
    }


    private void applySelectedNetworkName() {
        if(checkSelectedNameValid()) {
            mListener.onNetworkSelectedResult(selectedNetworkName);

        }else{
            Toast.makeText(getContext(), R.string.toast_invalid_networkName, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextFontHelper tfc = new TextFontHelper(getActivity().getAssets(),"fonts/Roboto-Regular.ttf");
        tfc.replaceFonts((ViewGroup) getView());

        TextFontHelper.setSpecialFonts(getActivity().getAssets(),subtitle,"Light");
    }

    private void setLogOut() {
        txtLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LogInActivity.class);
                // CLEAR_TASK combined with NEW_TASK clears the current task, so the login screen
                // becomes its only activity and Back cannot return to this flow.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getActivity().overridePendingTransition(R.anim.in_anim, R.anim.out_anim);

                // clean preference then start log in act
                PreferencesUtils.cleanUserSpfs(getActivity().getApplication());
                // Both preference stores are cleared before startActivity, so the login screen
                // starts without the old user's saved data.
                UserPreference.cleanUserPrefs(getActivity().getApplication());
                startActivity(intent);
            }
        });
    }


}
