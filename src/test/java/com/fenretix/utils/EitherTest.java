/*
 * Checks that Either.map, either and doIfRight act on a Right value and leave a Left untouched.
 */
package com.fenretix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenretix.utils.result.Either;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EitherTest {

    @Test
    public void mapTransformsRightAndPassesLeftThrough() {
        Either<String, Integer> right = new Either.Right<>(2);
        Either<String, Integer> left = new Either.Left<>("err");

        Either<String, Integer> mapped = Either.map(right, x -> x * 3);
        assertTrue(mapped.isRight());
        assertEquals("Either.Right: 6", mapped.toString());
        // Mapping a Left returns that very instance, which assertSame checks, instead of building
        // a new Left.
        assertSame(left, Either.map(left, x -> x * 3));

        assertEquals("L:err", left.either(l -> "L:" + l, r -> "R:" + r));
        assertEquals("R:2", right.either(l -> "L:" + l, r -> "R:" + r));

        List<Object> consumed = new ArrayList<>();
        left.either(consumed::add, r -> { consumed.add(-r); });
        right.doIfRight(consumed::add);
        left.doIfRight(consumed::add);
        // Trace: left.either adds "err" through its left function, and the negating branch never
        // runs; right.doIfRight adds 2; left.doIfRight adds nothing.
        assertEquals(List.of("err", 2), consumed);
    }
}
