/*
 * Builds the account settings screen as a six-row list: a remote-account header, the account
 * email, the remote password, a GUI header, the GUI account name and a masked GUI password.
 * initUserInfo reads the values from UserPreference, string resources and the "com.file.user"
 * preferences file, and hands them to MultipleItemsAdapter, which picks a row layout from the
 * position. onResume rebuilds the list and registers a preference listener, and onPause
 * unregisters it, so the list follows changes to the stored GUI password length only while the
 * screen is in front. Tapping the remote password row or the GUI password row opens the matching
 * edit screen.
 */
package crop.computer.askey.spiderwifimesh.dashboard.home.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import crop.computer.askey.spiderwifimesh.logger.LOG;

public class AccountSettingsActivity extends AppCompatActivity {
    private String TAG = AccountSettingsActivity.class.getSimpleName();
    private MultipleItemsAdapter itemsAdapter;
    private SharedPreferences userPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        ScreenHelper.keepScreenOn(this);
        initToolbar();
        // Kept in a field because onResume and onPause register and unregister the change listener
        // on this same object.
        userPref = getApplication().getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.activity_account_settings_title));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, not only in onCreate, so values changed on a screen started
        // from here show up when the user comes back.
        initUserInfo();
        // Registered after the list is built, so only later changes to the file trigger a rebuild.
        // It is paired with the unregister call in onPause.
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
    }

    /**
     * Other keys are ignored. A change to the stored GUI password length rebuilds the whole list,
     * so the placeholder length is updated at once.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            Log.i(TAG, "onSharedPreferenceChanged key=" + key);
            if (key.equals("web_gui_pwd_chaNumber")) {
                initUserInfo();
            }
        }
    };

    /**
     * Creates a new adapter and a new click listener on each call and replaces the old ones on the
     * ListView.
     */
    private void initUserInfo() {
        String headerRemote = getResources().getString(R.string.activity_account_settings_listView_remote);
        String userEmail = UserPreference.getAccountEmail(getApplicationContext());
        String userPwd = UserPreference.getAccountPassword(getApplicationContext());

        String headerGUI = getResources().getString(R.string.activity_account_settings_listView_GUI);
        String guiAccount = getResources().getString(R.string.activity_account_settings_listView_GUI_account);

        StringBuilder sb = new StringBuilder();

        // The GUI password itself is not stored, only its length; show a placeholder of that length
        int guiPwdNo = PreferencesUtils.getIntSpfs(userPref, "web_gui_pwd_chaNumber");
        // For example, a stored length of 8 gives "00000000". The password row masks it as eight
        // dots, and a length of 0 gives an empty row.
        for (int i = 0; i < guiPwdNo; ++i) {
            sb.append(0);
        }

        String guiPwd = sb.toString();
        // The order of this array is fixed. The adapter's position % 3 rule expects header, plain
        // item and password row in each group of three, and the click switch below expects the
        // remote password at index 2 and the GUI password at index 5.
        String[] userInfo = {headerRemote, userEmail, userPwd, headerGUI, guiAccount, guiPwd};
        itemsAdapter = new MultipleItemsAdapter(this, userInfo);
        ListView lvAccount = (ListView) findViewById(R.id.lv_account);
        lvAccount.setAdapter(itemsAdapter);

        lvAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    // Index 2 is the remote password row, the only remote row that can be edited.
                    case 2:
                        startActivity(new Intent(AccountSettingsActivity.this, EditRemotePwdActivity.class));
                        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                        break;

                    // Index 5 is the GUI password row. It leads to a reset screen rather than an
                    // edit screen, and its row shows the forgot text instead of an arrow.
                    case 5:
                        startActivity(new Intent(AccountSettingsActivity.this, ResetGuiPwdActivity.class));
                        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                        break;
                }
            }
        });
    }

    /**
     * The adapter serves the array directly and overrides getCount and getItem to read from data,
     * not from the superclass storage.
     */
    private class MultipleItemsAdapter extends ArrayAdapter {
        private static final int HEADER_VIEW = 0;
        private static final int ITEM_VIEW = 1;
        private static final int PWD_VIEW = 2;
        private String TAG = MultipleItemsAdapter.class.getSimpleName();
        private LayoutInflater mInflater;
        private String[] data;

        public MultipleItemsAdapter(Context context, String[] mData) {
            super(context, 0, mData);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            data = mData;
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values that getItemViewType can return, so that
            // ListView only hands a recycled row back for a position of the same type.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int returnValue = HEADER_VIEW;

            // The type comes only from position modulo 3, so the data must repeat as header, item,
            // password. With six entries, positions 0 and 3 are headers, 1 and 4 are plain items,
            // and 2 and 5 are password rows.
            switch (position % 3) {
                case 0:
                    returnValue = HEADER_VIEW;
                    break;
                case 1:
                    returnValue = ITEM_VIEW;
                    break;
                case 2:
                    returnValue = PWD_VIEW;
                    break;
            }
            return returnValue;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            int type = getItemViewType(position);
            LOG.d(TAG, "getView " + position + " " + view + " type = " + type);
            // Rows are filled when first inflated; a recycled view of the same type is filled again
            // below with this position's data.
            if (view == null) {
                switch (type) {
                    case HEADER_VIEW:
                        HeaderViewHolder headerViewHolder = new HeaderViewHolder();
                        view = mInflater.inflate(R.layout.account_settings_list_item_header, null);
                        headerViewHolder.txtTitle = (TextView) view.findViewById(R.id.txt_header);
                        headerViewHolder.txtTitle.setText(data[position]);
                        view.setTag(headerViewHolder);
                        break;

                    case ITEM_VIEW:
                        view = mInflater.inflate(R.layout.account_settings_list_item, null);
                        ItemViewHolder itemViewHolder = new ItemViewHolder(view);
                        itemViewHolder.txtMsg.setText(data[position]);
                        // A plain text input type shows the email or account name as is, while
                        // password rows below get the password variation and are masked.
                        itemViewHolder.txtMsg.setInputType(InputType.TYPE_CLASS_TEXT);
                        view.setTag(itemViewHolder);
                        break;

                    case PWD_VIEW:
                        view = mInflater.inflate(R.layout.account_settings_list_item, null);
                        ItemViewHolder itemPwdViewHolder = new ItemViewHolder(view);
                        // Both password rows share the same title string. The layout's own title
                        // is kept for plain items.
                        itemPwdViewHolder.txtTitle.setText(R.string.activity_account_settings_listView_userPwd);
                        itemPwdViewHolder.txtMsg.setText(data[position]);
                        itemPwdViewHolder.txtMsg.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        // Position 2 (remote password) gets an arrow. The other password row
                        // (position 5) gets the forgot-password text.
                        if (position == 2) {
                            itemPwdViewHolder.imgArrow.setVisibility(View.VISIBLE);
                        } else {
                            itemPwdViewHolder.txtForgot.setVisibility(View.VISIBLE);
                        }
                        view.setTag(itemPwdViewHolder);
                        break;
                }
            } else if (type == HEADER_VIEW) {
                ((HeaderViewHolder) view.getTag()).txtTitle.setText(data[position]);
            } else {
                ItemViewHolder holder = (ItemViewHolder) view.getTag();
                holder.txtMsg.setText(data[position]);
                if (type == PWD_VIEW) {
                    // Recycled password rows set both views explicitly, because the view may come
                    // from the other password position with the opposite visibility.
                    holder.imgArrow.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                    holder.txtForgot.setVisibility(position == 2 ? View.GONE : View.VISIBLE);
                }
            }
            return view;
        }
    }

    /**
     * Holds the header row's title view so that a recycled header can be refilled without another
     * lookup.
     */
    public static class HeaderViewHolder {
        public TextView txtTitle;
    }

    /**
     * Looks up all child views of account_settings_list_item once, when the row is inflated. Both
     * the plain and the password rows use this holder, since they share that layout.
     */
    public static class ItemViewHolder {
        public TextView txtTitle;
        public TextView txtMsg;
        public RelativeLayout relyNext;
        public ImageView imgArrow;
        public TextView txtForgot;

        ItemViewHolder(View v) {
            txtTitle = (TextView) v.findViewById(R.id.txt_title);
            txtMsg = (TextView) v.findViewById(R.id.txt_msg);
            relyNext = (RelativeLayout) v.findViewById(R.id.relay_next);
            imgArrow = (ImageView) v.findViewById(R.id.img_arrow);
            txtForgot = (TextView) v.findViewById(R.id.txt_forgotPwd);
        }
    }
}
