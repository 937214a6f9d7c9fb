/*
 * Shows a modal progress dialog, sends an image buffer to the device in 64 packets of 128 bytes on
 * a background thread, then dismisses the dialog. img_trans_dialog is the entry point, and
 * image_process does the sending and closes the dialog that call created.
 */
package sp13.jhxu.amateur.com.sp13;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import sp13.jhxu.amateur.com.sp13.BLE.BLE_API;

public class image_update_progress {

    public final static String TAG = "JH";

    /**
     * Holds the dialog of the latest call; image_process dismisses this one when it ends.
     */
    private Dialog m_dialog;

    public void img_trans_dialog(final Context context, final BLE_API ble_api, final byte[] src_arr) {
        m_dialog = new Dialog(context);
        m_dialog.setTitle("progress dialog");
        m_dialog.setContentView(R.layout.progress_dialog);
        m_dialog.setCanceledOnTouchOutside(false);
        // Nor does Back, so transmit cannot be pressed again while this transfer runs.
        m_dialog.setCancelable(false);
        m_dialog.show();

        new Thread(new Runnable() {

            @Override
            public void run() {
                image_process(ble_api, src_arr);
            }
        }).start();
    }

    public void image_process(BLE_API ble_api, byte[] src_arr) {
        byte[] cmd_data = new byte[128];
        try {
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // j is the offset of the current packet: packet i carries bytes 128*i to 128*i+127, so
        // src_arr needs at least 8192 bytes. With the 200 ms start delay and the 300 ms gap after
        // each packet, a full transfer takes about 19.4 s.
        int j = 0;
        /* image transmission progress */
        for (int i = 0; i < 64; i++) {
            // MainActivity clears the service on stop or disconnect; the rest cannot be sent.
            if (ble_api.mBluetoothLeService == null) {
                break;
            }
            System.arraycopy(src_arr, j, cmd_data, 0, 128);
            Log.i(TAG, "i:" + i);
            ble_api.send_GattServices(ble_api.mBluetoothLeService.getSupportedGattServices(), cmd_data);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            j = j + 128;
        }
        Log.i(TAG, "transmission done");
        m_dialog.dismiss();
    }
}
