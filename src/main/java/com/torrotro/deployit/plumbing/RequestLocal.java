package com.torrotro.deployit.plumbing;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that belong to the request that the current thread serves.
 */
public final class RequestLocal {

    private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

    private RequestLocal() {
    }

    public static Map<String, Object> getMap() {
        return values.get();
    }
}
