package standin;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import crop.computer.askey.spiderwifimesh.installation.blecontrolservice.BLeControlService;

/**
 * STAND-IN (Robolectric shadow of BluetoothLeScanner): a scan hears the advertisements of the
 * stand-in mesh nodes (MeshNodeStandIn) that are on the air, each carrying the node service UUID
 * and the node's name, with the node's signal strength.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowMeshNodeScanner extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
        super.startScan(filters, settings, callback);
        Handler handler = new Handler(Looper.getMainLooper());
        for (MeshNodeStandIn.Node node : MeshNodeStandIn.advertising()) {
            final ScanResult result = advertisement(node);
            boolean matches = filters == null || filters.isEmpty();
            for (int i = 0; !matches && i < filters.size(); i++) {
                matches = filters.get(i).matches(result);
            }
            if (!matches) continue;
            // Each node is reported once per startScan, whatever the settings, unlike a real scan,
            // which reports every advertisement it hears.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getScanCallbacks().contains(callback)) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }, 500);
        }
    }

    private static ScanResult advertisement(MeshNodeStandIn.Node node) {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        UUID uuid = BLeControlService.UUID_NODE_SERVICE;
        ByteBuffer le = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        le.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        adv.write(17);
        adv.write(0x07); // complete list of 128-bit service UUIDs
        adv.write(le.array(), 0, 16);
        byte[] name = node.name.getBytes(StandardCharsets.US_ASCII);
        adv.write(name.length + 1);
        adv.write(0x09); // complete local name
        adv.write(name, 0, name.length);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, adv.toByteArray()));
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        return new ScanResult(manager.getAdapter().getRemoteDevice(node.mac), record, node.rssi, SystemClock.elapsedRealtimeNanos());
    }
}
