package app.core.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public class MenuIconTinter {

    /**
     * Tints the item's icon with the colour resource. The icon is mutated first, so other users of
     * the same drawable keep their colour.
     */
    public static void tint(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon == null)
            return;
        icon = icon.mutate();
        icon.setColorFilter(context.getResources().getColor(colorResId), PorterDuff.Mode.SRC_ATOP);
        item.setIcon(icon);
    }
}
