// Stand-in for com.google.maps.android.ui.IconGenerator (android-maps-utils): draws text on a coloured bubble.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.*;

public class IconGenerator {
    public static final int STYLE_BLUE = 4;
    // bubble colours of STYLE_DEFAULT (1), WHITE, RED, BLUE, GREEN, PURPLE, ORANGE (7)
    private static final int[] STYLE_COLORS = {Color.WHITE, Color.WHITE, 0xffcc0000, 0xff0099cc, 0xff669900, 0xff9933cc, 0xffff8800};
    private final float density;
    private int color = Color.WHITE, textColor = Color.BLACK;
    private int left, top, right, bottom;

    public IconGenerator(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setStyle(int style) {
        color = STYLE_COLORS[Math.max(1, Math.min(7, style)) - 1];
        textColor = style > 2 ? Color.WHITE : Color.BLACK;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Bitmap makeIcon(CharSequence text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14 * density);
        Paint.FontMetrics font = paint.getFontMetrics();
        String s = text == null ? "" : text.toString();
        int width = (int) Math.ceil(paint.measureText(s)) + left + right;
        int height = (int) Math.ceil(font.descent - font.ascent) + top + bottom;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(color);
        // A plain rounded rectangle with no pointer below it, unlike the library's speech-bubble
        // background.
        canvas.drawRoundRect(new RectF(0, 0, width, height), 4 * density, 4 * density, paint);
        paint.setColor(textColor);
        canvas.drawText(s, left, top - font.ascent, paint);
        return bitmap;
    }
}
