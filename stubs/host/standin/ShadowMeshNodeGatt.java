/*
 * Every GATT call fails at once while no node is linked or the linked node has BLE off; otherwise
 * its callback is posted to the main looper instead of being made inline. The service that carries
 * Tx replies is built on the first discoverServices, and the node's replies to Rx writes are
 * passed on only after setCharacteristicNotification has enabled Tx.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;

import crop.computer.askey.spiderwifimesh.installation.blecontrolservice.BLeControlService;

/**
 * STAND-IN (Robolectric shadow of BluetoothGatt): the GATT server of a stand-in mesh node. It
 * offers one service with the Rx (write), Tx (notify) and credit (write) characteristics; each
 * command written to Rx is answered on Tx by the node (MeshNodeStandIn.Node.answer). Callbacks
 * come later on the main looper, as they would from the Bluetooth stack.
 */
@Implements(BluetoothGatt.class)
public class ShadowMeshNodeGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MeshNodeStandIn.Node node;
    private BluetoothGattService service;
    private boolean txNotifying;

    void link(MeshNodeStandIn.Node node) {
        this.node = node;
        connect();
    }

    private boolean reachable() {
        return node != null && node.bleEnabled;
    }

    @Implementation
    @Override
    protected boolean connect() {
        if (!reachable()) return false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ShadowMeshNodeGatt.super.connect();
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!reachable()) return false;
        if (service == null) {
            service = new BluetoothGattService(BLeControlService.UUID_NODE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(BLeControlService.UUID_RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BLeControlService.UUID_TX,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            tx.addDescriptor(new BluetoothGattDescriptor(BLeControlService.UUID_CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(tx);
            service.addCharacteristic(new BluetoothGattCharacteristic(BLeControlService.UUID_TX_CREDIT,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            addDiscoverableService(service);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                ShadowMeshNodeGatt.super.discoverServices();
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (BLeControlService.UUID_TX.equals(characteristic.getUuid())) txNotifying = enable;
        return reachable();
    }

    /**
     * The descriptor's value is never read and success always follows, unlike a real node, which
     * sends notifications only once its client configuration descriptor is enabled, so here
     * setCharacteristicNotification alone decides whether Tx replies arrive.
     */
    @Implementation
    @Override
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        if (!reachable()) return false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (!reachable()) return false;
        final byte[] value = characteristic.getValue();
        handler.post(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(value);
                getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                if (BLeControlService.UUID_RX.equals(characteristic.getUuid())) {
                    for (String reply : node.answer(new String(value, StandardCharsets.US_ASCII))) {
                        notifyTx(reply);
                    }
                }
            }
        });
        return true;
    }

    private void notifyTx(String reply) {
        BluetoothGattCharacteristic tx = service.getCharacteristic(BLeControlService.UUID_TX);
        if (!txNotifying) return;
        tx.setValue(reply.getBytes(StandardCharsets.US_ASCII));
        getGattCallback().onCharacteristicChanged(gatt, tx);
    }
}
