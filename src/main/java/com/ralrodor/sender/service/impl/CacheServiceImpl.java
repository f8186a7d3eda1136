/*
 * Stores String values in Spring caches from the injected CacheManager; each key serves as both
 * cache name and entry key, so every key has a cache of its own.
 */
package com.ralrodor.sender.service.impl;

import com.ralrodor.sender.service.CacheService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

@Service
public class CacheServiceImpl implements CacheService{
    private static final Logger log = LoggerFactory.getLogger(CacheServiceImpl.class);

    @Autowired
    private CacheManager cacheManager ;

    @Override
    public String get(String key) {
        // A missing entry yields a null wrapper, which is returned as null.
        Cache.ValueWrapper valueWrapper = cacheManager.getCache(key).get(key);
        return null == valueWrapper ? null : (String) valueWrapper.get();
    }

    @Override
    public String delete(String key) {
        // Clears the whole cache named by the key, which under this scheme holds only that key's
        // entry.
        cacheManager.getCache(key).clear();
        return key;
    }

    @Override
    public String put(String key, String value) {
        log.info("put value " + value + " with key "+ key);
        cacheManager.getCache(key).put(key, value);
        return value;
    }

    @Override
    public String update(String key, String value) {
        Cache cache = cacheManager.getCache(key);
        cache.clear();
        cache.put(key, value);
        return key;
    }
}
