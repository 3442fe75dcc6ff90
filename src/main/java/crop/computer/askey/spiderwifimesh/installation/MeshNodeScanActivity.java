/*
 * Runs a 10-second Bluetooth LE scan filtered to the node service UUID and collects each node
 * whose MAC is not already recorded as installed. It then opens the set-up screen for the node
 * with the strongest signal, or a cannot-find page when nothing turns up or scanning is
 * impossible. The find-node fragment asks for a scan through onMeshNodeSearchingStarted;
 * permissions are checked or requested first, and the permission result leads into the same
 * startScan. scanState gates a second start. The posted stop task ends a scan on time, and
 * onPause, Back and the timeout all go through stopScan.
 */
package crop.computer.askey.spiderwifimesh.installation;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.activity.PrepareAddNewNodeActivity;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.activity.SetUpAnotherMeshNodeActivity;
import crop.computer.askey.spiderwifimesh.installation.blecontrolservice.BLeControlService;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.BasicInstallationActivity;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.PrepareFirstNodeActivity;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.SetUpFirstMeshNodeActivity;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.CannotFindNodeFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.FindNodeFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.model.ScanBLeDevice;
import crop.computer.askey.spiderwifimesh.logger.LOG;
import crop.computer.askey.spiderwifimesh.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Scans for mesh nodes that offer the node service, skips the ones already installed, and hands
 * the strongest one on to the set-up of a first node or of another node.
 */
public class MeshNodeScanActivity extends BasicInstallationActivity implements FindNodeFragment.OnMeshNodeSearchingListener {
    private static final String TAG = MeshNodeScanActivity.class.getSimpleName();
    /**
     * Scan length in milliseconds: startScan posts the stop task this long after the scan begins.
     */
    private static final long SCAN_PERIOD = 10000;
    private static final int REQUEST_SCAN_PERMISSIONS = 1;

    /**
     * Read from the launching intent; it picks which set-up screen gets the chosen node and which
     * preparation screen Back returns to.
     */
    public boolean isFirstNode;

    private Toolbar toolbar;
    private TextView txtToolbarTitle;
    private Button btnBottom;

    private BluetoothLeScanner scanner;
    private boolean isScanning = false;
    /**
     * Moves from START to RUNNING, then to NEW_DEVICE_FOUND or NO_DEVICE_FOUND; only START lets a
     * scan begin, and only goToFindNodePage resets it to START.
     */
    private int scanState = FindNodeFragment.STATE_BLE_SCANNING_START;
    private final List<ScanBLeDevice> foundDevices = new ArrayList<>();
    /**
     * Reloaded from storage at each scan start; results with these addresses are ignored.
     */
    private HashSet<String> installedMacSet = new HashSet<>();
    private final Handler handler = new Handler();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String mac = result.getDevice().getAddress();
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            ScanBLeDevice device = new ScanBLeDevice(result.getRssi(), name, mac);
            // A result is dropped when its MAC is installed or an equal entry is already listed;
            // otherwise it is added and the state marks a found device.
            if (installedMacSet.contains(mac) || foundDevices.contains(device)) {
                return;
            }
            LOG.i(TAG, "found node " + mac + " rssi " + result.getRssi());
            foundDevices.add(device);
            scanState = FindNodeFragment.STATE_BLE_SCANNING_NEW_DEVICE_FOUND;
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed start is only logged; the stop task still fires after the scan period and,
            // with an empty list, leads to the cannot-find page.
            LOG.e(TAG, "scan failed: " + errorCode);
        }
    };

    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            // The scan is stopped first, so no more results are added while the list is evaluated.
            stopScan();
            processScanFinished();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_installation);

        isFirstNode = getIntent().getBooleanExtra(IS_FIRST_NODE, false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        txtToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        btnBottom = (Button) findViewById(R.id.btn_bottom);
        btnBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToFindNodePage(PageSwitchAnimation.CROSSFADING);
            }
        });
        TextFontHelper.setSpecialFonts(getAssets(), txtToolbarTitle, "Medium");
        TextFontHelper.setSpecialFonts(getAssets(), btnBottom, "Regular");

        // The find-node page appears at once; the scan itself starts only when the fragment calls
        // back.
        goToFindNodePage(PageSwitchAnimation.CROSSFADING);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan and drops the pending stop task, so leaving mid-scan never reaches
        // processScanFinished; coming back does not restart the scan, since scanState is no longer
        // START.
        stopScan();
    }

    private void goToFindNodePage(PageSwitchAnimation type) {
        scanState = FindNodeFragment.STATE_BLE_SCANNING_START;
        goToPage(this, R.id.fragment_container, new FindNodeFragment(), type);
        txtToolbarTitle.setText(R.string.fragment_find_node_title);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_navi);
        btnBottom.setVisibility(View.INVISIBLE);
    }

    private void goToCannotFindNodePage(PageSwitchAnimation type) {
        // Skipped while the activity is not in the foreground, so a late failure does not swap
        // fragments in the background.
        if (isForegroundRunning()) {
            goToPage(this, R.id.fragment_container, new CannotFindNodeFragment(), type);
            txtToolbarTitle.setText(R.string.fragment_cannot_find_node_title);
            btnBottom.setText(R.string.label_try_again);
            btnBottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMeshNodeSearchingStarted() {
        // Any call after the first start is ignored until goToFindNodePage sets the state back to
        // START.
        if (scanState != FindNodeFragment.STATE_BLE_SCANNING_START) {
            return;
        }
        // Android 12 (API 31) and later need the Bluetooth scan and connect permissions; earlier
        // versions need fine location to receive BLE scan results.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // If any one permission is missing, the whole set is requested, and the scan waits
                // for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_SCAN_PERMISSIONS);
                return;
            }
        }
        startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every entry must be granted; one denial ends on the cannot-find page with the
        // NO_DEVICE_FOUND state.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                scanState = FindNodeFragment.STATE_BLE_SCANNING_NO_DEVICE_FOUND;
                goToCannotFindNodePage(PageSwitchAnimation.FORWARD);
                return;
            }
        }
        startScan();
    }

    private void startScan() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A missing manager, a missing adapter and Bluetooth being off all leave scanner null,
        // which is handled like a failed scan.
        scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            LOG.e(TAG, "Bluetooth is off");
            scanState = FindNodeFragment.STATE_BLE_SCANNING_NO_DEVICE_FOUND;
            goToCannotFindNodePage(PageSwitchAnimation.FORWARD);
            return;
        }
        // The installed MACs are reloaded and the found list cleared at each start, so a retry
        // begins from an empty list.
        installedMacSet = restoreFoundNodeMacSet();
        foundDevices.clear();
        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(BLeControlService.UUID_NODE_SERVICE)).build());
        // Low-latency mode scans most often, which suits the short fixed scan window.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(filters, settings, scanCallback);
        isScanning = true;
        scanState = FindNodeFragment.STATE_BLE_SCANNING_RUNNING;
        // Schedules the end of the scan; stopScan removes this task before stopping.
        handler.postDelayed(stopScanRunnable, SCAN_PERIOD);
    }

    private void stopScan() {
        handler.removeCallbacks(stopScanRunnable);
        // isScanning keeps stopScan from calling the scanner when no scan was started, as in
        // onPause before any scan.
        if (isScanning && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        isScanning = false;
    }

    private void processScanFinished() {
        if (foundDevices.isEmpty()) {
            scanState = FindNodeFragment.STATE_BLE_SCANNING_NO_DEVICE_FOUND;
            goToCannotFindNodePage(PageSwitchAnimation.FORWARD);
            return;
        }
        // Picks the highest RSSI; RSSI is negative dBm, so -45 beats -70. On a tie the earlier
        // device stays, because only a strictly greater value replaces it.
        ScanBLeDevice nearest = foundDevices.get(0);
        for (ScanBLeDevice device : foundDevices) {
            if (device.rssi > nearest.rssi) nearest = device;
        }
        LOG.i(TAG, "set up node " + nearest.mac + " (" + nearest.name + "), signal level " + Utility.signalLevel(nearest.rssi));
        Intent intent;
        // Both set-up screens take the MAC under their own extra key; this screen then finishes,
        // so Back from set-up does not return to the scan.
        if (isFirstNode) {
            intent = new Intent(this, SetUpFirstMeshNodeActivity.class);
            intent.putExtra(SetUpFirstMeshNodeActivity.BLUETOOTH_DEVICE_MAC, nearest.mac);
        } else {
            intent = new Intent(this, SetUpAnotherMeshNodeActivity.class);
            intent.putExtra(SetUpAnotherMeshNodeActivity.BLUETOOTH_DEVICE_MAC, nearest.mac);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        stopScan();
        // Back opens the matching preparation screen explicitly rather than returning to the
        // previous entry, then finishes.
        startActivity(new Intent(this, isFirstNode ? PrepareFirstNodeActivity.class : PrepareAddNewNodeActivity.class));
        finish();
    }
}
