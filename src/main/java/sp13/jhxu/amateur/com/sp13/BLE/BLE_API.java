/*
 * Binds BluetoothLeService and, once it is bound, connects it to mDeviceAddress; the broadcasts
 * the service then sends are the ones the filter below lists. After
 * ACTION_GATT_SERVICES_DISCOVERED, displayGattServices turns on every notifying characteristic and
 * send_GattServices writes a payload to the first writable one. mDeviceAddress must be set before
 * binding, since onServiceConnected reads it then. mBluetoothLeService is null until the binding
 * completes and again after onServiceDisconnected, and both loops call into it.
 */
package sp13.jhxu.amateur.com.sp13.BLE;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * MainActivity's link to BluetoothLeService: the binding, the broadcasts to listen to, and the
 * writes to the display.
 */
public class BLE_API {

    public final static String TAG = "JH";

    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected.
     */
    public BluetoothLeService mBluetoothLeService;
    /**
     * Read only when the service connects, so changing it afterwards does not reconnect anything.
     */
    public String mDeviceAddress;

    /**
     * Once bound, initialises the service and connects to mDeviceAddress.
     */
    public final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast holds because the service's onBind returns its LocalBinder, which hands
            // back the service object itself.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Register the receiver with this filter to hear every action the service broadcasts:
     * connection changes, discovery, incoming notifications and finished writes.
     */
    public IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_WRITE);
        return intentFilter;
    }

    /**
     * Writes data to the first characteristic that can be written.
     */
    public void send_GattServices(List<BluetoothGattService> gattServices, byte[] data) {
        // The search follows the order of the services and then of their characteristics and ends
        // at the first match. If nothing is writable, nothing is written and no ACTION_DATA_WRITE
        // follows.
        for (BluetoothGattService gattService : gattServices) {
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                // Either flag is enough. For example, a characteristic with PROPERTY_WRITE |
                // PROPERTY_NOTIFY matches.
                if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    // The value has to be stored on the characteristic first, because
                    // writeCharacteristic sends whatever value the characteristic holds.
                    characteristic.setValue(data);
                    mBluetoothLeService.writeCharacteristic(characteristic);
                    return;
                }
            }
        }
    }

    /**
     * Logs every service and characteristic and turns on the notifications of those that notify,
     * so the display's replies arrive as ACTION_DATA_AVAILABLE.
     */
    public void displayGattServices(List<BluetoothGattService> gattServices) {
        for (BluetoothGattService gattService : gattServices) {
            Log.i(TAG, "service:" + gattService.getUuid());
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                Log.i(TAG, "characteristic:" + characteristic.getUuid() + " properties:" + characteristic.getProperties());
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    // Each notifying characteristic gets its own enableNotification call, and with
                    // it a descriptor write when it has the configuration descriptor.
                    mBluetoothLeService.enableNotification(characteristic);
                }
            }
        }
    }
}
