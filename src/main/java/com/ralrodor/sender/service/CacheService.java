/*
 * Defines a String cache keyed by String, with read, delete, insert and replace operations.
 */
package com.ralrodor.sender.service;

public interface CacheService {
    String get(String key);

    String delete(String key);

    String put(String key, String value);

    String update(String key, String value);
}
