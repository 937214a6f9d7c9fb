/*
 * Lets the user choose a BLE device, keeps the connection to it and shares that connection with
 * the text, flash and image helpers. The user picks a device in bt_device_list. connectDevice then
 * binds BluetoothLeService through ble_api, and mGattUpdateReceiver turns the service's broadcasts
 * into mConnected. Each change to mConnected is followed by a menu rebuild and obj_act. Commands
 * from the menu go through bluetooth_send, and picked 256 by 256 images return through
 * onActivityResult to the image or flash helper. onStop drops the link, and onResume binds again
 * if a link was live.
 */
package sp13.jhxu.amateur.com.sp13;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.InputStream;

import sp13.jhxu.amateur.com.sp13.BLE.BLE_API;
import sp13.jhxu.amateur.com.sp13.BLE.BluetoothLeService;
import sp13.jhxu.amateur.com.sp13.BLE.bt_device_list;

public class MainActivity extends AppCompatActivity {
    private final int REQUEST_CODE_ASK_PERMISSIONS = 0;
    private static final String TAG = "JH";
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_ENABLE_BT = 3;

    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Set only by the GATT receiver and onStop, and each of them then calls invalidateOptionsMenu
     * and obj_act, so the menu and the helpers see the new value.
     */
    private boolean mConnected = false;
    // Set by onStop when it drops a live connection, so onResume binds the service again.
    private boolean mReconnect = false;

    private GestureDetector gestureDetector;

    /**
     * Shared with all three helpers through obj_act. It holds the service connection, the target
     * address and the bound service that this activity reads and clears.
     */
    private BLE_API ble_api = new BLE_API();

    private image_update img_update = new image_update();
    private flash_update mflash_update = new flash_update();
    private text_maker mtxt_maker = new text_maker();

    private command_table cmd_table = new command_table();
    private classGestureDetector mclassGestureDetector = new classGestureDetector();

    private boolean show_version = false;

    /**
     * A picked image must match both values exactly; for example, a 256 by 128 picture gets the
     * resolution toast and is not used.
     */
    private int image_width = 256;
    private int image_height = 256;

    /**
     * Request codes that onActivityResult matches to decide which helper receives the decoded
     * bitmap.
     */
    public static final int IMG_SELECT_IMG = 10;
    public static final int FLA_SELECT_IMG = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        enable_location();

        // obj_init must come before obj_act. The gesture listener must also be set up before the
        // detector exists, because onFling uses the activity it stores.
        obj_init();
        obj_act();
        gestureDetector = new GestureDetector(this,
                mclassGestureDetector);

    }

    private void obj_init() {
        mtxt_maker.obj_init(this);
        mflash_update.obj_init(this);
        img_update.obj_init(this);

        mclassGestureDetector.obj_init(this);
    }

    /**
     * mConnected is passed by value, so a helper only sees a new state when this runs again.
     */
    private void obj_act() {
        mtxt_maker.obj_act(this, ble_api, mConnected);
        mflash_update.obj_act(this, ble_api, mConnected);
        img_update.obj_act(this, ble_api, mConnected);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        Log.i(TAG, "onTouchEvent:"+event.getX());
        // Receives touches that no view consumed, and returns whatever the detector reports for
        // them.
        return gestureDetector.onTouchEvent(event);
    }


    @TargetApi(23)
    private void enable_location() {
        // Prompts only when the permission is missing and no rationale is due. After an earlier
        // denial that calls for a rationale, nothing is requested or shown.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        // While connected, only Bluetooth_connect shows, and it disconnects. Otherwise only
        // Bluetooth_disconnect shows, and it opens the device list.
        if (mConnected) {
            menu.findItem(R.id.Bluetooth_connect).setVisible(true);
            menu.findItem(R.id.Bluetooth_disconnect).setVisible(false);
        } else {
            menu.findItem(R.id.Bluetooth_connect).setVisible(false);
            menu.findItem(R.id.Bluetooth_disconnect).setVisible(true);
        }
        return true;
    }

    /**
     * The device-list, disconnect and power items return true. The version item sends its command
     * and then falls through to return false, as unknown items do.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.Bluetooth_disconnect: {
                Log.i(TAG, "bluetooth contact");
                Intent serverIntent = new Intent(this, bt_device_list.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                return true;
            }
            case R.id.Bluetooth_connect: {
                // This item is visible only while connected, when ble_api holds the bound service.
                // The disconnect broadcast that follows clears mConnected and unbinds.
                ble_api.mBluetoothLeService.disconnect();
                return true;
            }
            case R.id.power_button: {
                bluetooth_send(cmd_table.cmd_power_button_ctrl);
                return true;
            }
            case R.id.version: {
                bluetooth_send(cmd_table.cmd_ack_fw_version);
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Writes only while connected; otherwise, for example after onStop or a disconnect, it shows
     * the same toast as the pages.
     */
    public void bluetooth_send(byte[] cmd_data) {
        if (!mConnected) {
            Toast.makeText(this, "Please check bluetooth status.", Toast.LENGTH_LONG).show();
            return;
        }
        ble_api.send_GattServices(ble_api.mBluetoothLeService.getSupportedGattServices(), cmd_data);
    }

    /**
     * Stores the address in ble_api before binding, so the service can connect once it is bound.
     * If a service is already bound, it connects at once.
     */
    private void connectDevice(Intent data) {
        // Get the device MAC mDeviceAddress
        mDeviceAddress = data.getExtras()
                .getString(bt_device_list.EXTRAS_DEVICE_ADDRESS);
        mDeviceName = data.getExtras().getString(bt_device_list.EXTRAS_DEVICE_NAME);


        Log.i(TAG, "device mDeviceAddress: " + mDeviceAddress + " device mDeviceName: " + mDeviceName);

        ble_api.mDeviceAddress = mDeviceAddress;

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, ble_api.mServiceConnection, BIND_AUTO_CREATE);

        // Registers the receiver here as well as in onResume, so the broadcasts from this
        // connection are heard.
        registerReceiver(mGattUpdateReceiver, ble_api.makeGattUpdateIntentFilter());
        if (ble_api.mBluetoothLeService != null) {
            final boolean result = ble_api.mBluetoothLeService.connect(mDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                // When bt_device_list returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG, "activity result:");
                    connectDevice(data);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG, "device name: device address");
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                }
                break;

            // The picker cases do not check resultCode. An undecodable file gives a null bitmap,
            // and its exception ends in the generic catch, so nothing is shown.
            case IMG_SELECT_IMG:
                Log.i(TAG, "img select image");
                try {
                    // 获得图片的uri
                    Uri originalUri = data.getData();
                    InputStream in = getContentResolver().openInputStream(originalUri);
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    in.close();
                    // A 256 by 256 bitmap goes to img_update.iv_set_img; any other size only shows
                    // the toast.
                    if (bm.getWidth()==image_width&&bm.getHeight()==image_height) {
                        img_update.iv_set_img(bm);
                    }else {
                        Toast.makeText(this, "Please check image resolution.", Toast.LENGTH_LONG).show();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case FLA_SELECT_IMG: {
                Log.i(TAG, "flash select image");
                try {
                    Uri uri2 = data.getData();
                    if (uri2.toString() != null) {

                        // 将图片解码为位图
                        InputStream in = getContentResolver().openInputStream(uri2);
                        Bitmap bm = BitmapFactory.decodeStream(in);
                        in.close();

                        // Uses the same exact-size rule as the image picker, but the bitmap goes
                        // to the flash helper.
                        if (bm.getWidth()==image_width&&bm.getHeight()==image_height) {
                            mflash_update.fu_set_img(bm);
                        }else {
                            Toast.makeText(this, "Please check image resolution.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Log.i(TAG, "uri2 is null");
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Paired with unregisterReceiver in onPause, so broadcasts are handled only between
        // onResume and onPause.
        registerReceiver(mGattUpdateReceiver, ble_api.makeGattUpdateIntentFilter());
        if (mReconnect) {
            // The service connects to ble_api.mDeviceAddress once bound.
            mReconnect = false;
            bindService(new Intent(this, BluetoothLeService.class), ble_api.mServiceConnection, BIND_AUTO_CREATE);
        }
        // If the service is still bound, this asks it to reconnect to the last chosen address.
        if (ble_api.mBluetoothLeService != null) {
            final boolean result = ble_api.mBluetoothLeService.connect(mDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        try {
            // Recorded before unbindService, which throws when nothing is bound. The catch then
            // skips the later steps, but mReconnect already holds the earlier state.
            mReconnect = mConnected;
            unbindService(ble_api.mServiceConnection);
            // Cleared by hand because unbindService does not trigger onServiceDisconnected, so
            // nothing else would drop the reference.
            ble_api.mBluetoothLeService = null;
            mConnected = false;
            invalidateOptionsMenu();
            obj_act();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    // Handles connection state and data events broadcast by the BLE service.

    public final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.eink.XJH.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // Marks the link as up, then rebuilds the menu and pushes the flag to the helpers.
                mConnected = true;
                invalidateOptionsMenu();
                obj_act();
            } else if ("com.eink.XJH.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Also unbinds and drops the service, so the next link goes through a fresh bind
                // in connectDevice. The try covers a service that is already unbound.
                mConnected = false;
                invalidateOptionsMenu();
                obj_act();
                try {
                    unbindService(ble_api.mServiceConnection);
                    ble_api.mBluetoothLeService = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.eink.XJH.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Show all the supported services and characteristics on the user interface.
                ble_api.displayGattServices(ble_api.mBluetoothLeService.getSupportedGattServices());
            } else if ("com.eink.XJH.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, "message:" + intent.getStringExtra("com.eink.XJH.bluetooth.le.EXTRA_DATA"));
            } else if ("com.eink.XJH.bluetooth.le.ACTION_DATA_WRITE".equals(action)) {

            }
        }
    };
}
