/*
 * Builds, filters and re-keys maps from lists, pairs, triples, arrays and "key:value" strings, and
 * reads values with typed fallbacks. Most builders size their HashMap or LinkedHashMap with
 * getInitialCapacity and LOAD_FACTOR, so the expected entries fit without a resize. Several
 * builders skip entries whose key is null or an empty CharSequence. Empty input often yields
 * Collections.emptyMap(), which cannot be modified.
 */
package com.fenretix.utils.extentions;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.fenretix.utils.function.Function;
import com.fenretix.utils.function.Function2;
import com.fenretix.utils.staruct.Triple;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapX {

    /**
     * Used by every map constructor in this class and in getInitialCapacity; it equals HashMap's
     * default load factor.
     */
    public static final float LOAD_FACTOR = 0.75f;

    /**
     * Writes into self when one is given, so the caller's own map is changed and returned; a new
     * HashMap is made only when self is null. Pairs with a null or empty key are skipped. With no
     * pairs, a null self becomes an unmodifiable empty map.
     */
    @SafeVarargs
    public static Map<String, Object> append(
            Map<String, Object> self,
            android.util.Pair<String, ?>... pairs) {
        if (pairs == null || pairs.length <= 0) return self != null ? self : Collections.<String, Object>emptyMap();
        if (self == null) {
            self = new HashMap<>(getInitialCapacity(pairs.length), LOAD_FACTOR);
        }
        for (android.util.Pair<String, ?> pair : pairs) {
            if (TextUtils.isEmpty(pair.first)) continue;
            self.put(pair.first, pair.second);
        }
        return self;
    }

    /**
     * A later element with the same key replaces the earlier one. A null key is kept, since
     * HashMap allows one.
     */
    public static <T, K> Map<K, T> associateBy(List<T> self, Function<T, K> keySelect) {
        if (self == null || self.isEmpty()) return Collections.emptyMap();
        Iterator<T> iterator = self.iterator();
        Map<K, T> result = new HashMap<>(getInitialCapacity(self.size()), LOAD_FACTOR);
        while (iterator.hasNext()) {
            T element = iterator.next();
            K key = keySelect.apply(element);
            result.put(key, element);
        }
        return result;
    }

    /**
     * defValue works in two ways. A Class object selects a zero-like default for that type, while
     * any other value is returned as is when the key is absent. The cast to V is unchecked, so a
     * wrong type fails at the caller. Example, with no "age" key: extract(m, "age", Integer.class)
     * gives 0, extract(m, "age", 7) gives 7, and an unlisted class such as Boolean.class gives
     * null.
     */
    public static <K, V> V extract(Map<K, Object> self, K key, Object defValue) {
        Object object;
        Object fallback = defValue instanceof Class ? null : defValue;
        // getOrDefault exists only from API level 24 (N). The older branch gives the same result
        // with containsKey, including null for a key that is mapped to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            object = self.getOrDefault(key, fallback);
        } else {
            object = self.containsKey(key) ? self.get(key) : fallback;
        }
        V ret = (V) object;
        // These branches also turn a key that is present with a null value into the typed default.
        if (defValue == String.class) {
            return object != null ? ret : (V)"";
        } else if (defValue == Integer.class || defValue == int.class) {
            return object != null ? ret : (V)Integer.valueOf(0);
        } else if (defValue == Double.class || defValue == double.class) {
            return object != null ? ret : (V)Double.valueOf(0.0);
        } else if (defValue == Float.class || defValue == float.class) {
            return object != null ? ret : (V)Float.valueOf(0.0f);
        } else if (defValue == Long.class || defValue == long.class) {
            return object != null ? ret : (V)Long.valueOf(0l);
        }
        return ret;
    }


    /**
     * Returns a new HashMap, so any ordering that self had is lost.
     */
    public static <K, V> Map<K, V> filterKey(Map<K, V> self, Function<K, Boolean> predicate) {
        Map<K, V> result = new HashMap<>(getInitialCapacity(self.size()), LOAD_FACTOR);
        Set<Map.Entry<K, V>> entries = self.entrySet();
        for (Map.Entry<K, V> entry : entries) {
            K key = entry.getKey();
            if (predicate.apply(key)) {
                result.put(key, entry.getValue());
            }
        }
        return result;
    }

    public static <K, V> Map<K, V> filterValue(Map<K, V> self, Function<V, Boolean> predicate) {
        Map<K, V> result = new HashMap<>(getInitialCapacity(self.size()), LOAD_FACTOR);
        Set<Map.Entry<K, V>> entries = self.entrySet();
        for (Map.Entry<K, V> entry : entries) {
            V value = entry.getValue();
            if (predicate.apply(value)) {
                result.put(entry.getKey(), value);
            }
        }
        return result;
    }

    /**
     * Computes size / 0.75 + 1, truncated: 3 gives 5, 6 gives 9 and 0 gives 1.
     */
    public static int getInitialCapacity(int size) {
        return (int) (size / LOAD_FACTOR + 1);
    }

    /**
     * Unlike associateBy, empty input still gets a new, modifiable HashMap.
     */
    public static <T, K> Map<K, T> toFlatMapKey(List<T> self, Function<T, K> keySelector) {
        Map<K, T> map = new HashMap<>(getInitialCapacity(self.size()), LOAD_FACTOR);
        for (T t : self) {
            map.put(keySelector.apply(t), t);
        }
        return map;
    }

    public static <T, V> Map<T, V> toFlatMapValue(List<T> self, Function<T, V> valueSelector) {
        Map<T, V> map = new HashMap<>(getInitialCapacity(self.size()), LOAD_FACTOR);
        for (T t : self) {
            map.put(t, valueSelector.apply(t));
        }
        return map;
    }

    /**
     * keySelect unpacks each Triple into a Pair. Entries with a null or empty-text key are
     * skipped, and a later duplicate key wins.
     */
    public static <K, V, A, B, C> Map<K, V> toMap(Collection<Triple<A, B, C>> self, Function2<A, B, C, android.util.Pair<K, V>> keySelect) {
        if (self == null || self.size() <= 0 || keySelect == null)
            return Collections.emptyMap();
        Map<K, V> result = new HashMap<>(getInitialCapacity(self.size()), LOAD_FACTOR);
        for (Triple<A, B, C> element : self) {
            android.util.Pair<K, V> pair = keySelect.apply(element.getFirst(), element.getSecond(), element.getThird());
            if (pair.first == null || pair.first instanceof CharSequence && TextUtils.isEmpty((CharSequence) pair.first))
                continue;
            result.put(pair.first, pair.second);
        }
        return result;
    }

    public static <K, V> Map<K, V> toMap(List<android.util.Pair<K, V>> self) {
        return toMap(false, self);
    }

    /**
     * isOrdered picks a LinkedHashMap in insertion order, since access order is off. A repeated
     * key keeps its first position but takes the later value.
     */
    public static <K, V> Map<K, V> toMap(boolean isOrdered, List<Pair<K, V>> self) {
        if (self == null || self.size() <= 0) return Collections.emptyMap();
        Map<K, V> result;
        int initialCapacity = getInitialCapacity(self.size());
        if (isOrdered) {
            result = new LinkedHashMap<>(initialCapacity, LOAD_FACTOR, false);
        } else {
            result = new HashMap<>(initialCapacity, LOAD_FACTOR);
        }
        for (Pair<K, V> pair : self) {
            if (pair.first == null || pair.first instanceof CharSequence && TextUtils.isEmpty((CharSequence) pair.first))
                continue;
            result.put(pair.first, pair.second);
        }
        return result;
    }

    @SafeVarargs
    public static <K, V> Map<K, V> toMap(boolean isOrdered, android.util.Pair<K, V>... pairs) {
        if (pairs == null || pairs.length <= 0) return Collections.emptyMap();
        Map<K, V> result;
        int initialCapacity = getInitialCapacity(pairs.length);
        if (isOrdered) {
            result = new LinkedHashMap<>(initialCapacity, LOAD_FACTOR, false);
        } else {
            result = new HashMap<>(initialCapacity, LOAD_FACTOR);
        }
        for (android.util.Pair<K, V> pair : pairs) {
            if (pair.first == null || pair.first instanceof CharSequence && TextUtils.isEmpty((CharSequence) pair.first))
                continue;
            result.put(pair.first, pair.second);
        }
        return result;
    }

    @SafeVarargs
    public static <K, V> Map<K, V> toMap(android.util.Pair<K, V>... pairs) {
        return toMap(false, pairs);
    }

    /**
     * Pairs key[i] with value[i]. Arrays of different lengths throw before any map is built.
     */
    public static <K, V> Map<K, V> toMap(K[] key, V[] value) {
        if (key.length != value.length) {
            throw new ArrayIndexOutOfBoundsException("Cannot be converted to Map");
        }
        HashMap<K, V> hashMap = new HashMap<>(getInitialCapacity(key.length), LOAD_FACTOR);
        for (int i = 0; i < key.length; i++) {
            hashMap.put(key[i], value[i]);
        }
        return hashMap;
    }

    /**
     * Splits each string on ":" and keeps only parts 0 and 1. So "a:b:c" maps a to b, while "a" or
     * ":b" is skipped.
     */
    @SafeVarargs
    public static Map<String, ?> toMap(String... pairs) {
        if (pairs == null || pairs.length <= 0) return Collections.emptyMap();
        HashMap<String, Object> result = new HashMap<>(getInitialCapacity(pairs.length), LOAD_FACTOR);
        for (String pair : pairs) {
            String[] ret = pair.split(":");
            if (ret.length > 1 && !TextUtils.isEmpty(ret[0])) {
                result.put(ret[0], ret[1]);
            }
        }
        return result;
    }

    /**
     * Keys that map to the same R collide, and the one met last in self's iteration order wins.
     */
    public static <R, K, V> Map<R, V> toMapKey(Map<K, V> self, Function<K, R> keySelect) {
        Map<R, V> result = new HashMap<>(getInitialCapacity(self.size()), LOAD_FACTOR);
        Set<Map.Entry<K, V>> entries = self.entrySet();
        for (Map.Entry<K, V> entry : entries) {
            K key = entry.getKey();
            result.put(keySelect.apply(key), entry.getValue());
        }
        return result;
    }

    /**
     * Keys are kept unchanged; only the values go through valueSelect.
     */
    public static <R, K, V> Map<K, R> toMapValue(Map<K, V> self, Function<V, R> valueSelect) {
        Map<K, R> result = new HashMap<>(getInitialCapacity(self.size()), LOAD_FACTOR);
        Set<Map.Entry<K, V>> entries = self.entrySet();
        for (Map.Entry<K, V> entry : entries) {
            result.put(entry.getKey(), valueSelect.apply(entry.getValue()));
        }
        return result;
    }


}
