package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * STAND-IN (Robolectric shadow of BluetoothDevice): connecting GATT to the address of a stand-in
 * mesh node (MeshNodeStandIn) links the GATT client to that node.
 */
@Implements(BluetoothDevice.class)
public class ShadowMeshNodeDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        ((ShadowMeshNodeGatt) Shadow.extract(gatt)).link(MeshNodeStandIn.find(device.getAddress()));
        return gatt;
    }
}
