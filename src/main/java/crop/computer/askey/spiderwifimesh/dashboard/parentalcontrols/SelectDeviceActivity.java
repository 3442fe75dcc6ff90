/*
 * Lists the saved clients that have no block flag and, when one is tapped, opens
 * ParentalControlActivity with that client's MAC address as an extra. The client list is read from
 * the "client_list" entry of the "com.file.user" preferences. The adapter is rebuilt on every
 * resume. While the activity is resumed, a preference listener refills the same list and tells the
 * adapter to refresh. onCreate must set userPref before onResume registers the listener on it.
 */
package crop.computer.askey.spiderwifimesh.dashboard.parentalcontrols;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectDeviceActivity extends AppCompatActivity {

    private String TAG = SelectDeviceActivity.class.getSimpleName();

    /**
     * Looks up the four row widgets of an inflated device row.
     */
    public static class ItemViewHolder {
        public TextView txtDeviceMac;
        public TextView txtDeviceName;
        public TextView txtDeviceIp;
        public ImageView imgDeviceIcon;

        ItemViewHolder(View v) {
            txtDeviceMac = (TextView) v.findViewById(R.id.txt_device_mac);
            txtDeviceName = (TextView) v.findViewById(R.id.txt_device_name);
            txtDeviceIp = (TextView) v.findViewById(R.id.txt_ip_label);
            imgDeviceIcon = (ImageView) v.findViewById(R.id.img_device_icon);
        }
    }

    /**
     * Shares one list with the activity. The same object is passed to ArrayAdapter and kept as
     * data, so refills of noBlkClientsList show up after notifyDataSetChanged.
     */
    private class ClientAdapter extends ArrayAdapter {

        private LayoutInflater mInflater;
        private ArrayList<Client> data;

        public ClientAdapter(@NonNull Context context, @NonNull ArrayList<Client> objects) {
            super(context, 0, objects);
            mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            data = objects;
        }

        @Override
        public int getPosition(@Nullable Object item) {
            return super.getPosition(item);
        }

        @Nullable
        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Inflates a new row on each call and fills it from the client at this position.
            View view = mInflater.inflate(R.layout.list_item_device_no_icon, null);
            ItemViewHolder itemViewHolder = new ItemViewHolder(view);
            Client c = data.get(position);

            itemViewHolder.txtDeviceMac.setText(c.getMac());
            itemViewHolder.txtDeviceIp.setText(c.getIp());
            itemViewHolder.txtDeviceName.setText(c.getName());
            itemViewHolder.imgDeviceIcon.setImageResource(c.getIcon());

            return view;
        }
    }

    private ArrayList<Client> noBlkClientsList;
    private ClientAdapter clientAdapter;
    private ListView lvNoBlkClients;
    private SharedPreferences userPref;
    public static final String INTENT_DEVICE_MAC = "intent_device_mac";

    /**
     * Kept in a field so the same instance can be unregistered in onPause and stays reachable
     * while registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(TAG, "onSharedPreferenceChanged key=" + key);
            // Any key change triggers a full reload, not only changes to the client list.
            updatePrefData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device);
        initToolbar();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list and adapter each time the activity returns to the foreground, so edits
        // made elsewhere appear.
        initAdapter();
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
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

        toolbarTitle.setText(getResources().getString(R.string.activity_pc_select_device));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void init() {
        noBlkClientsList = new ArrayList<>();
        // Must run in onCreate, because onResume and onPause use userPref without a null check.
        userPref = getSharedPreferences("com.file.user", MODE_PRIVATE);
    }

    private void setAllClientList() {
        List<Client> savedClientList = PreferencesUtils.getClientListSpfs(userPref, "client_list");
        // An empty saved list leaves the current entries in place. Otherwise the list is cleared
        // and only clients whose isHasBlk() is false are added back.
        if (savedClientList.size() != 0 && noBlkClientsList != null) {
            noBlkClientsList.clear();
            for (Client c : savedClientList) {
                if (!c.isHasBlk()) {
                    noBlkClientsList.add(c);
                }
            }
        }
    }

    private void initAdapter() {
        setAllClientList();
        clientAdapter = new ClientAdapter(getApplicationContext(), noBlkClientsList);
        lvNoBlkClients = (ListView) findViewById(R.id.lv_noBlkClient);
        lvNoBlkClients.setAdapter(clientAdapter);
        lvNoBlkClients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(SelectDeviceActivity.this, ParentalControlActivity.class);
                // Reads the tapped client through the adapter, whose items are the filtered list
                // in display order.
                intent.putExtra(INTENT_DEVICE_MAC, ((Client) clientAdapter.getItem(position)).getMac());
                startActivity(intent);
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
            }
        });
    }

    private void updatePrefData() {
        setAllClientList();
        // Relies on clientAdapter having been created in onResume before the listener was
        // registered.
        clientAdapter.notifyDataSetChanged();
    }
}
