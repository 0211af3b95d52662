package com.renlalio.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data the program keeps under a key for later requests.
 */
public class DataCache
{
    private static final DataCache instance = new DataCache();

    private final Map<Object, Object> entries = new ConcurrentHashMap<>();

    public static DataCache getInstance()
    {
        return instance;
    }

    /** The data kept under the key, or null. */
    public Object lookup(Object key)
    {
        return key == null ? null : entries.get(key);
    }
}
