/*
 * Renders typed text into a bitmap preview and sends it to the device as a 1bpp image over BLE. A
 * font style click, a finished slider drag or a switch change redraws the preview through
 * show_text, which reads the text box and radio buttons and gets a new bitmap from
 * image_fun.drawText into _bmp. The transmit button converts _bmp to 1bpp, sends the
 * update-slideshow header with byte 4 set to 11, then starts the chunked transfer dialog. obj_init
 * must run first, since it finds the views and stores the activity that drawText needs.
 */
package sp13.jhxu.amateur.com.sp13;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import sp13.jhxu.amateur.com.sp13.BLE.BLE_API;
import sp13.jhxu.amateur.com.sp13.IMG.image_fun;

public class text_maker {

    public final static String TAG          = "JH";

    /**
     * Font codes passed to drawText; get_font_style picks one from the checked radio button.
     */
    public final static int font_monospace  = 1;
    public final static int font_sans_serif = 2;
    public final static int font_serif      = 3;

    private Activity _activity;

    private EditText    et_text;
    private Button      bt_trans_text;
    private RadioButton rb_serif;
    private RadioButton rb_sans;
    private RadioButton rb_mono;
    private Switch      sw_wb;                  // switch to inverse white and black color
    private SeekBar     sb_font_size;           // seek bar to change text size
    private ImageView   iv_text;                // image view to show text picture


    /**
     * Defaults used until a control changes them: sans-serif, size 48, and inv 1, the value for
     * the switch's unchecked state.
     */
    private int         f_style     = font_sans_serif;
    private int         f_size      = 48;
    private int         inv         = 1;

    private String _string = "";

    private Bitmap _bmp;

    private image_fun _img_func = new image_fun();

    private command_table cmd_table = new command_table();

    private image_update_progress iup = new image_update_progress();

    public void obj_init(Activity text_maker_activity){

        _activity = text_maker_activity;

        bt_trans_text   = text_maker_activity.findViewById(R.id.button_text_transmit);
        et_text         = text_maker_activity.findViewById(R.id.edittext_words);
        sw_wb           = text_maker_activity.findViewById(R.id.switch_bg);
        sb_font_size    = text_maker_activity.findViewById(R.id.seekbar_textsize);
        rb_mono         = text_maker_activity.findViewById(R.id.radiobt_monospace);
        rb_sans         = text_maker_activity.findViewById(R.id.radiobt_sans_serif);
        rb_serif        = text_maker_activity.findViewById(R.id.radiobt_serif);
        iv_text         = text_maker_activity.findViewById(R.id.imgview_text_preview);
    }

    public void obj_act(final Activity txt_maker_activity, final BLE_API ble_api, final boolean isConnect) {

        bt_trans_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "bt trans text");
                // Draw the preview first when no style, size or inversion change has drawn it yet.
                if (_bmp == null) {
                    show_text();
                }
                // compress picture to 1BPP
                cmd_table.img_arr = _img_func.BitmapTo1bpp(_bmp);
                // The 1bpp conversion above runs even when not connected; only the sending below
                // depends on isConnect.
                byte[] cmd_data = new byte[5];
                System.arraycopy(cmd_table.cmd_update_slideshow, 0, cmd_data, 0, 5);
                cmd_data[4] = 11;

                if (isConnect) {
                    ble_api.send_GattServices(ble_api.mBluetoothLeService.getSupportedGattServices(), cmd_data);

                    iup.img_trans_dialog(txt_maker_activity, ble_api, cmd_table.img_arr);
                }
                else{
                    Toast.makeText(txt_maker_activity, "Please check bluetooth status.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Style, inversion and size listeners are attached after the transmit button; each of them
        // ends in show_text.
        radio_action();
        switch_action();
        font_size_action();
    }

    private void get_text(){
        _string = et_text.getText().toString();
    }

    /**
     * If no radio button is checked, f_style keeps its previous value, sans-serif at first.
     */
    private void get_font_style(){
        if (rb_serif.isChecked()){
            f_style = font_serif;
        }
        else if (rb_sans.isChecked()){
            f_style = font_sans_serif;
        }
        else if (rb_mono.isChecked()){
            f_style = font_monospace;
        }
    }

    private void switch_action(){
        sw_wb.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // A checked switch gives inv 0 and an unchecked one gives 1; the preview is
                    // redrawn at once either way.
                    inv = 0;
                    show_text();
                }
                else {
                    inv = 1;
                    show_text();
                }
            }
        });
    }

    private void font_size_action(){
        sb_font_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each slider step adds 12 to a base of 24: progress 0 gives 24, progress 2 gives
                // the default 48, progress 4 gives 72. Only the size is stored here; the redraw
                // waits until the drag ends.
                f_size = 24 + progress * 12;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Redraws once per drag, not at every progress step.
                show_text();
            }
        });
    }

    private void radio_action(){
        // Clicks, not check-state changes, trigger the redraw; get_font_style then reads which
        // button is checked.
        rb_mono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_text();
            }
        });

        rb_serif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_text();
            }
        });

        rb_sans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_text();
            }
        });
    }

    /**
     * Reads the text and style again on each call. Text edits therefore appear only after a style,
     * size or inversion change, or on a transmit before any preview was drawn.
     */
    private void show_text(){
        get_text();
        get_font_style();
        _bmp = _img_func.drawText(_string ,f_style, f_size, inv, _activity);
        iv_text.setImageBitmap(_bmp);
    }
}
