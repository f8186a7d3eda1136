/*
 * Registers a Spring CacheManager backed by Guava, where every cache it creates drops entries a
 * fixed time after they are written.
 */
package com.ralrodor.sender.config;

import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.cache.CacheManager;
import org.springframework.cache.guava.GuavaCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CacheConfig {

    // 缓存写入后的过期时间（秒）
    long cacheTime = 86000L;

    @Bean
    public CacheManager getCacheManager() {
        GuavaCacheManager cacheManager = new GuavaCacheManager();
        // 86000 seconds is about 23.9 hours; the manager applies this one builder to each cache it
        // creates.
        CacheBuilder builder =  CacheBuilder.newBuilder().expireAfterWrite(cacheTime, TimeUnit.SECONDS);
        cacheManager.setCacheBuilder(builder);
        return cacheManager;
    }


}
