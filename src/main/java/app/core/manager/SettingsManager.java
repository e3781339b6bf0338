package app.core.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {
    public SharedPreferences preferences;

    public SettingsManager(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * 1 (the default): search is a menu item. 2: the search field shows in the app bar.
     */
    public int getSearchBarMode() {
        return preferences.getInt("search_bar_mode", 1);
    }
}
