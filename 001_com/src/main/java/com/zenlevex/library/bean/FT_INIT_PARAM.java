/*
 * Holds a cache directory path and returns it as platform-charset bytes, or null when none was
 * given.
 */
package com.zenlevex.library.bean;

public class FT_INIT_PARAM {
    private String cache_dir;

    public FT_INIT_PARAM(String cacheDir){
        this.cache_dir = cacheDir;
    }

    public byte[] getCacheDir() {
        return cache_dir != null ? cache_dir.getBytes() : null;
    }
}
