package sp13.jhxu.amateur.com.sp13.IMG;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import sp13.jhxu.amateur.com.sp13.text_maker;

/**
 * Picture helpers for the display's 256x256, 1 bit a pixel frame.
 */
public class image_fun {

    private final static int img_width  = 256;
    private final static int img_height = 256;

    /**
     * Packs the picture row by row, 8 pixels a byte, most significant bit first: a light pixel is
     * 1 and a dark one 0, 8192 bytes in all.
     */
    public byte[] BitmapTo1bpp(Bitmap bm){
        byte[] data = new byte[img_width * img_height / 8];
        for (int y = 0; y < img_height; y++) {
            for (int x = 0; x < img_width; x++) {
                int pixel = bm.getPixel(x, y);
                int gray = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                if (gray >= 128) {
                    data[(y * img_width + x) / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        return data;
    }

    /**
     * Draws each line of the text on its own row, in f_style (1 monospace, 2 sans serif, 3 serif)
     * at f_size pixels: black on white for inv 1, white on black for inv 0.
     */
    public Bitmap drawText(String text, int f_style, int f_size, int inv, Activity activity){
        Bitmap bmp = Bitmap.createBitmap(img_width, img_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(inv == 1 ? Color.WHITE : Color.BLACK);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(inv == 1 ? Color.BLACK : Color.WHITE);
        paint.setTextSize(f_size);
        switch (f_style) {
            case text_maker.font_monospace:
                paint.setTypeface(Typeface.MONOSPACE);
                break;
            case text_maker.font_serif:
                paint.setTypeface(Typeface.SERIF);
                break;
            default:
                paint.setTypeface(Typeface.SANS_SERIF);
                break;
        }

        float y = -paint.ascent();
        for (String line : text.split("\n")) {
            canvas.drawText(line, 0, y, paint);
            y += paint.getFontSpacing();
        }
        return bmp;
    }
}
