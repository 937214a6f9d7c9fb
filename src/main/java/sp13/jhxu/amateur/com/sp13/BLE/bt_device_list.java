/*
 * Starts an LE scan in onCreate and shows each newly found device as a "name\naddress" row.
 * mDevices and the adapter's rows grow together, one entry each per device, so a row's position
 * also indexes its device. When Bluetooth is missing or disabled, the screen shows a toast and no
 * scan runs, so the list stays empty.
 */
package sp13.jhxu.amateur.com.sp13.BLE;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import sp13.jhxu.amateur.com.sp13.R;

/**
 * Lists the BLE devices a scan finds. A tap stops the scan and returns RESULT_OK with the
 * device's name and address.
 */
public class bt_device_list extends AppCompatActivity {

    /**
     * Keys of the result intent that the caller reads.
     */
    public final static String EXTRAS_DEVICE_NAME    = "device_name";
    public final static String EXTRAS_DEVICE_ADDRESS = "device_address";

    private BluetoothLeScanner mScanner;
    /**
     * Kept in step with mDevicesAdapter: row i of the list shows mDevices.get(i).
     */
    private ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mDevicesAdapter;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A scan reports the same device again and again. The contains check keeps one row per
            // device, comparing BluetoothDevice objects with equals.
            if (!mDevices.contains(device)) {
                mDevices.add(device);
                mDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_device_list);

        mDevicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView lv_devices = findViewById(R.id.lv_devices);
        lv_devices.setAdapter(mDevicesAdapter);
        lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The scan stops before the result goes back, so callbacks do not keep coming
                // after the screen finishes.
                mScanner.stopScan(mScanCallback);
                // position maps straight to mDevices because rows and devices were added in the
                // same order.
                BluetoothDevice device = mDevices.get(position);
                Intent intent = new Intent();
                intent.putExtra(EXTRAS_DEVICE_NAME, device.getName());
                intent.putExtra(EXTRAS_DEVICE_ADDRESS, device.getAddress());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // In this case, mScanner stays unset and the list stays empty.
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(this, "Bluetooth is off.", Toast.LENGTH_LONG).show();
            return;
        }
        mScanner = adapter.getBluetoothLeScanner();
        // Results keep arriving through mScanCallback until a row is tapped.
        mScanner.startScan(mScanCallback);
    }
}
