/*
 * Shows a read-only list of one mesh node's details, each row pairing a resource label with a
 * value from the node: type, IP, serial number, uptime, both MACs and firmware version. On resume
 * it opens the "com.file.user" preferences, registers a change listener, finds the node and fills
 * the list. While resumed, any change to those preferences repeats the lookup and rebuilds the
 * list. The host must be MeshNodeActivity, whose MESH_MAC intent extra selects the node.
 */
package crop.computer.askey.spiderwifimesh.dashboard.meshnetwork;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.model.Mesh;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NodeSettingFragment extends Fragment{

    private String TAG = NodeSettingFragment.class.getSimpleName();
    private SharedPreferences userPref;
    private Mesh meshForSetting;
    private ListView listView;


    /**
     * Any key change in the file triggers a full reload; the listener is removed in onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(TAG, "onSharedPreferenceChanged key=" + key);
            updateMesh();
            updateListView();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mesh_setting, container, false);
        listView = (ListView) view.findViewById(R.id.lv_mesh_settings);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        init();
        userPref.registerOnSharedPreferenceChangeListener(userPrefListener);
        updateMesh();
        updateListView();
    }

    @Override
    public void onPause() {
        super.onPause();
        userPref.unregisterOnSharedPreferenceChangeListener(userPrefListener);
    }

    private void init() {
        userPref = getActivity().getApplication().getSharedPreferences("com.file.user", Context.MODE_PRIVATE);
    }

    /**
     * Picks the stored node whose 2.4 GHz MAC equals the MESH_MAC extra. With several matches the
     * last wins; with none, or no stored list, meshForSetting keeps what an earlier call set.
     */
    private void updateMesh() {
        ArrayList<Mesh> meshesList = new ArrayList<>();

        if (PreferencesUtils.getMeshListSpfs(userPref, "mesh_list") != null) {
            meshesList.addAll(PreferencesUtils.getMeshListSpfs(userPref, "mesh_list"));
            String mac = ((MeshNodeActivity) getActivity()).getIntent().getStringExtra(MeshNetworkActivity.MESH_MAC);
            for (Mesh m : meshesList) {
                if (m.getMac_2G().equals(mac)) {
                    meshForSetting = m;
                }
            }
        }
    }

    private void updateListView() {
        // A node that is not listed (yet) has no settings to show.
        if (meshForSetting == null)
            return;
        List<HashMap<String, String>> list = new ArrayList<>();
        // Labels pair with values by index, so the resource array must follow the value order
        // below. It may hold at most seven entries, or value[i] throws
        // ArrayIndexOutOfBoundsException; with fewer, trailing values are dropped.
        String label[] = getResources().getStringArray(R.array.fragment_mesh_setting_lab);
        String value[] = {
                meshForSetting.getNodeType(),
                meshForSetting.getIp(),
                meshForSetting.getSerialNumber(),
                meshForSetting.getUpTime(),
                meshForSetting.getMac_5G(),
                meshForSetting.getMac_2G(),
                meshForSetting.getFwVersion(),
        };
        for (int i = 0; i < label.length; i++) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("label", label[i]);
            hashMap.put("value", value[i]);
            list.add(hashMap);
        }
        // A new SimpleAdapter is built on each call, binding "label" to txt_label and "value" to
        // txt_value in each listview_item_about row.
        ListAdapter listAdapter = new SimpleAdapter(getActivity(), list, R.layout.listview_item_about, new String[]{"label", "value"}, new int[]{R.id.txt_label, R.id.txt_value});
        listView.setAdapter(listAdapter);
    }
}
