/*
 * Lists the clients saved in preferences, and lets the user sort or filter them with four toggle
 * buttons: A–Z, parental control, guest Wi-Fi and by mesh. Client and mesh lists are reloaded from
 * the "com.file.user" preferences on resume and on every preference change. After each reload, the
 * rows for whichever button is selected are rebuilt. filterClientList holds the rows shown: each
 * rebuild clears it, refills it from allClientsList (plus offline blocked clients or mesh headers,
 * depending on the button) and then notifies the adapter. Tapping a row opens DeviceInfoActivity
 * with that client's MAC.
 */
package crop.computer.askey.spiderwifimesh.dashboard.connecteddevices;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.ClientHeader;
import crop.computer.askey.spiderwifimesh.dashboard.SwipeDeviceListAdapter;
import crop.computer.askey.spiderwifimesh.dashboard.connecteddevices.comparator.AlphaBetaComparator;
import crop.computer.askey.spiderwifimesh.dashboard.connecteddevices.comparator.MeshComparator;
import crop.computer.askey.spiderwifimesh.dashboard.helper.ScreenHelper;
import crop.computer.askey.spiderwifimesh.dashboard.model.BlkClient;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;
import crop.computer.askey.spiderwifimesh.dashboard.model.Mesh;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ConnectedDevicesActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = ConnectedDevicesActivity.class.getSimpleName();
    public static final String EXTRA_CLIENT_MAC = "extra_client_mac";

    /**
     * Preference file read for clients, blocked clients, meshes and mesh names. It is set in
     * initPref, which must run before initAdapter because setAllClientList reads it.
     */
    private SharedPreferences              userPref;
    private SwipeDeviceListAdapter         swipeDeviceListAdapter;
    private ArrayList<Mesh>                meshList;
    /**
     * Rows currently shown. It is only ever cleared and refilled, never reassigned, after being
     * handed to the adapter.
     */
    private ArrayList<Client>              filterClientList;
    /**
     * Copy of the saved client list that allClientsList is refilled from.
     */
    private List<Client>                   clientList;
    /**
     * Full unfiltered client set that every sort or filter starts from.
     */
    private ArrayList<Client>              allClientsList;

    /**
     * Registered only between onResume and onPause. Any key change reloads both lists and
     * reapplies the selected button, read before the rows are cleared.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(TAG, "onSharedPreferenceChanged key=" + key);
            updatePrefData();
            sortAndOrFilterDevices(getSelectedFilter());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_device);
        ScreenHelper.keepScreenOn(this);
        initToolbar();
        initListener();
        initPref();
        initList();
        // initList must run first, because setAllClientList skips its work while clientList is
        // null, and the adapter is built on filterClientList.
        initAdapter();
    }

    private void initList() {
        filterClientList = new ArrayList<>();
        allClientsList = new ArrayList<>();
        meshList = new ArrayList<>();
        clientList = new ArrayList<>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
        // The selection is read before reloading so the same button stays applied. On the first
        // resume no button is selected, and the A–Z button is used.
        View selectedFilter = getSelectedFilter();
        updatePrefData();
        sortAndOrFilterDevices(selectedFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered here so preference changes don't rebuild the list while the screen is not
        // in the foreground.
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.activity_connected_devices_title));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fin_anim, R.anim.fout_anim);
    }

    private void initListener() {
        findViewById(R.id.ibtn_sort_by_az).setOnClickListener(this);
        findViewById(R.id.ibtn_filter_by_parental_control).setOnClickListener(this);
        findViewById(R.id.ibtn_filter_by_guest_wifi).setOnClickListener(this);
        findViewById(R.id.ibtn_sort_by_mesh).setOnClickListener(this);
    }

    private void initAdapter() {

        // Fills allClientsList early, but no rows appear until onResume runs a sort or filter.
        setAllClientList();

        swipeDeviceListAdapter = new SwipeDeviceListAdapter(getApplicationContext(), filterClientList);
        swipeDeviceListAdapter.setOnDeviceItemClickListener(new SwipeDeviceListAdapter.OnDeviceItemClickListener() {
            @Override
            public void onDeviceClick(View view, int position) {
                Intent it = new Intent(ConnectedDevicesActivity.this, DeviceInfoActivity.class);
                // The MAC comes from filterClientList at the clicked position, so this relies on
                // that list matching the rows on screen.
                it.putExtra(EXTRA_CLIENT_MAC, filterClientList.get(position).getMac());
                // If DeviceInfoActivity is already in the task, the activities above it are
                // cleared instead of a new copy being stacked.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        RecyclerView rcDeviceList = (RecyclerView) findViewById(R.id.rc_device_list);
        rcDeviceList.setHasFixedSize(true);
        rcDeviceList.setLayoutManager(layoutManager);
        rcDeviceList.setAdapter(swipeDeviceListAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rcDeviceList.getContext(),
                layoutManager.getOrientation());
        rcDeviceList.addItemDecoration(dividerItemDecoration);
    }

    private void updatePrefData() {
        setAllClientList();
        setMeshList();
    }

    private void setAllClientList() {
        List<Client> savedClientList = PreferencesUtils.getClientListSpfs(userPref, "client_list");
        // When nothing is saved, the previous contents are kept rather than cleared.
        if(clientList != null && savedClientList != null){
            clientList.clear();
            allClientsList.clear();
            clientList.addAll(savedClientList);
            allClientsList.addAll(clientList);
        }
    }

    private void addOfflineBlkClient(){
        List<BlkClient> blkClientList = PreferencesUtils.getBlkClientListSpfs(userPref, "blk_client_list");
        // For each saved blocked client that the shown list doesn't already contain, this adds an
        // offline client marked as blocked. The parental control view therefore also lists blocked
        // devices that are not connected.
        if(blkClientList.size() != 0){
            for(BlkClient blkClient : blkClientList){
                if (!filterClientList.contains(blkClient)) {
                    Client client = Client.createOfflineBlkClient(blkClient);
                    client.checkLocalNameAndType(getApplication());
                    filterClientList.add(client);
                    client.upDateBlkData(blkClient);
                    client.setHasBlk(true);
                }
            }
        }
    }

    private void setMeshList() {
        // Cleared first, so when no mesh list is saved, the list ends up empty instead of stale.
        meshList.clear();
        if (PreferencesUtils.getMeshListSpfs(userPref, "mesh_list") != null)
            meshList.addAll(PreferencesUtils.getMeshListSpfs(userPref, "mesh_list"));
    }

    private void initPref() {
        userPref = getApplication().getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
    }

    @Override
    public void onClick(View view) {
        sortAndOrFilterDevices(view);
    }

    private void sortAndOrFilterDevices(View view) {
        // Order matters. Clearing empties the rows and deselects all four buttons, then the chosen
        // button is reselected and its rows rebuilt, and only then is the adapter told that the
        // whole list changed.
        clearSelectedView();
        sortAndOrFilterDeviceBySelectedView(view);
        swipeDeviceListAdapter.notifyDataSetChanged();
    }

    private void clearSelectedView() {
        filterClientList.clear();
        findViewById(R.id.ibtn_sort_by_az).setSelected(false);
        findViewById(R.id.ibtn_filter_by_parental_control).setSelected(false);
        findViewById(R.id.ibtn_filter_by_guest_wifi).setSelected(false);
        findViewById(R.id.ibtn_sort_by_mesh).setSelected(false);

    }

    private void sortAndOrFilterDeviceBySelectedView(View view) {
        // A view whose id matches none of the four cases is only marked selected, and the rows
        // stay empty.
        view.setSelected(true);
        switch (view.getId()){
            case R.id.ibtn_filter_by_guest_wifi:
                filterByGW(view);
                break;
            case R.id.ibtn_filter_by_parental_control:
                filterByPC(view);
                break;
            case R.id.ibtn_sort_by_az:
                sortByAz(view);
                break;
            case R.id.ibtn_sort_by_mesh:
                filterOrSortByMesh(view);
                break;
        }
    }

    private void sortByAz(View view) {
        filterClientList.addAll(allClientsList);
        // Every client is shown, ordered by AlphaBetaComparator.
        Collections.sort(filterClientList, new AlphaBetaComparator());
        view.setSelected(true);
        printFilterClientList("sortByAz");
    }

    private void filterByPC(View view) {
        // Keeps only clients flagged as blocked, then appends offline blocked clients that are not
        // already in the list.
        for (Client client : allClientsList) {
            if(client.isHasBlk())
                filterClientList.add(client);
        }
        addOfflineBlkClient();
        view.setSelected(true);
        printFilterClientList("filterByPC");
    }

    private void printFilterClientList(String filterType) {
        for (Client client : filterClientList) {
            String clientInfo;
            // The parental control filter logs every row as a blocked client with its mode and
            // online state. Other filters log header rows as the room name stored under the mesh
            // MAC, and client rows as name, MAC and room.
            if(filterType.equals("filterByPC")){
                clientInfo = String.format(Locale.US, "BLK_CLIENT: %s / %s / %s / %s", client.getName(), client.getMac(), client.blk_mode, client.isOnline() ? "online" : "offline");
            }
            else if(client instanceof ClientHeader){
                clientInfo = String.format(Locale.US, "ROOM: %s", PreferencesUtils.getStringSpfs(userPref, client.getConnectedMeshMac()));
            }else{
                clientInfo = String.format(Locale.US, "CLIENT: %s / %s / %s", client.getName(), client.getMac(), PreferencesUtils.getStringSpfs(userPref, client.getConnectedMeshMac()));
            }
            LOG.i(TAG, clientInfo);
        }
    }

    private void filterByGW(View view) {
        // Keeps only clients flagged as guests. No offline entries are added here.
        for (Client c : allClientsList) {
            if (c.isGuest())
                filterClientList.add(c);
        }
        view.setSelected(true);
        printFilterClientList("filterByGW");
    }

    private void filterOrSortByMesh(View view) {

        // All clients plus one header per mesh are sorted together by MeshComparator. For example,
        // 5 clients and 2 meshes give 7 rows.
        for(Client device : allClientsList){
            filterClientList.add(device);
        }
        addDeviceHeaders();
        Collections.sort(filterClientList, new MeshComparator());
        view.setSelected(true);
        printFilterClientList("filterOrSortByMesh");
    }

    private void addDeviceHeaders() {
        for(Mesh mesh : meshList){
            ClientHeader deviceHeader = getDeviceHeader(mesh);
            filterClientList.add(deviceHeader);
        }
    }

    private ClientHeader getDeviceHeader(Mesh mesh) {
        // The mesh's unique value serves both as the header's MAC and as the preference key for
        // the header's display name.
        String meshMac = mesh.getUnique();
        String meshName = PreferencesUtils.getStringSpfs(userPref, meshMac);

        return new ClientHeader(meshName, meshMac);
    }

    private View getSelectedFilter() {
        // Returns the first selected button in the order A–Z, parental control, guest Wi-Fi, mesh.
        // When none is selected, it falls back to the A–Z button.
        View view = findViewById(R.id.ibtn_sort_by_az);
        View[] ibtFilters = {findViewById(R.id.ibtn_sort_by_az), findViewById(R.id.ibtn_filter_by_parental_control),
                findViewById(R.id.ibtn_filter_by_guest_wifi), findViewById(R.id.ibtn_sort_by_mesh)};
        for(View ibtFilter : ibtFilters){
            if(ibtFilter.isSelected()){
                view = ibtFilter;
                break;
            }
        }
        return view;
    }
}
