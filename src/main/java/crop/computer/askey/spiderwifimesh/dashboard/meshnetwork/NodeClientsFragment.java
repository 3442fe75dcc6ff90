/*
 * Shows the clients attached to one mesh node in a RecyclerView, or a "no client" text when there
 * are none. Each resume opens the "com.file.user" preferences, registers a change listener, picks
 * the node and rebuilds the list with a fresh adapter. While the fragment stays resumed, any
 * change to those preferences refills the same list in place and notifies the adapter. The host
 * must be MeshNodeActivity, since its intent extra and its mesh field are read through a cast of
 * getActivity().
 */
package crop.computer.askey.spiderwifimesh.dashboard.meshnetwork;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;
import crop.computer.askey.spiderwifimesh.dashboard.model.Mesh;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;

import java.util.ArrayList;

public class NodeClientsFragment extends Fragment{
    private String TAG = NodeClientsFragment.class.getSimpleName();
    private SharedPreferences userPref;

    private ArrayList<Client> clientList;
    private RecyclerView rcClientList;
    private TextView txtNoClient;
    private DeviceListAdapter clientListAdapter;

    /**
     * Fires for any key in the preferences file, not only "mesh_list"; it is registered in
     * onResume and removed in onPause, so refreshes happen only while the fragment is resumed.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(TAG, "onSharedPreferenceChanged key=" + key);
            updateMesh();
            updateClentList();
        }
    };

    public volatile Mesh mesh;
    private Mesh meshForClientsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mesh_devices, container, false);
        rcClientList = (RecyclerView) v.findViewById(R.id.rc_mesh_devices_device_list);
        txtNoClient = (TextView) v.findViewById(R.id.txt_showNoClient);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        init();
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
        updateMesh();
        // Builds a new adapter on every resume; the divider decoration is added only once.
        initClentList();
    }

    @Override
    public void onPause() {
        super.onPause();
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
    }

    private void init() {
        userPref = getActivity().getApplication().getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
        clientList = new ArrayList<>();
    }

    /**
     * Looks in the stored "mesh_list" for the node whose 2.4 GHz MAC equals the activity's
     * MESH_MAC extra. With several matches the last one wins; with none, or no stored list,
     * meshForClientsList keeps its previous value.
     */
    private void updateMesh() {
        ArrayList<Mesh> meshesList = new ArrayList<>();

        if (PreferencesUtils.getMeshListSpfs(userPref, "mesh_list") != null) {
            meshesList.addAll(PreferencesUtils.getMeshListSpfs(userPref, "mesh_list"));
            String mac = ((MeshNodeActivity) getActivity()).getIntent().getStringExtra(MeshNetworkActivity.MESH_MAC);
            for (Mesh m : meshesList) {
                if (m.getMac_2G().equals(mac)) {
                    meshForClientsList = m;
                }
            }
        }
    }

    private void initClentList() {
        getClientList();
        rcClientList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rcClientList.setLayoutManager(layoutManager);
        clientListAdapter = new DeviceListAdapter(clientList);
        rcClientList.setAdapter(clientListAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rcClientList.getContext(), layoutManager.getOrientation());
        if (rcClientList.getItemDecorationCount() == 0)
            rcClientList.addItemDecoration(dividerItemDecoration);
    }

    /**
     * Takes the node from the hosting activity's mesh field and refills clientList in place.
     * Because the adapter holds that same list, notifyDataSetChanged is enough to show the change.
     */
    private void getClientList() {
        meshForClientsList = ((MeshNodeActivity) getActivity()).mesh;
        clientList.clear();
        // A node that is not listed (yet) shows no clients.
        if (meshForClientsList != null)
            clientList.addAll(meshForClientsList.getClientList());
        // Every refresh, whether from resume or from the listener, passes through here, so the
        // empty-state text stays in step with the list.
        if (clientList.size() == 0) {
            txtNoClient.setVisibility(View.VISIBLE);
        }else{
            txtNoClient.setVisibility(View.GONE);
            for(Client c:clientList){
                c.checkLocalNameAndType(getActivity().getApplication());
            }
        }
    }

    /**
     * Needs clientListAdapter, which exists only after initClentList has run in onResume.
     */
    private void updateClentList() {
        getClientList();
        clientListAdapter.notifyDataSetChanged();
    }
}
