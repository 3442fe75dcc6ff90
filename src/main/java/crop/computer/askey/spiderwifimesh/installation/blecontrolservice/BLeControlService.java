/*
 * A bound service that holds at most one GATT connection to a node. It turns GATT callbacks into
 * app-only broadcasts: connected, disconnected, services discovered, data notified on Tx, and
 * finished writes on the credit and Rx characteristics. A client binds, calls initialize, then
 * connect with a MAC. After ACTION_GATT_SERVICES_DISCOVERED it calls subscribeTx. From then on,
 * each command is a credit write followed by an Rx write, sent once the credit write's broadcast
 * arrives. Unbinding closes the connection.
 */
package crop.computer.askey.spiderwifimesh.installation.blecontrolservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Talks to one mesh node over Bluetooth LE GATT: the node offers one service with an Rx
 * characteristic (commands are written to it), a Tx characteristic (replies are notified on it)
 * and a credit characteristic (flow-control credits are written to it). Every event is sent as a
 * global broadcast with the actions below.
 */
public class BLeControlService extends Service {
    private static final String TAG = BLeControlService.class.getSimpleName();

    /**
     * The node service and its three characteristics; the scan screen also filters on the service
     * UUID.
     */
    public static final UUID UUID_NODE_SERVICE = UUID.fromString("6e5a0001-6d65-7368-2d6e-6f64652d6c65");
    public static final UUID UUID_RX = UUID.fromString("6e5a0002-6d65-7368-2d6e-6f64652d6c65");
    public static final UUID UUID_TX = UUID.fromString("6e5a0003-6d65-7368-2d6e-6f64652d6c65");
    public static final UUID UUID_TX_CREDIT = UUID.fromString("6e5a0004-6d65-7368-2d6e-6f64652d6c65");
    /**
     * The standard Client Characteristic Configuration descriptor, written to turn notifications
     * on.
     */
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final static String ACTION_GATT_CONNECTED = "crop.computer.askey.bluetoothlowenergyapitest.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "crop.computer.askey.bluetoothlowenergyapitest.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "crop.computer.askey.bluetoothlowenergyapitest.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_CHANGED_AVAILABLE = "crop.computer.askey.bluetoothlowenergyapitest.ACTION_DATA_CHANGED_AVAILABLE";
    public final static String ACTION_SEND_CREDIT_FINISHED = "crop.computer.askey.bluetoothlowenergyapitest.ACTION_SEND_CREDIT_FINISHED";
    public final static String ACTION_SEND_COMMAND_FINISHED = "crop.computer.askey.bluetoothlowenergyapitest.ACTION_SEND_COMMAND_FINISHED";
    /**
     * Extra key for the ASCII text of a notified value or of a finished Rx write.
     */
    public final static String CHARACTERISTIC_VALUE = "crop.computer.askey.bluetoothlowenergyapitest.CHARACTERISTIC_VALUE";

    private final IBinder mBinder = new LocalBinder();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Works only for clients in the same process, which get the service object directly.
     */
    public class LocalBinder extends Binder {
        public BLeControlService getService() {
            return BLeControlService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT, so the next bind starts from a fresh connection.
        close();
        return super.onUnbind(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LOG.i(TAG, "Connected to GATT server");
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                // Discovery starts as soon as the link is up; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LOG.i(TAG, "Disconnected from GATT server");
                // The GATT stays open after a disconnect, so a connect to the same address can
                // reuse it.
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Success alone is not enough: the node service must be among the discovered services,
            // or the event is only logged and clients never get the discovered broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(UUID_NODE_SERVICE) != null) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            } else {
                LOG.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write is only logged and sends no broadcast. The credit and Rx writes are
            // told apart by UUID, and the Rx broadcast carries the written text, so a client can
            // tell which command finished.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                LOG.w(TAG, "write failed: " + characteristic.getUuid() + " status " + status);
                return;
            }
            if (UUID_TX_CREDIT.equals(characteristic.getUuid())) {
                broadcastUpdate(ACTION_SEND_CREDIT_FINISHED, null);
            } else if (UUID_RX.equals(characteristic.getUuid())) {
                broadcastUpdate(ACTION_SEND_COMMAND_FINISHED, asText(characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from any characteristic other than Tx are ignored.
            if (UUID_TX.equals(characteristic.getUuid())) {
                broadcastUpdate(ACTION_DATA_CHANGED_AVAILABLE, asText(characteristic.getValue()));
            }
        }
    };

    private static String asText(byte[] value) {
        // Null becomes an empty string; the bytes are read as US-ASCII, the same charset writeRx
        // uses to encode.
        return value == null ? "" : new String(value, StandardCharsets.US_ASCII);
    }

    private void broadcastUpdate(String action, String value) {
        Intent intent = new Intent(action);
        // Limiting the broadcast to this package keeps GATT events inside the app.
        intent.setPackage(getPackageName());
        if (value != null) {
            intent.putExtra(CHARACTERISTIC_VALUE, value);
        }
        sendBroadcast(intent);
    }

    public boolean initialize() {
        // The manager is fetched once and kept; the adapter is read again on each call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                LOG.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            LOG.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Reuses the GATT of the same address, otherwise connects a new one; the outcome arrives as
     * ACTION_GATT_CONNECTED.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            LOG.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // A different address closes the current GATT before the new connection, so only one is
        // ever held.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        close();
        // autoConnect false asks for a direct connection attempt now, rather than waiting for the
        // device to appear.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Disconnect keeps the GATT object; only close releases it, on unbind or on a connect
            // to another address.
            mBluetoothGatt.disconnect();
        }
    }

    private void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            // The address is cleared along with the GATT, so a later connect to the same MAC
            // builds a fresh connection.
            mBluetoothDeviceAddress = null;
        }
    }

    /**
     * Null when not connected, when discovery has not found the node service, or when the node
     * lacks that characteristic; callers log and give up.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        if (mBluetoothGatt == null) return null;
        BluetoothGattService service = mBluetoothGatt.getService(UUID_NODE_SERVICE);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    /**
     * Turns on the Tx notifications, locally and in the node's client configuration descriptor.
     */
    public void subscribeTx() {
        BluetoothGattCharacteristic tx = getCharacteristic(UUID_TX);
        if (tx == null) {
            LOG.e(TAG, "Tx characteristic not found");
            return;
        }
        // The local flag sends notifications to onCharacteristicChanged, and the descriptor write
        // asks the node to send them; with no descriptor, only the local flag is set.
        mBluetoothGatt.setCharacteristicNotification(tx, true);
        BluetoothGattDescriptor descriptor = tx.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void writeTxCredit(byte[] credit) {
        write(UUID_TX_CREDIT, credit);
    }

    public void writeRx(String command) {
        write(UUID_RX, command.getBytes(StandardCharsets.US_ASCII));
    }

    private void write(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        if (characteristic == null) {
            LOG.e(TAG, "characteristic not found: " + uuid);
            return;
        }
        characteristic.setValue(value);
        // The write is only queued, and its result comes back through onCharacteristicWrite as a
        // broadcast. The activity writes Rx only after the credit write's broadcast arrives.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Lists every action this service broadcasts, for use with registerReceiver.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_CHANGED_AVAILABLE);
        intentFilter.addAction(ACTION_SEND_CREDIT_FINISHED);
        intentFilter.addAction(ACTION_SEND_COMMAND_FINISHED);
        return intentFilter;
    }
}
