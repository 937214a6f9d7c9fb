/*
 * Drives the page that loads a slideshow image into one of five device slots and sets slideshow
 * parameters over BLE. Tapping the preview opens the system image chooser, and the bitmap later
 * given to fu_set_img is shown and kept as a 1bpp array. The transmit button sends an
 * update-slideshow header naming the selected slot, then starts the chunked transfer in
 * image_update_progress. The setup button sends a configuration header followed by a six-byte
 * parameter packet built from the pickers. The selected slot, the image flag and the 1bpp array
 * are the state these steps share.
 */
package sp13.jhxu.amateur.com.sp13;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import sp13.jhxu.amateur.com.sp13.BLE.BLE_API;
import sp13.jhxu.amateur.com.sp13.IMG.image_fun;

/**
 * Controller for the slideshow/flash page. obj_init binds and configures the views, obj_act
 * attaches the listeners, and fu_set_img receives the picked bitmap. obj_init must run before
 * obj_act, because the listeners are attached to the fields it fills.
 */
public class flash_update {

    public final static String TAG          = "JH";
    /**
     * Request code given to startActivityForResult for the image chooser, so results returned
     * under it belong to this page; it differs from image_update's 10.
     */
    public final static int FLA_SELECT_IMG  = 11;

    /**
     * Labels shown by np_time; get_time_gap maps each back by exact text, so a label changed here
     * without changing its case there falls to the 5-second default.
     */
    private String mTime[] = {"5 sec."
                            , "10 sec."
                            , "15 sec."
                            , "20 sec."
                            , "30 sec."};

    /**
     * Labels for np_num, and below for np_repeat; the pickers return an index 0-4, and the get_
     * methods turn the label at that index into the byte actually sent.
     */
    private String mNumber[] = {"1"
                              , "2"
                              , "3"
                              , "4"
                              , "5"};

    private String mRepeat[] = {"1"
                              , "2"
                              , "3"
                              , "4"
                              , "5"};

    private image_fun img_func = new image_fun();

    private command_table cmd_table = new command_table();

    private image_update_progress iup = new image_update_progress();

    /**
     * Two bytes, high then low, of the slideshow gap in seconds, refilled by get_time_gap on each
     * setup send.
     */
    private byte[] value_time_gap = new byte[2];

    /**
     * Slide count and, below, repeat count, each 1-5 and refreshed from the pickers on every setup
     * send.
     */
    private byte   value_num_slide = 0x01;

    /**
     * Target slot index 0-4, sent as byte 4 of the update-slideshow header; obj_init resets it to
     * 0 to match the border it draws on iv_save1, so the initial 0x01 is replaced before any
     * listener can send it.
     */
    private byte   value_update_img = 0x01;

    private byte   value_repeat = 0x01;

    public ImageView    iv_flash;
    public Button       bt_trans_flash;
    public Button       bt_trans_setup;
    public Button       bt_trans_slide;
    public CheckBox     cb_adv;
    public NumberPicker np_num;
    public NumberPicker np_time;
    public NumberPicker np_repeat;
    public NumberPicker np_pow_down;
    public LinearLayout ll_setup;
    public TextView     tv_pd;
    public ImageView    iv_save1;
    public ImageView    iv_save2;
    public ImageView    iv_save3;
    public ImageView    iv_save4;
    public ImageView    iv_save5;

    /**
     * Set by fu_set_img and cleared on each flash transmission, so every send needs a newly chosen
     * image.
     */
    public boolean has_img = false;
    /**
     * Read only by obj_init; if it is true by then, the advanced setup panel starts visible.
     */
    public boolean en_setup = false;
    /**
     * Read only by obj_init; while it is false the power-down picker stays hidden and setup sends
     * 0 as the power-down byte.
     */
    public boolean en_power_down = false;

    public void obj_init(Activity flash_update_activity){

        iv_flash        = flash_update_activity.findViewById(R.id.iv_fu_pre_win);
        np_num          = flash_update_activity.findViewById(R.id.numberPicker_number);
        np_time         = flash_update_activity.findViewById(R.id.numberPicker_time);
        np_repeat       = flash_update_activity.findViewById(R.id.numberPicker_repeat);
        bt_trans_flash  = flash_update_activity.findViewById(R.id.bt_fu_transmit);
        bt_trans_slide  = flash_update_activity.findViewById(R.id.bt_slideshow_start);
        np_pow_down     = flash_update_activity.findViewById(R.id.numberPicker_powerdown);
        bt_trans_setup  = flash_update_activity.findViewById(R.id.bt_fu_setup);
        cb_adv          = flash_update_activity.findViewById(R.id.cb_advance);
        ll_setup        = flash_update_activity.findViewById(R.id.ll_setup);
        tv_pd           = flash_update_activity.findViewById(R.id.tv_powerdown);
        iv_save1        = flash_update_activity.findViewById(R.id.iv_save1);
        iv_save2        = flash_update_activity.findViewById(R.id.iv_save2);
        iv_save3        = flash_update_activity.findViewById(R.id.iv_save3);
        iv_save4        = flash_update_activity.findViewById(R.id.iv_save4);
        iv_save5        = flash_update_activity.findViewById(R.id.iv_save5);

        np_num.setMaxValue(mNumber.length - 1);                     // mNumber.length -1 = last index of numberPicker
        np_num.setMinValue(0);
        np_num.setValue(0);
        // The picker holds indexes 0-4 and displays the label at each index, so the value read
        // back later is the index, not the number shown.
        np_num.setDisplayedValues(mNumber);

        np_time.setMaxValue(mTime.length - 1);                      // mTime.length -1 = last index of numberPicker
        np_time.setMinValue(0);
        np_time.setValue(0);
        np_time.setDisplayedValues(mTime);

        np_repeat.setMaxValue(mRepeat.length - 1);                  // mRepeat.length -1 = last index of numberPicker
        np_repeat.setMinValue(0);
        np_repeat.setValue(0);
        np_repeat.setDisplayedValues(mRepeat);

        // Power-down range is 1-60 with 5 preselected; unlike the other pickers, its raw value is
        // what gets sent.
        np_pow_down.setMaxValue(60);
        np_pow_down.setMinValue(1);
        np_pow_down.setValue(5);

        // Applies the initial flags so the panel and the power-down row start in the state
        // en_setup and en_power_down describe.
        show_setup(en_setup);
        show_power_down(en_power_down);

        // set border for iv_save1
        iv_save1.setBackgroundResource(R.drawable.border);
        // Slot 0 is selected by default to match the border drawn just above.
        value_update_img = 0x00;
    }

    public void obj_act(final Activity fu_activity, final BLE_API ble_api, final boolean isConnect) {

        // Opens the system chooser for any image type; the result comes back to the hosting
        // activity under FLA_SELECT_IMG.
        iv_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "iv_flash click");
                try {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    fu_activity.startActivityForResult(Intent.createChooser(intent, "SELECT_IMG"), FLA_SELECT_IMG);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        bt_trans_setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isConnect is the value passed to obj_act and stays fixed for these listeners; a
                // later connection change is seen only after obj_act attaches new ones.
                if (isConnect){
                    byte[] cmd_data = new byte[5];
                    // Copies the first five bytes of the configuration command so the template in
                    // cmd_table stays unchanged when byte 4 is overwritten.
                    System.arraycopy(cmd_table.cmd_update_dev_config_parameter, 0, cmd_data, 0, 5);
                    cmd_data[4] = 0x06;
                    ble_api.send_GattServices(ble_api.mBluetoothLeService.getSupportedGattServices(), cmd_data);

                    try {
                        // The 500 ms pause runs on the click thread and separates the
                        // configuration header from the parameter packet that follows.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Parameters are read from the pickers at send time, so the device gets the
                    // choices visible at the moment of the click.
                    value_time_gap = get_time_gap();
                    value_num_slide = get_num_of_slide();
                    value_repeat = get_slideshow_repeat();

                    // Parameter packet: a leading 0x03, gap high and low, slide count, repeat
                    // count and power-down value. Example: 10 sec., 3 slides, 2 repeats with
                    // power-down hidden gives 03 00 0A 03 02 00.
                    byte[] data = new byte[6];
                    data[0] = 0x03;
                    data[1] = value_time_gap[0];        // timegap high
                    data[2] = value_time_gap[1];        // timegap low
                    data[3] = value_num_slide;          // number of slide
                    data[4] = value_repeat;             // slideshow repeat
                    // The byte cast loses nothing because the picker range stops at 60.
                    if (np_pow_down.getVisibility() == View.VISIBLE)
                        data[5] = (byte) np_pow_down.getValue();    // power down time
                    else
                        data[5] = 0x00;

                    Log.i(TAG, "data[5]:" + String.format("0x%02X", np_pow_down.getValue()));
                    ble_api.send_GattServices(ble_api.mBluetoothLeService.getSupportedGattServices(), data);
                }
                else{
                    Toast.makeText(fu_activity, "Please check bluetooth status.", Toast.LENGTH_LONG).show();
                }
            }
        });

        bt_trans_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"bt transmit");

                if (isConnect){
                    // Without a newly picked image the click does nothing and shows no message.
                    if (has_img){
                        update_flash_img(fu_activity, ble_api);
                    }
                }
                else{
                    Toast.makeText(fu_activity, "Please check bluetooth status.", Toast.LENGTH_LONG).show();
                }
            }
        });

        bt_trans_slide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "bt slideshow");
                if (isConnect){
                    // Sends the trigger command from cmd_table as it stands, with no parameters;
                    // when not connected the click is ignored without a message.
                    ble_api.send_GattServices(ble_api.mBluetoothLeService.getSupportedGattServices(), cmd_table.cmd_trigger_button_action);
                }
            }
        });
        // Only the panel's visibility follows the checkbox; en_setup itself is not updated.
        cb_adv.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.i(TAG, "checked");
                    show_setup(true);
                }
                else {
                    Log.i(TAG, "non checked");
                    show_setup(false);
                }
            }
        });
        // Each slot tap clears all borders, draws one on the tapped view and records its 0-based
        // index, so one slot is marked and value_update_img matches it.
        iv_save1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear_save();
                iv_save1.setBackgroundResource(R.drawable.border);
                value_update_img = 0x00;
            }
        });
        iv_save2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear_save();
                iv_save2.setBackgroundResource(R.drawable.border);
                value_update_img = 0x01;
            }
        });
        iv_save3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear_save();
                iv_save3.setBackgroundResource(R.drawable.border);
                value_update_img = 0x02;
            }
        });
        iv_save4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear_save();
                iv_save4.setBackgroundResource(R.drawable.border);
                value_update_img = 0x03;
            }
        });
        iv_save5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear_save();
                iv_save5.setBackgroundResource(R.drawable.border);
                value_update_img = 0x04;
            }
        });
    }

    /**
     * Resets every slot to the unselected gray; each caller then marks the chosen one.
     */
    public void clear_save(){
        iv_save1.setBackgroundResource(R.color.lightGray);
        iv_save2.setBackgroundResource(R.color.lightGray);
        iv_save3.setBackgroundResource(R.color.lightGray);
        iv_save4.setBackgroundResource(R.color.lightGray);
        iv_save5.setBackgroundResource(R.color.lightGray);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden panel takes no layout space.
     */
    public void show_setup(Boolean show){
        if (show)
            ll_setup.setVisibility(View.VISIBLE);
        else
            ll_setup.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the label and the picker together; the setup listener checks the picker's
     * visibility to choose between its value and 0.
     */
    public void show_power_down(Boolean show){
        if (show) {
            tv_pd.setVisibility(View.VISIBLE);
            np_pow_down.setVisibility(View.VISIBLE);
        }
        else {
            tv_pd.setVisibility(View.GONE);
            np_pow_down.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the 1bpp conversion in cmd_table.img_arr, which update_flash_img later hands to the
     * transfer dialog.
     */
    public void fu_set_img(Bitmap bm){
        // get the after decode picture to preview picture
        iv_flash.setImageBitmap(bm);
        // FIT_CENTER keeps the whole bitmap visible at its aspect ratio inside the preview.
        iv_flash.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // compress picture to 1BPP
        cmd_table.img_arr = img_func.BitmapTo1bpp(bm);

        // set enable flag
        has_img = true;
    }

    /**
     * Sends the update-slideshow header with the selected slot in byte 4, clears has_img, waits
     * 500 ms on the calling thread, then opens the transfer dialog with the 1bpp array stored by
     * fu_set_img. Example: with iv_save3 selected, byte 4 is 0x02.
     */
    public void update_flash_img(Activity ac, BLE_API ble_api){

        Log.i(TAG, "start update flash image");
        byte[] cmd_data = new byte[5];

        System.arraycopy(cmd_table.cmd_update_slideshow, 0, cmd_data, 0, 5);
        cmd_data[4] = value_update_img;
        Log.i(TAG, "value update image:" + value_update_img);
        ble_api.send_GattServices(ble_api.mBluetoothLeService.getSupportedGattServices(), cmd_data);

        // Clearing before the transfer means a second press does nothing until another image is
        // picked.
        has_img = false;

        Log.i(TAG, "command ready");

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        /* invoke a dialog to transmit */
        Log.i(TAG, "image update ...");
        // The dialog starts its own thread and returns at once, so this method ends before the
        // image has been sent.
        iup.img_trans_dialog(ac, ble_api, cmd_table.img_arr);
    }

    /**
     * Maps the shown repeat label to 1-5, and unknown labels give 1.
     */
    private byte get_slideshow_repeat(){

        byte idx;
        // getValue gives the picker index; indexing the displayed labels with it yields the text
        // shown, for example index 2 gives "3".
        String repeat = np_repeat.getDisplayedValues()[np_repeat.getValue()];

        switch (repeat) {
            case "1":
                idx = 1;
                break;
            case "2":
                idx = 2;
                break;
            case "3":
                idx = 3;
                break;
            case "4":
                idx = 4;
                break;
            case "5":
                idx = 5;
                break;
            default:
                idx = 1;
                break;
        }

        return idx;
    }

    /**
     * Same mapping for the slide count: "3" gives 3, and unknown text gives 1.
     */
    private byte get_num_of_slide(){

        byte idx;
        String number = np_num.getDisplayedValues()[np_num.getValue()];

        switch (number) {
            case "1":
                idx = 1;
                break;
            case "2":
                idx = 2;
                break;
            case "3":
                idx = 3;
                break;
            case "4":
                idx = 4;
                break;
            case "5":
                idx = 5;
                break;
            default:
                idx = 1;
                break;
        }

        return idx;
    }

    /**
     * Looks up the shown label, maps it to an index 0-4, then to a two-byte high-then-low count of
     * seconds. Example: "20 sec." gives index 3 and bytes 0x00 0x14, which is 20. A label matching
     * no case leaves idx at -1, which takes the default of 5 seconds.
     */
    private byte[] get_time_gap() {

        byte[] time = new byte[2];
        int idx = -1;

        Log.i(TAG, "get time gap:" + np_time.getDisplayedValues()[np_time.getValue()]);
        String s_time = np_time.getDisplayedValues()[np_time.getValue()];
        switch (s_time) {
            case "5 sec.":
                idx = 0;
                break;
            case "10 sec.":
                idx = 1;
                break;
            case "15 sec.":
                idx = 2;
                break;
            case "20 sec.":
                idx = 3;
                break;
            case "30 sec.":
                idx = 4;
                break;
        }

        switch (idx) {
            case 0:
                time[0] = 0x00;                 // 5sec
                time[1] = 0x05;
                break;
            case 1:
                time[0] = 0x00;                 // 10sec
                time[1] = 0x0a;
                break;
            case 2:
                time[0] = 0x00;                 // 15sec
                time[1] = 0x0f;
                break;
            case 3:
                time[0] = 0x00;                 // 20sec
                time[1] = 0x14;
                break;
            case 4:
                time[0] = 0x00;                 // 30sec
                time[1] = 0x1e;
                break;
            default:
                time[0] = 0x00;
                time[1] = 0x05;
        }
        return time;
    }
}
