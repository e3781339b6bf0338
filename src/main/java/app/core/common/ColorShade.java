package app.core.common;

import android.graphics.Color;

public class ColorShade {

    /**
     * Moves each channel of the colour toward black by the given fraction: 0.2 keeps 80% of it.
     */
    public static int darken(int color, double amount) {
        double keep = 1.0 - amount;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
