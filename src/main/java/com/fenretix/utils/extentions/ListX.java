/*
 * Static helpers that search, filter, transform and convert lists and collections through
 * caller-supplied Function callbacks. Most treat a null input like an empty one. Results are new
 * ArrayList or LinkedHashMap instances, except the early-return paths that hand back
 * Collections.emptyList(), which cannot be modified.
 */
package com.fenretix.utils.extentions;

import com.fenretix.utils.function.Function;
import com.fenretix.utils.function.Function1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListX {

    /**
     * Stops at the first element whose predicate yields true. A null or empty collection returns
     * false without calling the predicate.
     */
    public static <T> boolean any(Collection<T> self, Function<T, Boolean> predicate) {
        if (self == null || self.isEmpty()) return false;
        for (T t : self) {
            if (predicate.apply(t)) return true;
        }
        return false;
    }

    /**
     * Keys come from keySelector, and elements whose key is null are dropped. The LinkedHashMap
     * keeps the order in which keys were first seen, while a repeated key takes the later element:
     * for ["a1","a2","b"] keyed by first letter the result is {a=a2, b=b}.
     */
    public static <K, T> Map<K, T> asMapToKey(List<T> self, Function<T, K> keySelector) {
        if (keySelector == null || self == null || self.isEmpty()) return new LinkedHashMap<>();
        Map<K, T> map = new LinkedHashMap<>();
        for (T t : self) {
            K k = keySelector.apply(t);
            if (k != null) {
                map.put(k, t);
            }
        }
        return map;
    }

    /**
     * Each element becomes its own key, so equal elements collapse into one entry holding the
     * value computed for the last of them.
     */
    public static <V, T> Map<T, V> asMapToValue(List<T> self, Function<T, V> valueSelector) {
        if (valueSelector == null || self == null || self.isEmpty()) return new LinkedHashMap<>();
        Map<T, V> map = new LinkedHashMap<>();
        for (T t : self) {
            map.put(t, valueSelector.apply(t));
        }
        return map;
    }

    public static <T> List<T> filter(Collection<T> self, Function<T, Boolean> predicate) {
        if (self == null || self.isEmpty()) return Collections.emptyList();
        Iterator<T> iterator = self.iterator();
        List<T> result = new ArrayList<>();
        while (iterator.hasNext()) {
            T t = iterator.next();
            if (predicate.apply(t)) {
                result.add(t);
            }
        }
        return result;
    }

    public static <T> List<T> filterNotNull(List<T> self) {
        if (self == null || self.isEmpty()) return Collections.emptyList();
        Iterator<T> iterator = self.iterator();
        List<T> result = new ArrayList<>();
        while (iterator.hasNext()) {
            T t = iterator.next();
            if (t != null) result.add(t);
        }
        return result;
    }

    /**
     * Uses null as the fallback, so a null result means either no match or a matching null
     * element.
     */
    public static <T> T find(Collection<T> self, Function<T, Boolean> predicate) {
        return find(self, predicate, null);
    }

    /**
     * A null collection is swapped for an empty list, so the loop runs zero times and defaultValue
     * is returned.
     */
    public static <T> T find(Collection<T> self, Function<T, Boolean> predicate, T defaultValue) {
        if (self == null) {
            self = Collections.emptyList();
        }
        for (T t : self) {
            if (predicate.apply(t)) {
                return t;
            }
        }
        return defaultValue;
    }

    /**
     * Returns null both for a null or empty list and when the first element is itself null; last
     * behaves the same way at the other end.
     */
    public static <T> T first(List<T> self) {
        if (self == null || self.isEmpty()) return null;
        return self.get(0);
    }


    /**
     * The capacity given to the ArrayList is only a starting size; the list grows as each
     * transformed collection is appended in order.
     */
    public static <T, R> List<R> flatMap(List<T> self, Function<T, Collection<R>> transform) {
        if (self == null) self = Collections.emptyList();
        List<R> result = new ArrayList<>(self.size());
        for (T t : self) {
            Collection<R> collection = transform.apply(t);
            result.addAll(collection);
        }
        return result;
    }

    public static <T extends Object> T last(List<T> self) {
        if (self == null || self.size() <= 0) return null;
        return self.get(self.size() - 1);
    }

    public static <T, R> List<R> map(Collection<T> self, Function<T, R> transform) {
        if (self == null) return Collections.emptyList();
        List<R> result = new ArrayList<>(self.size());
        for (T t : self) {
            result.add(transform.apply(t));
        }
        return result;
    }

    /**
     * Passes each element together with its position: for ["x","y"] the transform sees (0,"x") and
     * then (1,"y").
     */
    public static <T, R> List<R> map(List<T> self, Function1<Integer, T, R> transform) {
        if (self == null) {
            self = Collections.emptyList();
        }
        List<R> result = new ArrayList<>(self.size());
        for (int i = 0; i < self.size(); i++) {
            result.add(transform.apply(i, self.get(i)));
        }
        return result;
    }

    /**
     * Null results are left out, so the output can be shorter than the input.
     */
    public static <T, R> List<R> mapNotNull(List<T> self, Function<T, R> transform) {
        if (self == null) self = Collections.emptyList();
        List<R> result = new ArrayList<>(self.size());
        for (T t : self) {
            R r = transform.apply(t);
            if (r != null) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * The inverse of any. It returns true for a null or empty list and false as soon as one
     * element matches.
     */
    public static <T> boolean none(List<T> self, Function<T, Boolean> predicate) {
        if (self == null || self.isEmpty()) return true;
        for (T t : self) {
            if (predicate.apply(t)) return false;
        }
        return true;
    }

    public static <T> List<T> reversed(List<T> self) {
        if (self == null || self.isEmpty()) return Collections.emptyList();
        List<T> result = new ArrayList<>(self.size());
        for (int i = self.size() - 1; i >= 0; i--) {
            result.add(self.get(i));
        }
        return result;
    }

    /**
     * When fromIndex is past the end, the input list itself is returned rather than a copy.
     * toIndex is clipped to the size, so for a five-element list subList(l, 2, 10) copies indices
     * 2, 3 and 4. A toIndex not above fromIndex yields an empty list.
     */
    public static <T> List<T> subList(List<T> self, int fromIndex, int toIndex) {
        if (self == null || self.size() < fromIndex) return self;
        toIndex = Math.min(self.size(), toIndex);
        ArrayList<T> result = new ArrayList<>(toIndex);
        while (fromIndex < toIndex) {
            result.add(self.get(fromIndex++));
        }
        return result;
    }

    /**
     * Joins each element's toString() with no separator, so [1, 2, 3] gives "123"; a null list
     * gives "".
     */
    public static <T> CharSequence toCharSequence(List<T> self) {
        if (self == null) return "";
        StringBuilder builder = new StringBuilder();
        for (T t : self) {
            builder.append(t.toString());
        }
        return builder.toString();
    }

    /**
     * Each value is autoboxed to its own wrapper type (Double here; Float, Integer or Long in the
     * overloads), so callers must not assume a single Number subclass when reading the list back.
     */
    public static List<Number> toNumber(double[] self) {
        List<Number> list = new ArrayList<>();
        for (double d : self) {
            list.add(d);
        }
        return list;
    }

    public static List<Number> toNumber(float[] self) {
        List<Number> list = new ArrayList<>();
        for (float v : self) {
            list.add(v);
        }
        return list;
    }

    public static List<Number> toNumber(int[] self) {
        List<Number> list = new ArrayList<>();
        for (int n : self) {
            list.add(n);
        }
        return list;
    }

    public static List<Number> toNumber(long[] self) {
        List<Number> list = new ArrayList<>();
        for (long l : self) {
            list.add(l);
        }
        return list;
    }
}
