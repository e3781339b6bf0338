/*
 * Chooses one of two fixed Theme constants from the "dark_theme" flag in the same "settings"
 * preferences that SettingsManager reads. Its colours are strings that Color.parseColor reads.
 */
package app.core.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The light or dark theme, a setting kept in SharedPreferences; light by default.
 */
public class ThemeManager {

    public static class Theme {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;

        public Theme(String actionBarBgColor, String floatActionButtonBgColor) {
            ActionBarBgColor = actionBarBgColor;
            FloatActionButtonBgColor = floatActionButtonBgColor;
        }
    }

    /**
     * With ColorUtils.getForegroundColor, "#FAFAFA" has brightness 250, which is at least 128, so
     * it gets black text; "#212121" has 33 and gets white text.
     */
    public static final Theme LIGHT = new Theme("#FAFAFA", "#1E88E5");
    public static final Theme DARK = new Theme("#212121", "#FB8C00");

    public SharedPreferences preferences;

    public ThemeManager(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean isDarkTheme() {
        return preferences.getBoolean("dark_theme", false);
    }

    public Theme getTheme() {
        return isDarkTheme() ? DARK : LIGHT;
    }
}
