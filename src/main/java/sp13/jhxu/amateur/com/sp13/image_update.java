/*
 * Drives the single-image page: tapping the preview opens the system image chooser, and the bitmap
 * later given to iv_set_img is previewed and stored in 1bpp form in cmd_table.img_arr. The
 * transmit button sends an update-slideshow header with byte 4 set to 11, then hands that array to
 * image_update_progress, which sends it in chunks on its own thread. obj_init must run before
 * obj_act because the listeners attach to the views it looks up.
 */
package sp13.jhxu.amateur.com.sp13;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import sp13.jhxu.amateur.com.sp13.BLE.BLE_API;
import sp13.jhxu.amateur.com.sp13.IMG.image_fun;

public class image_update {

    public final static String TAG          = "JH";
    /**
     * Request code for this page's image chooser; it differs from flash_update's 11.
     */
    public final static int IMG_SELECT_IMG  = 10;

    public ImageView iv_img;
    public Button    bt_img_u_trans;

    private command_table cmd_table = new command_table();

    private image_fun img_func = new image_fun();

    private image_update_progress iup = new image_update_progress();


    public void obj_init(Activity image_update_activity){
        iv_img          = image_update_activity.findViewById(R.id.iv_iu_pre_win);
        bt_img_u_trans  = image_update_activity.findViewById(R.id.bt_iu_transmit);
    }

    public void obj_act(final Activity iu_activity, final BLE_API ble_api, final boolean isConnect) {

        iv_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "iv_img click");
                // get picture from the directory
                try {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    iu_activity.startActivityForResult(Intent.createChooser(intent, "SELECT_IMG"), IMG_SELECT_IMG);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        bt_img_u_trans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i(TAG, "bt_img click");
                byte[] cmd_data = new byte[5];
                // The header is copied into a local array so writing byte 4 leaves the template in
                // cmd_table as it was.
                System.arraycopy(cmd_table.cmd_update_slideshow, 0, cmd_data, 0, 5);
                cmd_data[4] = 11;
                // isConnect is fixed when obj_act runs; when it is false, only a toast appears and
                // nothing is sent.
                if (isConnect){
                    ble_api.send_GattServices(ble_api.mBluetoothLeService.getSupportedGattServices(), cmd_data);

                    iup.img_trans_dialog(iu_activity, ble_api, cmd_table.img_arr);
                }
                else{
                    Toast.makeText(iu_activity, "Please check bluetooth status.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void iv_set_img(Bitmap bm){
        // get the after decode picture to preview picture
        iv_img.setImageBitmap(bm);
        iv_img.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // compress picture to 1BPP
        cmd_table.img_arr = img_func.BitmapTo1bpp(bm);
    }
}
