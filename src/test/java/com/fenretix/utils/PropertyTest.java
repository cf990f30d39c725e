/*
 * Tests three property holders. Delegates combines a veto with an observer, Lazy has a dispose
 * hook, and LazyOrThrows turns a checked initializer failure into an unchecked one. Counters and
 * lists record how often each hook ran.
 */
package com.fenretix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenretix.utils.property.Delegates;
import com.fenretix.utils.property.Lazy;
import com.fenretix.utils.property.LazyOrThrows;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PropertyTest {

    @Test
    public void delegatesVetoKeepsOldValueAndObserverSeesOnlyKeptWrites() {
        List<String> seen = new ArrayList<>();
        // The veto keeps only increases. set(0) is refused because 0 > 1 is false. setValue(5) is
        // kept and observed as "1>5". set(3) is refused because 3 > 5 is false, so 5 stays.
        Delegates<Integer> d = new Delegates<>(1, (old, now) -> now > old, (old, now) -> seen.add(old + ">" + now));
        d.set(0);
        d.setValue(5);
        d.set(3);
        assertEquals(Integer.valueOf(5), d.getValue());
        assertEquals(List.of("1>5"), seen);

        // A lone two-argument expression lambda is taken as the observer, not a veto: its false
        // result does not reject the write.
        AtomicBoolean flag = new AtomicBoolean();
        // flag is never true, so compareAndSet returns false; the write still goes through.
        Delegates<String> o = new Delegates<>("a", (old, now) -> flag.compareAndSet(true, true));
        o.set("b");
        assertEquals("b", o.get());
    }

    @Test
    public void lazyRunsInitializerOnceAndDisposeClearsIt() {
        AtomicInteger calls = new AtomicInteger();
        AtomicInteger disposed = new AtomicInteger();
        // The initializer returns null, so the test also shows that a null result counts as
        // initialized and is not computed again.
        Lazy<String> lazy = new Lazy<>(() -> { calls.incrementAndGet(); return null; }, disposed::incrementAndGet);
        assertFalse(lazy.isInitialized());
        assertNull(lazy.get());
        assertNull(lazy.getValue());
        assertTrue(lazy.isInitialized());
        assertEquals(1, calls.get());
        lazy.dispose();
        assertTrue(lazy.isDispose());
        assertEquals(1, disposed.get());
        // After dispose, get gives null without rerunning the initializer, so calls stays at 1.
        assertNull(lazy.get());
        assertEquals(1, calls.get());
    }

    @Test
    public void lazyOrThrowsWrapsTheCheckedFailure() {
        IOException cause = new IOException("boom");
        LazyOrThrows<String> failing = new LazyOrThrows<>(() -> { throw cause; });
        try {
            failing.get();
            fail();
        } catch (IllegalArgumentException e) {
            // The checked IOException comes out as an IllegalArgumentException whose cause is the
            // same instance.
            assertSame(cause, e.getCause());
        }
        AtomicInteger calls = new AtomicInteger();
        LazyOrThrows<Integer> ok = new LazyOrThrows<>(calls::incrementAndGet);
        assertEquals(Integer.valueOf(1), ok.get());
        // get and getValue share one initialization: both return 1, and the supplier ran once.
        assertEquals(Integer.valueOf(1), ok.getValue());
        assertEquals(1, calls.get());
    }
}
