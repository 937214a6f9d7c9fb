/*
 * Drives MainActivity the way a user would, through clicks, menu items, swipes and picked images,
 * with Robolectric shadows standing in for the adapter, the scanner and the GATT server. setUp
 * records every characteristic write the service reports, and connect() gets a test to a
 * connected, discovered display with an empty record. Tests then compare the recorded hex writes,
 * toasts, menu visibility and rendered previews against what each action should produce.
 * transfer() checks that one image goes out as a frame followed by 64 chunks, and compares the
 * joined chunks with image_fun's packing.
 */
package sp13.jhxu.amateur.com.sp13;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import sp13.jhxu.amateur.com.sp13.BLE.BluetoothLeService;
import sp13.jhxu.amateur.com.sp13.BLE.bt_device_list;
import sp13.jhxu.amateur.com.sp13.IMG.image_fun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app does, driven from MainActivity, with Robolectric's Bluetooth shadows playing the
 * display.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The address the shadow adapter hands back as a device, the one the scan reports and the GATT
     * connects to.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    /** Each write to the display as hex, in order, from the service's ACTION_DATA_WRITE. */
    private final List<String> writes = new ArrayList<>();

    /**
     * setup() runs create, start and resume. The receiver is registered on MainActivity itself, so
     * it hears the service's ACTION_DATA_WRITE broadcasts from then on.
     */
    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // EXTRA_DATA is the hex of the value written, as built by
                // BluetoothLeService.broadcastUpdate.
                writes.add(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
            }
        }, new IntentFilter(BluetoothLeService.ACTION_DATA_WRITE));
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which delivers pending broadcasts and posted
        // UI work before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Menu menu() {
        // Idling first lets any queued menu refresh finish, so visibility reflects the latest
        // connection state.
        idle();
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu();
    }

    /** Connect through the menu and the device list, the display offering one writable, notifying characteristic. */
    private void connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must be enabled, or bt_device_list shows "Bluetooth is off." and never
        // scans.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("EINK");
        // This scan result is what bt_device_list's callback receives, and it gives row 0 the text
        // "EINK\n" + ADDRESS.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        Application app = RuntimeEnvironment.getApplication();
        // MainActivity's bindService then receives the binder of a real BluetoothLeService, so
        // BLE_API's onServiceConnected runs against working service code.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.buildService(BluetoothLeService.class).create().get().onBind(new Intent()));

        // Clicking R.id.Bluetooth_disconnect is what opens the device list for a result.
        shadowOf(activity).clickMenuItem(R.id.Bluetooth_disconnect);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        bt_device_list list = Robolectric.buildActivity(bt_device_list.class, request.intent).setup().get();
        ListView devices = list.findViewById(R.id.lv_devices);
        assertEquals("EINK\n" + ADDRESS, devices.getAdapter().getItem(0));
        devices.performItemClick(null, 0, 0);
        // Passes the list's RESULT_OK and its name/address extras back to MainActivity, as the
        // system would when the list finishes.
        shadowOf(activity).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();

        // The GATT opened by BluetoothLeService.connect through connectGatt on this device.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Same UUID as the service's CLIENT_CHARACTERISTIC_CONFIG, so enableNotification finds
        // this descriptor and writes to it.
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // Reports the link as connected, which starts the chain: ACTION_GATT_CONNECTED, discovery
        // of the service above, then ACTION_GATT_SERVICES_DISCOVERED.
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        // Any writes made while connecting are dropped, so each test sees only the writes its own
        // actions cause.
        writes.clear();
    }

    /**
     * Answers the image chooser that tapping preview opened with a PNG of the picture. The chooser
     * stops MainActivity meanwhile, as on a phone.
     */
    private void pick(int preview, Bitmap picture) throws Exception {
        activity.findViewById(preview).performClick();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The activity is stopped while the chooser is up and restarted before the result arrives,
        // which is the lifecycle order on a device.
        controller.pause().stop();
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.restart();
        // The picked image arrives as a file Uri, as a chooser's result would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        controller.resume();
        idle();
    }

    /** Black but for the second pixel of the top row and the whole bottom row. */
    private static Bitmap pattern() {
        Bitmap bm = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.BLACK);
        bm.setPixel(1, 0, Color.WHITE);
        for (int x = 0; x < 256; x++) {
            bm.setPixel(x, 255, Color.WHITE);
        }
        return bm;
    }

    /**
     * Traced through image_fun.BitmapTo1bpp: pixel (1,0) is light and lands in byte 0 as 0x80 >> 1
     * = 0x40. Row 255 starts at byte 255*256/8 = 8160, so the last 32 bytes are all 0xFF. Every
     * other byte stays 0.
     */
    private static byte[] packedPattern() {
        byte[] packed = new byte[8192];
        packed[0] = 0x40;
        Arrays.fill(packed, 8192 - 32, 8192, (byte) 0xFF);
        return packed;
    }

    /** Waits out a transfer under its dialog and returns the 64 chunks after the frame, joined. */
    private byte[] transfer(String frame) throws InterruptedException {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The transfer runs while the test polls. The loop gives it up to 60 seconds, idling every
        // 100 ms so its UI updates and broadcasts get through.
        long end = SystemClock.uptimeMillis() + 60000;
        while (ShadowDialog.getLatestDialog().isShowing() && SystemClock.uptimeMillis() < end) {
            Thread.sleep(100);
            idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // 65 writes are one frame plus 64 chunks of 128 bytes, which covers 64 × 128 = 8192 bytes,
        // one full packed image.
        assertEquals(65, writes.size());
        assertEquals(frame, writes.get(0));
        byte[] joined = new byte[8192];
        for (int i = 0; i < 64; i++) {
            // Each 128-byte chunk arrives as 256 hex digits. Each pair is parsed back into a byte
            // below.
            assertEquals(256, writes.get(i + 1).length());
            for (int j = 0; j < 128; j++) {
                joined[i * 128 + j] = (byte) Integer.parseInt(writes.get(i + 1).substring(2 * j, 2 * j + 2), 16);
            }
        }
        return joined;
    }

    /**
     * Sends down, move and up over 100 ms at a fixed height, so only the horizontal distance fromX
     * − toX varies between swipes.
     */
    private static void swipe(Activity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void startShowsFirstPageAndAsksForLocation() {
        // Page 0 of the flipper is the single-image page, the one view_flip.obj_act selects.
        assertTrue(activity.findViewById(R.id.iv_iu_pre_win).isShown());
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        // While disconnected, the R.id.Bluetooth_disconnect item is visible and the
        // R.id.Bluetooth_connect item is hidden.
        assertTrue(menu().findItem(R.id.Bluetooth_disconnect).isVisible());
        assertFalse(menu().findItem(R.id.Bluetooth_connect).isVisible());
    }

    @Test
    public void flingChangesPage() {
        idle();
        ViewFlipper pages = activity.findViewById(R.id.view_flipper);
        // A 240-pixel swipe to the left moves to the next page.
        swipe(activity, 300, 60);
        assertEquals(1, pages.getDisplayedChild());
        assertTrue(activity.findViewById(R.id.iv_fu_pre_win).isShown());
        swipe(activity, 10, 250);
        assertEquals(0, pages.getDisplayedChild());
        // Swiping right from page 0 wraps around to the last page, the one holding the text
        // preview.
        swipe(activity, 10, 250);
        assertTrue(activity.findViewById(R.id.imgview_text_preview).isShown());
        // A 50-pixel move is expected to leave the page as it was.
        swipe(activity, 300, 250);
        assertEquals(2, pages.getDisplayedChild());
    }

    @Test
    public void connectFromDeviceList() {
        connect();
        assertTrue(shadowOf(gatt).isConnected());
        // The configuration descriptor holds ENABLE_NOTIFICATION_VALUE only if displayGattServices
        // ran after discovery.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                characteristic.getDescriptors().get(0).getValue());
        assertTrue(menu().findItem(R.id.Bluetooth_connect).isVisible());
        assertFalse(menu().findItem(R.id.Bluetooth_disconnect).isVisible());
    }

    @Test
    public void disconnectFromMenu() {
        connect();
        // While connected, the R.id.Bluetooth_connect item is the visible one, and clicking it
        // ends the connection.
        shadowOf(activity).clickMenuItem(R.id.Bluetooth_connect);
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(menu().findItem(R.id.Bluetooth_disconnect).isVisible());
        assertFalse(menu().findItem(R.id.Bluetooth_connect).isVisible());
        activity.findViewById(R.id.bt_iu_transmit).performClick();
        assertEquals("Please check bluetooth status.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void powerButtonWritesItsFrame() {
        connect();
        shadowOf(activity).clickMenuItem(R.id.power_button);
        idle();
        // The menu action sends exactly one frame and nothing more.
        assertEquals(Arrays.asList("AACCE90000"), writes);
    }

    @Test
    public void versionIsAskedAndTheReplyLogged() {
        connect();
        shadowOf(activity).clickMenuItem(R.id.version);
        idle();
        assertEquals(Arrays.asList("AACCFF000C"), writes);

        // A notification from the display carrying {0x01, 0x2A} reaches MainActivity as EXTRA_DATA
        // "012A". The test expects it logged under tag "JH" as "message:012A".
        characteristic.setValue(new byte[]{0x01, 0x2A});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JH")) {
            logged |= item.msg.equals("message:012A");
        }
        assertTrue(logged);
    }

    @Test
    public void singleImageIsShownAndSent() throws Exception {
        connect();
        pick(R.id.iv_iu_pre_win, pattern());
        ImageView preview = activity.findViewById(R.id.iv_iu_pre_win);
        // The 256-wide picture passes the resolution check and is shown in the preview.
        assertEquals(256, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.bt_iu_transmit).performClick();
        assertArrayEquals(packedPattern(), transfer("AACCE2000B"));

        // Leaving the app drops the connection: the next transfer stops and closes its dialog.
        activity.findViewById(R.id.bt_iu_transmit).performClick();
        controller.pause().stop();
        // Waits at most 50 × 100 ms for the dialog to close after the stop.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void slideshowImageGoesToTheChosenSlot() throws Exception {
        connect();
        pick(R.id.iv_fu_pre_win, pattern());
        activity.findViewById(R.id.iv_save3).performClick();
        activity.findViewById(R.id.bt_fu_transmit).performClick();
        // The frame differs from the single-image one in its last byte only, after iv_save3 was
        // tapped.
        assertArrayEquals(packedPattern(), transfer("AACCE20002"));
    }

    @Test
    public void slideshowSetupSendsThePickers() {
        connect();
        CheckBox advance = activity.findViewById(R.id.cb_advance);
        advance.performClick();
        assertTrue(activity.findViewById(R.id.ll_setup).getVisibility() == android.view.View.VISIBLE);
        ((NumberPicker) activity.findViewById(R.id.numberPicker_number)).setValue(2);
        ((NumberPicker) activity.findViewById(R.id.numberPicker_time)).setValue(4);
        ((NumberPicker) activity.findViewById(R.id.numberPicker_repeat)).setValue(1);
        activity.findViewById(R.id.bt_fu_setup).performClick();
        idle();
        // One frame and then one payload built from the three pickers, in that order.
        assertEquals(Arrays.asList("AACCE40006", "03001E030200"), writes);
    }

    @Test
    public void slideshowStartWritesItsFrame() {
        connect();
        activity.findViewById(R.id.bt_slideshow_start).performClick();
        idle();
        assertEquals(Arrays.asList("AACCE50000"), writes);
    }

    private Bitmap textPreview() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgview_text_preview)).getDrawable()).getBitmap();
    }

    /**
     * Pixels are counted as dark from the red channel alone, starting at row fromRow. The previews
     * are drawn in black and white, so anti-aliased edges are grays with equal channels.
     */
    private static int darkPixels(Bitmap bm, int fromRow) {
        int dark = 0;
        for (int y = fromRow; y < bm.getHeight(); y++) {
            for (int x = 0; x < bm.getWidth(); x++) {
                dark += Color.red(bm.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        return dark;
    }

    @Test
    public void textPreviewFollowsStyleAndInversion() {
        ((EditText) activity.findViewById(R.id.edittext_words)).setText("Hello\nWorld");
        activity.findViewById(R.id.radiobt_sans_serif).performClick();
        Bitmap sans = textPreview();
        assertEquals(256, sans.getWidth());
        int dark = darkPixels(sans, 0);
        // More than 300 dark pixels shows that text was drawn; fewer than half of 65536 shows a
        // light background.
        assertTrue(dark > 300 && dark < 256 * 256 / 2);
        // Dark pixels from row 60 down show that the second line was drawn on its own row below
        // the first.
        assertTrue(darkPixels(sans, 60) > 100);

        activity.findViewById(R.id.radiobt_monospace).performClick();
        Bitmap mono = textPreview();
        activity.findViewById(R.id.radiobt_serif).performClick();
        // Each font style must give a different bitmap from the other two.
        assertFalse(mono.sameAs(sans) || textPreview().sameAs(sans) || textPreview().sameAs(mono));

        ((Switch) activity.findViewById(R.id.switch_bg)).setChecked(true);
        // Checking the switch is expected to flip the preview to mostly dark pixels.
        assertTrue(darkPixels(textPreview(), 0) > 256 * 256 / 2);
    }

    @Test
    public void textIsSent() throws Exception {
        connect();
        ((EditText) activity.findViewById(R.id.edittext_words)).setText("E-ink");
        activity.findViewById(R.id.radiobt_serif).performClick();
        activity.findViewById(R.id.button_text_transmit).performClick();
        // The bytes sent must equal image_fun's packing of the preview shown, so the transfer
        // sends exactly what the preview displays.
        assertArrayEquals(new image_fun().BitmapTo1bpp(textPreview()), transfer("AACCE2000B"));
    }

    @Test
    public void textNeverPreviewedIsDrawnAndSent() throws Exception {
        connect();
        ((EditText) activity.findViewById(R.id.edittext_words)).setText("E-ink");
        activity.findViewById(R.id.button_text_transmit).performClick();
        // Transmitting with no style ever chosen still draws the preview first, and sends that
        // drawing.
        assertTrue(darkPixels(textPreview(), 0) > 100);
        assertArrayEquals(new image_fun().BitmapTo1bpp(textPreview()), transfer("AACCE2000B"));
    }

    @Test
    public void mistakesShowTheirMessage() throws Exception {
        // A picture 100 pixels wide is refused: a toast appears and the preview stays empty.
        pick(R.id.iv_iu_pre_win, Bitmap.createBitmap(100, 256, Bitmap.Config.ARGB_8888));
        assertEquals("Please check image resolution.", ShadowToast.getTextOfLatestToast());
        assertNull(((ImageView) activity.findViewById(R.id.iv_iu_pre_win)).getDrawable());

        // With no connection made, every sending button and menu item shows the same toast, and
        // none of them writes anything.
        for (int button : new int[]{R.id.bt_iu_transmit, R.id.bt_fu_transmit, R.id.bt_fu_setup, R.id.button_text_transmit}) {
            ShadowToast.reset();
            activity.findViewById(button).performClick();
            assertEquals("Please check bluetooth status.", ShadowToast.getTextOfLatestToast());
        }
        for (int item : new int[]{R.id.power_button, R.id.version}) {
            ShadowToast.reset();
            shadowOf(activity).clickMenuItem(item);
            assertEquals("Please check bluetooth status.", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(writes.isEmpty());

        // The shadow adapter is not enabled in this test, so the device list shows the off toast
        // and no rows.
        bt_device_list list = Robolectric.buildActivity(bt_device_list.class).setup().get();
        assertEquals("Bluetooth is off.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) list.findViewById(R.id.lv_devices)).getCount());
    }
}
