package app.core.manager;

import android.view.View;

/**
 * Hides and shows MainActivity's bottom bar, which MainActivity hands to it.
 */
public class BottomBarController {
    public View bottomBar;

    public void hide() {
        if (bottomBar != null)
            bottomBar.setVisibility(View.GONE);
    }

    public void show() {
        if (bottomBar != null)
            bottomBar.setVisibility(View.VISIBLE);
    }
}
