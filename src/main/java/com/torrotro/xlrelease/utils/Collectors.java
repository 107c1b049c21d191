package com.torrotro.xlrelease.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Collectors that, unlike the JDK's, accept null values.
 */
public final class Collectors {

    private Collectors() {
    }

    /** A map in encounter order; a later entry with the same key replaces an earlier one. */
    public static <T, K, U> Collector<T, ?, Map<K, U>> toMap(Function<? super T, ? extends K> keyMapper, Function<? super T, ? extends U> valueMapper) {
        return Collector.of(LinkedHashMap::new, (map, item) -> map.put(keyMapper.apply(item), valueMapper.apply(item)),
                (left, right) -> {
                    left.putAll(right);
                    return left;
                });
    }
}
