/*
 * Holds one GATT connection and passes its events on as broadcasts. initialize must succeed before
 * connect. connect opens or reuses mBluetoothGatt, and the callback then walks the steps:
 * connected, discovery started, services discovered, notifications received, writes finished. Each
 * step ends in an intent; data steps carry the value as hex under EXTRA_DATA. writeCharacteristic,
 * enableNotification, disconnect and getSupportedGattServices all work on the same mBluetoothGatt,
 * so they need a connect first. onUnbind closes that connection and drops it.
 */
package sp13.jhxu.amateur.com.sp13.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Bound service holding the GATT connection to the display. Connection changes, discovered
 * services, incoming notifications and finished writes are broadcast to MainActivity.
 */
public class BluetoothLeService extends Service {

    public final static String TAG = "JH";

    /**
     * Intent actions sent with sendBroadcast; receivers pick them up through
     * BLE_API.makeGattUpdateIntentFilter.
     */
    public final static String ACTION_GATT_CONNECTED            = "com.eink.XJH.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED         = "com.eink.XJH.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED  = "com.eink.XJH.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE            = "com.eink.XJH.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_DATA_WRITE                = "com.eink.XJH.bluetooth.le.ACTION_DATA_WRITE";
    /**
     * The characteristic's bytes as a hex string, with ACTION_DATA_AVAILABLE and ACTION_DATA_WRITE.
     */
    public final static String EXTRA_DATA                       = "com.eink.XJH.bluetooth.le.EXTRA_DATA";

    /**
     * Client characteristic configuration descriptor, written to turn notifications on.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Returned for every bind, so clients reach this very instance and call its methods directly.
     */
    private final IBinder mBinder = new LocalBinder();

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The last address passed to connect, kept so a repeat call can reuse mBluetoothGatt instead
     * of opening a new one.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Null until connect creates it, and again after onUnbind.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * The Bluetooth stack calls these methods with the events of mBluetoothGatt. Each one only
     * broadcasts or logs, so the work happens in whoever receives the intents.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // States other than connected and disconnected are ignored, and status is not checked
            // here.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery starts only once the link is up. Its result comes back through
                // onServicesDiscovered.
                Log.i(TAG, "Start service discovery:" + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // When discovery fails, nothing is broadcast, so receivers never get
            // ACTION_GATT_SERVICES_DISCOVERED for that attempt.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification reaches receivers as its hex value under EXTRA_DATA.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The status is not passed on. The broadcast carries the value the characteristic
            // holds once the write has finished.
            broadcastUpdate(ACTION_DATA_WRITE, characteristic);
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Each byte becomes two upper-case hex digits, with negative bytes printed as unsigned. For
     * example, {0x01, (byte) 0xAB} gives "01AB", and an empty value gives "".
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        final StringBuilder hex = new StringBuilder();
        for (byte b : characteristic.getValue()) {
            hex.append(String.format("%02X", b));
        }
        intent.putExtra(EXTRA_DATA, hex.toString());
        sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The last client is gone: release the GATT connection.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Closing releases the connection. Setting the field to null makes the next connect build
        // a new GATT instead of reusing a closed one.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        // getDefaultAdapter returns null on hardware without Bluetooth.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Reconnects the existing GATT when address is the last one connected, else opens a new one.
     * The result arrives as ACTION_GATT_CONNECTED.
     */
    public boolean connect(final String address) {
        // Without a successful initialize, mBluetoothAdapter is still null, so this returns false.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Reuse needs both the same address and a live GATT. After onUnbind the GATT is null, so
        // the same address gets a fresh connection.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            return mBluetoothGatt.connect();
        }

        // autoConnect is false, so this is a direct connection attempt. true only means the
        // attempt has started; the outcome comes through onConnectionStateChange.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        Log.d(TAG, "Trying to create a new connection.");
        return true;
    }

    /**
     * The result arrives as ACTION_GATT_DISCONNECTED.
     */
    public void disconnect() {
        mBluetoothGatt.disconnect();
    }

    /**
     * The value must already be set on the characteristic. Completion arrives as ACTION_DATA_WRITE
     * through onCharacteristicWrite.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public void enableNotification(BluetoothGattCharacteristic characteristic) {
        // This only enables delivery on the phone's side. The descriptor write below asks the
        // remote device to send notifications. Without that descriptor, only the local step
        // happens.
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * The list is filled by service discovery, so call this after ACTION_GATT_SERVICES_DISCOVERED.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt.getServices();
    }
}
