package app.core.util;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Color.WHITE on a dark background and Color.BLACK on a light one, judged by the background's
     * perceived brightness (ITU-R BT.601 weights). The background is a colour string that
     * Color.parseColor reads.
     */
    public static int getForegroundColor(String background) {
        int color = Color.parseColor(background);
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }
}
