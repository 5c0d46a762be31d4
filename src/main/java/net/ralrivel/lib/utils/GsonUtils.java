package net.ralrivel.lib.utils;

import com.google.gson.Gson;

/**
 * One shared Gson for reading and writing JSON.
 */
public class GsonUtils {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
