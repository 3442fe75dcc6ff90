/*
 * Shows an about screen with a two-row list and a line of text. The first row shows the firmware
 * version and the second shows the app version. The line of text holds two tappable spans, and
 * each one opens a dialog with terms or privacy text. The firmware version is read from the
 * "com.file.user" shared preferences. onResume registers a change listener and rebuilds the list,
 * and onPause unregisters it, so a preference change while the screen is visible rebuilds the
 * whole adapter. Tapping the first row opens FirmwareActivity. Each span click builds a new dialog
 * into the shared gtcDialog field before showing it.
 */
package crop.computer.askey.spiderwifimesh.dashboard.home.about;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AboutActivity extends AppCompatActivity {

    private String TAG = AboutActivity.class.getSimpleName();
    private ListView listView;
    private SharedPreferences userPref;
    /**
     * Both start empty and are filled again by updateVersionInfo each time updateListView rebuilds
     * the rows.
     */
    private String fwVersion = "", appVersion = "";
    /**
     * Replaced on every span click by initGtcDialog. The cancel button reads this field when
     * clicked, so it dismisses the most recently built dialog.
     */
    private AlertDialog gtcDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ScreenHelper.keepScreenOn(this);

        listView = (ListView) findViewById(R.id.lv_about);

        initToolbar();

        // userPref must be set here because onResume registers the listener on it and
        // updateListView reads from it, and onCreate always runs before onResume.
        initPref();

        setGtcClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only while resumed and paired with the unregister in onPause,
        // so rebuilds never run while the screen is in the background.
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
        // Rebuilding on each resume shows a firmware version that was stored while the user was on
        // another screen.
        updateListView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(
                R.string.activity_about_title));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Rebuilds the rows from scratch. It reads the versions, then pairs label[i] with value[i] in
     * maps keyed "label" and "value", which getView reads back. The two arrays must keep the same
     * length and order. The loop runs over label.length, so a shorter value array would throw
     * ArrayIndexOutOfBoundsException.
     */
    private void updateListView() {
        updateVersionInfo();
        List<HashMap<String, String>> list = new ArrayList<>();
        String[] label = {
                getResources().getString(R.string.activity_about_fw_label),
                getResources().getString(R.string.activity_about_app_label),
        };
        String[] value = {
                fwVersion,
                appVersion
        };

        for (int i = 0; i < label.length; i++) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("label", label[i]);
            hashMap.put("value", value[i]);
            list.add(hashMap);
        }

        // A new adapter on each call means every row gets a freshly inflated view. Setting it on
        // the list replaces the previous adapter.
        ListAdapter listAdapter = new AboutItemsAdapter(this, list);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only row 0, the firmware row, reacts to a tap. This matches getView, which shows
                // the arrow only at position 0, so reordering the rows means changing both places.
                if (position == 0) {
                    startActivity(new Intent(AboutActivity.this, FirmwareActivity.class));
                    overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                }
            }
        });

    }

    private void initPref() {
        // FirmwareActivity opens the same file name, so both screens see the same stored values.
        userPref = getApplication().getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
    }

    private void setGtcClick() {
        TextView txtGTC = (TextView) findViewById(R.id.txt_gtc);

        SpannableString ss = new SpannableString(getString(R.string.activity_about_gtc_label));

        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // initGtcDialog has just assigned a brand-new dialog that is not yet showing, so
                // the checks below pass and it is shown.
                initGtcDialog(R.string.terms_and_conditions_title, R.string.terms_and_conditions);
                if (gtcDialog != null && !gtcDialog.isShowing()) {
                    gtcDialog.show();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                // Draws each span in the app's accent color with an underline, instead of the
                // default link style.
                ds.setColor(getResources().getColor(R.color.colorCircularSeekBarStratThumb));
                ds.setUnderlineText(true); // set to false to remove underline
            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                initGtcDialog(R.string.privacy_policy_title, R.string.privacy_policy);
                if (gtcDialog != null && !gtcDialog.isShowing()) {
                    gtcDialog.show();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                ds.setColor(getResources().getColor(R.color.colorCircularSeekBarStratThumb));
                ds.setUnderlineText(true); // set to false to remove underline
            }
        };

        // The spans use fixed character offsets, 0 to 16 and 21 to 35, into the localized label
        // string. setSpan throws IndexOutOfBoundsException if the string is shorter than 35
        // characters, and a translation with different wording needs new offsets.
        ss.setSpan(termsSpan, 0, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(privacySpan, 21, 35, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtGTC.setText(ss);
        // A transparent highlight stops a tap on a span from leaving a colored selection box
        // behind the text.
        txtGTC.setHighlightColor(Color.TRANSPARENT);
        // LinkMovementMethod routes touches on the TextView to the ClickableSpans. Without it,
        // neither onClick ever fires.
        txtGTC.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initGtcDialog(int titleID, int msgID) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.popupwindow_gtc, null);

        TextView txtTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        txtTitle.setText(getString(titleID));
        // The message resource is parsed as HTML, so markup in the string shows as formatting
        // rather than as literal tags.
        tvMsg.setText(Html.fromHtml(getResources().getString(msgID)));
        builder.setView(dialogView);

        ImageButton ibtnCancel = (ImageButton) dialogView.findViewById(R.id.ibtn_cancel);

        // The dialog is only created here; the span's onClick decides whether to show it.
        gtcDialog = builder.create();

        ibtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.e(TAG, " dialog.dismiss()");
                gtcDialog.dismiss();
            }
        });
    }

    private void updateVersionInfo() {
        fwVersion = PreferencesUtils.getStringSpfs(userPref, "firmware_version");
        // The app version is a fixed literal, and formatting it with "%s" returns it unchanged.
        appVersion = String.format(Locale.US, "%s", "1.0.0");
    }

    /**
     * Any key change rebuilds the whole list, not only a change to "firmware_version".
     * SharedPreferences holds its listeners weakly, so keeping this one in a field keeps it alive
     * while registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(TAG, "onSharedPreferenceChanged key=" + key);
            updateListView();
        }
    };

    private class AboutItemsAdapter extends ArrayAdapter {

        private List<HashMap<String, String>> data = new ArrayList<>();
        private LayoutInflater mInflater;

        public AboutItemsAdapter(Context context, List<HashMap<String, String>> mData) {
            super(context, 0, mData);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            data = mData;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0. The click handler relies on position, not on id.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Rows are filled only when inflated here. A view passed back for reuse is returned as
            // it is, keeping whatever it showed before.
            if (view == null) {
                ViewHolder viewHolder = new ViewHolder();
                view = mInflater.inflate(R.layout.about_list_item, null);
                viewHolder.txtTitle = (TextView) view.findViewById(R.id.txt_title);
                viewHolder.txtTitle.setText(data.get(position).get("label"));
                viewHolder.txtMsg = (TextView) view.findViewById(R.id.txt_msg);
                viewHolder.txtMsg.setText(data.get(position).get("value"));
                viewHolder.imgArrow = (ImageView) view.findViewById(R.id.img_arrow);
                switch (position) {
                    case 0:
                        viewHolder.imgArrow.setVisibility(View.VISIBLE);
                        break;

                    default:
                        // INVISIBLE rather than GONE keeps the arrow's space in the layout, so
                        // both rows line up the same way.
                        viewHolder.imgArrow.setVisibility(View.INVISIBLE);
                        break;

                }
                view.setTag(viewHolder);
            }
            return view;
        }
    }

    public static class ViewHolder {
        public TextView txtTitle;
        public TextView txtMsg;
        public ImageView imgArrow;
    }
}
