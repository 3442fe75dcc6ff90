/*
 * Lets the user name a room either by picking from a preset list in a NumberPicker or by typing a
 * custom name, and reports the choice to the host activity. Two radio buttons pick the mode. The
 * preset mode clears the text field, hides the keyboard and shows the picker panel in place of the
 * Apply button; the custom mode blanks the preset label and hides the panel. Each change reaches
 * the host through updateSelectedRoom, and checkSelectedRoomValid re-reads the active input into
 * selectedRoom to enable or disable Apply. The host must implement OnRoomSelectionListener, and
 * the picker's range and labels are set only in onStart.
 */
package crop.computer.askey.spiderwifimesh.installation.firstnode.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ValidRule;
import crop.computer.askey.spiderwifimesh.helper.HideKeyboardHelper;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.logger.LOG;

public class RoomSelectionFragment extends Fragment implements NumberPicker.OnValueChangeListener {
    private static final String TAG = RoomSelectionFragment.class.getSimpleName();
    private OnRoomSelectionListener mListener;
    private TextView subtitle;

    private Button btnApply;
    private NumberPicker roomChoicesPicker;
    private LinearLayout lvPicker;

    private EditText edtCustomRoom;
    private TextView tvRoomChoices;

    private RadioButton rbtnRoomChoices;
    private RadioButton rbtnCustomRoom;

    private LinearLayout lvGrayPart;
    /**
     * Index into presetRooms of the picker's last value; setCurrentItem reads it when the gray
     * area is tapped.
     */
    private int currentPickerValue = 0;
    private String[] presetRooms;
    /**
     * Preset label last taken from presetRooms and shown in tvRoomChoices.
     */
    private String choiceText;

    /**
     * Room name currently chosen. Picker changes, text edits and every validity check overwrite
     * it, so it follows whichever radio button is checked.
     */
    private String selectedRoom;
    @Override
    public void onStart() {
        super.onStart();
        // The array is loaded here rather than in initView, so until onStart runs, presetRooms is null
        // and the picker has no max or displayed values.
        presetRooms = getResources().getStringArray(R.array.fragment_rename_room_selections);
        roomChoicesPicker.setMaxValue(presetRooms.length - 1);
        roomChoicesPicker.setDisplayedValues(presetRooms);
    }

    /**
     * Picker listener installed by initRoomChoicesPicker. It moves the index, shows the preset
     * label, tells the host and re-checks Apply; for example, turning to value 2 selects
     * presetRooms[2].
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // The bound check lets newVal == presetRooms.length through; the picker's max of length - 1 is
        // what keeps the index in range.
        if (presetRooms == null || presetRooms.length < newVal) return;
        currentPickerValue = newVal;
        choiceText = presetRooms[newVal];
        tvRoomChoices.setText(choiceText);
        updateSelectedRoom(choiceText);
        enableApply(checkSelectedRoomValid());
    }

    /**
     * Single path that stores a room and forwards it to the host. It dereferences mListener, so it
     * relies on the fragment being attached.
     */
    private void updateSelectedRoom(String newRoom) {
        selectedRoom = newRoom;
        LOG.i(TAG, "selected room: " + selectedRoom);
        mListener.onRoomSelectedResult(selectedRoom);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is the listener, and attaching to any other context throws at once.
        if (context instanceof OnRoomSelectionListener) {
            mListener = (OnRoomSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnTestConnectionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is no longer referenced.
        mListener = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the view exists: it sets Roboto Regular on the whole view tree, then gives the
        // subtitle the Light variant.
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup) getView());
        TextFontHelper.setSpecialFonts(getActivity().getAssets(), subtitle, "Light");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_room_selection, container, false);
        // Wires every widget before returning; the picker's max and labels still wait for onStart.
        initView(view);
        return view;
    }

    private void initView(View view) {
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        lvPicker = (LinearLayout)view.findViewById(R.id.lv_picker);
        btnApply = (Button)view.findViewById(R.id.btn_apply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyNewRoom();
            }
        });
        lvGrayPart = (LinearLayout)view.findViewById(R.id.lv_grayPart);
        // Tapping the gray area outside the picker commits the picker's current index as the label
        // and closes the panel; setLvGrayPart later installs an identical listener.
        lvGrayPart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(presetRooms);
                enableApply(checkSelectedRoomValid());
                dismissRoomChoicesPicker();
            }
        });

        rbtnCustomRoom = (RadioButton)view.findViewById(R.id.rbtn_custom_room);
        rbtnCustomRoom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the checking transition reacts. The other button is unchecked by hand
                // inside setCustomRoom or setRoomChoices.
                if(isChecked) {
                    setCustomRoom();
                    enableApply(checkSelectedRoomValid());
                }
            }
        });

        rbtnRoomChoices = (RadioButton)view.findViewById(R.id.rbtn_room_choices);
        rbtnRoomChoices.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Choosing the preset mode opens the picker and at once selects whatever value it
                // currently shows.
                if(isChecked) {
                    setRoomChoices();
                    getCurrentChoice();
                }
            }
        });

        edtCustomRoom = (EditText)view.findViewById(R.id.edt_custom_room);
        // Touching the field switches to custom mode even if its radio button was not pressed.
        // Returning false lets the EditText still handle the touch itself.
        edtCustomRoom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setCustomRoom();
                enableApply(checkSelectedRoomValid());
                return false;
            }
        });
        edtCustomRoom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Insertions and deletions both update the room, so the host keeps the name shown.
                if (count > 0 || before > 0) {
                    updateSelectedRoom(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so Apply follows the typed text's validity.
                enableApply(checkSelectedRoomValid());
            }
        });

        tvRoomChoices = (TextView)view.findViewById(R.id.tv_room_choices);
        // Tapping the preset label acts like checking the preset radio button.
        tvRoomChoices.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setRoomChoices();
                getCurrentChoice();
                return false;
            }
        });

        roomChoicesPicker = (NumberPicker)view.findViewById(R.id.numberPicker1);
        roomChoicesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                LOG.d(TAG, "onValueChange()");
                LOG.d(TAG, "currentPickerValue: "+newVal);
                currentPickerValue = newVal;
                setCurrentItem(presetRooms);
            }
        });
        initRoomChoicesPicker();
    }

    /**
     * Takes the picker's present value as the room without moving currentPickerValue or the label.
     */
    private void getCurrentChoice() {
        LOG.i(TAG, "getCurrentChoice()");
        // Throws if presetRooms is still null, which is the case before onStart.
        selectedRoom = presetRooms[roomChoicesPicker.getValue()];
        updateSelectedRoom(selectedRoom);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables every control on each resume. Apply is then re-checked, so it stays disabled
        // for an empty or invalid name.
        setAllButtonEnabled(true);
        enableApply(checkSelectedRoomValid());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The two radio buttons are set by hand so they stay exclusive wherever the switch came from.
     */
    private void setCustomRoom() {
        rbtnCustomRoom.setChecked(true);
        rbtnRoomChoices.setChecked(false);
        tvRoomChoices.setText("");
        edtCustomRoom.setCursorVisible(true);
        dismissRoomChoicesPicker();
    }

    private void setRoomChoices() {
        LOG.i(TAG, "setRoomChoices()");
        rbtnCustomRoom.setChecked(false);
        rbtnRoomChoices.setChecked(true);
        // Clearing the field fires the text watcher, which reports an empty room to the host. Both
        // callers then run getCurrentChoice, which reports the preset instead.
        edtCustomRoom.setText("");
        HideKeyboardHelper.hideSoftKeyboard(getActivity());
        showRoomChoicesPicker();

        edtCustomRoom.setCursorVisible(false);
    }

    /**
     * These two methods swap the picker panel and the Apply button, and each tells the host
     * through onRoomSelectPickerShown.
     */
    private void showRoomChoicesPicker(){
        btnApply.setVisibility(View.INVISIBLE);
        lvPicker.setVisibility(View.VISIBLE);
        mListener.onRoomSelectPickerShown(true);
    }

    private void dismissRoomChoicesPicker(){
        btnApply.setVisibility(View.VISIBLE);
        lvPicker.setVisibility(View.INVISIBLE);
        mListener.onRoomSelectPickerShown(false);
    }

    private void initRoomChoicesPicker() {
        roomChoicesPicker.setMinValue(0);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values cannot be typed and no keyboard opens for it.
        roomChoicesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Replaces the anonymous listener set in initView
        roomChoicesPicker.setOnValueChangedListener(this);
        setLvGrayPart();
    }

    /**
     * Shows the preset at currentPickerValue and stores it as selectedRoom without telling the
     * host. A null or empty array, as before onStart, leaves everything unchanged.
     */
    private void setCurrentItem(String[] rooms) {
        if (rooms == null || rooms.length == 0) return;
        // Trusts currentPickerValue to be inside the array; it only ever comes from the picker,
        // whose range matches presetRooms.
        choiceText = rooms[currentPickerValue];
        tvRoomChoices.setText(choiceText);
        selectedRoom = choiceText;
    }

    private void setLvGrayPart() {
        lvGrayPart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(presetRooms);
                enableApply(checkSelectedRoomValid());
                dismissRoomChoicesPicker();
            }
        });
    }

    /**
     * Public check that also syncs selectedRoom to the checked mode, reading the text field for
     * custom and the label for preset. With neither checked, it validates the last stored room.
     */
    public boolean checkSelectedRoomValid() {
        if (rbtnCustomRoom.isChecked()) {
            selectedRoom = edtCustomRoom.getText().toString();
        } else if(rbtnRoomChoices.isChecked()) {
            selectedRoom = tvRoomChoices.getText().toString();
        }
        return ValidRule.isValidNodeName(selectedRoom);
    }

    /**
     * Toggles every input and the Apply button at once.
     */
    public void setAllButtonEnabled(boolean enabled) {
        rbtnRoomChoices.setEnabled(enabled);
        rbtnCustomRoom.setEnabled(enabled);
        edtCustomRoom.setEnabled(enabled);
        tvRoomChoices.setEnabled(enabled);
        roomChoicesPicker.setEnabled(enabled);
        btnApply.setEnabled(enabled);
    }

    /**
     * Re-validates at click time rather than relying on the button's enabled state. An invalid
     * name only shows a toast.
     */
    private void applyNewRoom(){
        if(checkSelectedRoomValid()){
            mListener.onRoomSelectedApplied(selectedRoom);
        } else {
            Toast.makeText(getContext(), "Invalid Room name", Toast.LENGTH_SHORT).show();
        }

    }
    private void enableApply(boolean enable) {
        btnApply.setEnabled(enable);
    }

    /**
     * Host contract: onRoomSelectedResult gets every interim choice, onRoomSelectedApplied gets a
     * validated name on Apply, and onRoomSelectPickerShown gets each show or hide of the picker
     * panel.
     */
    public interface OnRoomSelectionListener {
        void onRoomSelectedApplied(String newName);
        void onRoomSelectedResult(String newName);
        void onRoomSelectPickerShown(boolean isShowPicker);
    }

}
