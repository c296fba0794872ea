/*
 * Lazily creates one process-wide instance whose ObjectMapper skips JSON properties that have no
 * matching field instead of failing, so model classes need declare only the keys they read.
 */
package com.tellaza.lassu.manager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Holds a single shared ObjectMapper that ignores unknown properties.
 */
public class JacksonManager {

    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully configured
     * instance.
     */
    private static volatile JacksonManager sInstance;
    private ObjectMapper mObjectMapper = new ObjectMapper();

    public static JacksonManager getInstance() {
        if (sInstance == null) {
            synchronized (JacksonManager.class) {
                if (sInstance == null) {
                    sInstance = new JacksonManager();
                }
            }
        }
        return sInstance;
    }

    public ObjectMapper getObjectMapper() {
        return mObjectMapper;
    }

    private JacksonManager() {
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
