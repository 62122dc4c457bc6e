/*
 * Keeps downloaded image bytes in memory, keyed by URL, behind a singleton that is created lazily.
 * The constructor registers an Ehcache cache with the shared CacheManager. getImage returns the
 * cached bytes or loads them through ResourceLoader and stores them.
 */
package com.raltarel.qp.jiql.ticket.cache;

import com.raltarel.qp.exception.QException;

import java.net.URL;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.Statistics;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

public class ImageCache {

    private final static String TICKET_IMAGE_CACHE_NAME = "ticketImages";

    private final static int MAX_ELEMENTS = 50;

    private static ImageCache singleton;

    private Cache cache = null;

    private ImageCache() {
        CacheManager manager = CacheManager.create();
        // Holds at most 50 entries and evicts the least frequently used one, never spilling to
        // disk. An entry expires after an hour, or after 30 seconds without access, whichever
        // comes first.
        this.cache = new Cache(new CacheConfiguration(TICKET_IMAGE_CACHE_NAME, MAX_ELEMENTS)
                .memoryStoreEvictionPolicy(MemoryStoreEvictionPolicy.LFU)
                .overflowToDisk(false)
                .eternal(false)
                .timeToLiveSeconds(3600)
                .timeToIdleSeconds(30)
                .diskPersistent(false)
                .diskExpiryThreadIntervalSeconds(0));
        manager.addCache(cache);
        cache.setStatisticsEnabled(true);
    }


    public static ImageCache getInstance() {
        if (singleton == null) {
            singleton = new ImageCache();
        }
        return singleton;
    }


    public byte[] getImage(URL url) throws QException {
        byte[] data = null;
        // The key can still be present for an expired entry, and get returns null for it, so both
        // checks are needed before reading the value.
        if (cache.isKeyInCache(url) && cache.get(url) != null) {
            Element element = cache.get(url);
            data = (byte[])element.getValue();
        } else {
            // If loading throws, nothing is put into the cache, so a failed URL is tried again on
            // the next call.
            data = loadResourceFromUri(url);
            Element cacheElement = new Element(url, data);
            cache.put(cacheElement);
        }

        return data;
    }


    public void removeFromCache(URL url) {
        if (cache.isKeyInCache(url)) {
            cache.remove(url);
        }
    }


    public boolean isCached(URL url) {
        return cache.isKeyInCache(url);
    }


    public Statistics getStatistics() {
        return cache.getStatistics();
    }


    protected byte[] loadResourceFromUri(URL url) throws QException {
        return ResourceLoader.loadResourceFromUri(url);
    }

}
