/*
 * Persists the current user as Gson JSON under one SharedPreferences key, and getCurrentUser
 * builds a new User from it on each call. Preferences are reached through AliothApplication's
 * instance, so this works only after the application's onCreate.
 */
package net.ralrivel.alioth.global;

import android.content.Context;
import android.content.SharedPreferences;

import net.ralrivel.alioth.entity.User;
import net.ralrivel.lib.utils.GsonUtils;

/**
 * 用户管理：当前用户以JSON存入SharedPreferences，应用重启后仍在
 */
public class UserManager {

    private static final String PREFS_NAME = "user";
    private static final String KEY_CURRENT_USER = "current_user";

    private static UserManager instance;

    private UserManager() {
    }

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return AliothApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 没有保存过用户时返回null
     */
    public User getCurrentUser() {
        String json = getPreferences().getString(KEY_CURRENT_USER, null);
        return json == null ? null : GsonUtils.fromJson(json, User.class);
    }

    public void saveUser(User user) {
        // A null user puts a null string, which removes the key so getCurrentUser returns null;
        // apply updates the in-memory preferences at once and writes to disk in the background.
        getPreferences().edit().putString(KEY_CURRENT_USER, user == null ? null : GsonUtils.toJson(user)).apply();
    }
}
