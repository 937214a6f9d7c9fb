package sp13.jhxu.amateur.com.sp13;

/**
 * Fixed command frames. Every frame is five bytes beginning 0xaa 0xcc, and only the remaining
 * three bytes differ from command to command.
 */
public class command_table {
    private int raw_data_size = 8192;

    /**
     * These are instance fields, not static, so each command_table holds its own arrays. They are
     * public and mutable, so a change to one affects every later send from the same instance.
     */
    public byte img_arr[] = new byte[raw_data_size];

    public byte cmd_advance_factory_default[] = {(byte) 0xaa, (byte) 0xcc,  //1
            (byte) 0xe0, (byte) 0xe1, (byte) 0xe2};//advance factory default setting
    public byte cmd_update_timeout_setting[] = {(byte) 0xaa, (byte) 0xcc, //2
            (byte) 0xe1, (byte) 0x00, (byte) 0x00}; //update timeout setting
    public byte cmd_update_slideshow[] = {(byte) 0xaa, (byte) 0xcc,  //3
            (byte) 0xe2, (byte) 0x00, (byte) 0x00}; //update slide show
    public byte cmd_update_schedules[] = {(byte) 0xaa, (byte) 0xcc,  //4
            (byte) 0xe3, (byte) 0x00, (byte) 0x00}; //update schedules
    public byte cmd_update_dev_config_parameter[] = {(byte) 0xaa, (byte) 0xcc,  //5
            (byte) 0xe4, (byte) 0x00, (byte) 0x05};//update dev config parameter
    public byte cmd_trigger_button_action[] = {(byte) 0xaa, (byte) 0xcc,   //6
            (byte) 0xe5, (byte) 0x00, (byte) 0x00};//trigger button action
    public byte cmd_update_dev_config_image[] = {(byte) 0xaa, (byte) 0xcc, //7
            (byte) 0xcc, (byte) 0xdd, (byte) 0xee};//update dev config image
    public byte cmd_slideshow_on_off_ctrl[] = {(byte) 0xaa, (byte) 0xcc,  //8
            (byte) 0x0b, (byte) 0x00, (byte) 0x00}; //slideshow on/off ctrl
    public byte cmd_slideshow_state_reset[] = {(byte) 0xaa, (byte) 0xcc,  //9
            (byte) 0xe6, (byte) 0x00, (byte) 0x00}; //slideshow state reset
    public byte cmd_slideshow_img_clear[] = {(byte) 0xaa, (byte) 0xcc,  //10
            (byte) 0xe7, (byte) 0x00, (byte) 0x00}; //slideshow img clear
    public byte cmd_power_button_ctrl[] = {(byte) 0xaa, (byte) 0xcc,  //11
            (byte) 0xe9, (byte) 0x00, (byte) 0x00}; //power button ctrl
    /**
     * These two frames share the third byte 0xff and differ only in the final byte.
     */
    public byte cmd_ack_ready[] = {(byte) 0xaa, (byte) 0xcc, //12
            (byte) 0xff, (byte) 0x00, (byte) 0x12};//ack ready
    public byte cmd_ack_fw_version[] = {(byte) 0xaa, (byte) 0xcc, //13
            (byte) 0xff, (byte) 0x00, (byte) 0x0c};//fw version

}
