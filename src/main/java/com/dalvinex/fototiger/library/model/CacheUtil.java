package com.dalvinex.fototiger.library.model;

import android.support.v4.util.LruCache;

import java.util.List;

/**
 * Utility for caching lists of objects
 */
public class CacheUtil {

    /**
     * Created lazily on first use. One instance is shared by every caller of this class.
     */
    private static ListCache mListCache;

    /**
     * Writes a list to cache storage
     * @param identifier the cache identifier
     * @param list the list to store
     */
    public static void writeList(String identifier, List<?> list) {
        getListCache().put(identifier, list);
    }

    /**
     * Reads a list from cache storage
     * @param identifier the cache identifier
     * @return the list stored in the cache for the identifier
     */
    public static List<?> readList(String identifier) {
        return getListCache().get(identifier);
    }

    /**
     * Removes an object with the identifier from cache
     * @param identifier the cache key
     */
    public static void removeList(String identifier) {
        getListCache().remove(identifier);
    }

    /**
     * Evicts all records from the cache
     */
    public static void flush() {
        getListCache().evictAll();
    }

    private static ListCache getListCache() {
        if (mListCache == null) {
            // The size is one eighth of the maximum heap in kilobytes. For example, a 256 MiB heap
            // gives 262144 / 8 = 32768.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;
            mListCache = new ListCache(cacheSize);
        }
        return mListCache;
    }

    /**
     * Stores lists by string identifier. The least recently used entries are evicted first.
     */
    private static class ListCache extends LruCache<String, List<?>> {

        public ListCache(int maxSize) {
            super(maxSize);
        }
    }
}
