package crop.computer.askey.spiderwifimesh.dashboard.meshnetwork;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.model.Mesh;
import crop.computer.askey.spiderwifimesh.helper.FragmentTabHostHelper;
import crop.computer.askey.spiderwifimesh.helper.PreferencesUtils;

import java.util.ArrayList;

/**
 * One mesh node: its clients and its settings in two tabs. The node is the one of "mesh_list"
 * whose 2.4 GHz MAC is the "device_index" extra; the fragments read it from the public mesh field.
 */
public class MeshNodeActivity extends AppCompatActivity {
    public volatile Mesh mesh;
    private SharedPreferences userPref;
    private TextView toolbarTitle;

    private SharedPreferences.OnSharedPreferenceChangeListener userPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateMesh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mesh_node);
        userPref = getApplication().getSharedPreferences("com.file.user", Context.MODE_PRIVATE);

        initToolbar();
        updateMesh();

        FragmentTabHostHelper tabHostHelper = new FragmentTabHostHelper(this, (FragmentTabHost) findViewById(android.R.id.tabhost), R.id.realtabcontent);
        tabHostHelper.addTab(getString(R.string.activity_mesh_node_tab_clients), NodeClientsFragment.class);
        tabHostHelper.addTab(getString(R.string.activity_mesh_node_tab_settings), NodeSettingFragment.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateMesh();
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
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void updateMesh() {
        ArrayList<Mesh> meshesList = PreferencesUtils.getMeshListSpfs(userPref, "mesh_list");
        if (meshesList == null)
            return;
        String mac = getIntent().getStringExtra("device_index");
        for (Mesh m : meshesList) {
            if (m.getMac_2G().equals(mac)) {
                mesh = m;
                toolbarTitle.setText(m.getRoom());
            }
        }
    }
}
