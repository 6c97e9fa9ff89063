/*
 * Thin wrappers over one shared Gson instance. Gson is thread-safe, so both helpers can be called
 * from worker threads.
 */
package com.zenlevex.key.utils;

import com.google.gson.Gson;

/**
 * JSON 与对象互转
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    public static String obj2json(Object obj) {
        return GSON.toJson(obj);
    }

    public static <T> T json2pojo(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
