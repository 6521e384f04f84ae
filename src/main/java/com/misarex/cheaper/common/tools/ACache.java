/*
 * Stores strings as UTF-8 files in one subdirectory of the app cache directory, one file per key.
 * get ensures the directory exists and returns a new instance each time. The read, write and
 * remove methods are synchronized only on their own instance, so two instances do not lock each
 * other.
 */
package com.misarex.cheaper.common.tools;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 简单的文件缓存：每个 key 一个文件，放在 context.getCacheDir()/ACache 下
 */
public class ACache {

    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static ACache get(Context context) {
        File dir = new File(context.getCacheDir(), "ACache");
        if (!dir.exists()) {
            // If the directory cannot be created, later writes fail with an IOException that put
            // only prints.
            dir.mkdirs();
        }
        return new ACache(dir);
    }

    private File file(String key) {
        // The file name is the key's hashCode in decimal, so keys with equal hash codes share one
        // file. A null key throws NullPointerException.
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }

    /**
     * 读取字符串，没有时返回 null
     */
    public synchronized String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try {
            // A read error is printed and returned as null, the same result as a missing key.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized void put(String key, String value) {
        try {
            // Files.write creates or truncates the file, so a new value fully replaces the old
            // one. A null value throws NullPointerException, which is not caught.
            Files.write(file(key).toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized boolean remove(String key) {
        // false means there was no file for the key or it could not be deleted.
        return file(key).delete();
    }
}
