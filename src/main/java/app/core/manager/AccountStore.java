package app.core.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumModule;

/**
 * The sign-in kept for each module; the loading tasks sign in with it before their first load.
 */
public class AccountStore {
    public SharedPreferences preferences;

    public AccountStore(Context context) {
        preferences = context.getSharedPreferences("accounts", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumModule module) {
        return preferences.getString("user_name_" + module.id, null);
    }

    public String getPassword(ForumModule module) {
        return preferences.getString("password_" + module.id, null);
    }

    public void store(ForumModule module, String userName, String password) {
        preferences.edit().putString("user_name_" + module.id, userName).putString("password_" + module.id, password).apply();
    }
}
