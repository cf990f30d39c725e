/*
 * Checks the MapX and ListX collection helpers on small inputs: empty or null keys are skipped,
 * the last duplicate wins, order is kept, and empty or null lists give empty or false results.
 */
package com.fenretix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.MapX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CollectionsXTest {

    @Test
    public void mapXSkipsEmptyKeysAndLastPairWins() {
        // The "" and null keys are dropped, and the two "a" pairs collapse to the later value 4.
        Map<String, Integer> m = MapX.toMap(true, new Pair<>("a", 1), new Pair<>("", 2), new Pair<>(null, 3), new Pair<>("a", 4));
        assertEquals(Map.of("a", 4), m);
        // "k:v" splits into a pair, "novalue" has no colon and ":x" has an empty key, so only k
        // survives.
        assertEquals(Map.of("k", "v"), MapX.toMap("k:v", "novalue", ":x"));

        Map<String, Object> self = new HashMap<>();
        // append returns the map it was given, now holding x but not the empty key.
        assertEquals(self, MapX.append(self, new Pair<>("x", 1), new Pair<>("", 2)));
        assertEquals(Map.of("x", 1), self);

    }

    @Test
    public void listXKeepsOrderAndHandlesEmptyInput() {
        List<Integer> list = Arrays.asList(3, 1, 4, 1, 5);
        assertEquals(List.of(4), ListX.filter(list, x -> x == 4));
        assertEquals(List.of(5, 1, 4, 1, 3), ListX.reversed(list));
        assertEquals(Integer.valueOf(1), ListX.find(list, x -> x < 3));
        // Over the first two elements [3, 1], map passes each index with its value.
        assertEquals(List.of("0:3", "1:1"), ListX.map(ListX.subList(list, 0, 2), (i, x) -> i + ":" + x));
        // The end index is exclusive: indices 1 to 3 give 1, 4, 1.
        assertEquals(List.of(1, 4, 1), ListX.subList(list, 1, 4));
        assertTrue(ListX.filter(new ArrayList<Integer>(), x -> true).isEmpty());
        // A null list gives false rather than throwing.
        assertFalse(ListX.any(null, x -> true));
        assertTrue(ListX.none(list, x -> x > 5));
    }
}
