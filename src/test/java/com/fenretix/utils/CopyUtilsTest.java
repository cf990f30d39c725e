/*
 * Checks that CopyUtils copies an object through its single @CopyUniqueConstructor, matching
 * constructor parameters to fields by their @CopyField index, with a props map overriding fields
 * by name. toProps reads the same fields back as a name-to-value map, and a class with two marked
 * constructors is refused.
 */
package com.fenretix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CopyUtilsTest {

    static class Bean {
        @CopyField(0)
        final String name;
        @CopyField(1)
        final int age;
        @CopyField(2)
        final List<String> tags;

        Bean(String name) {
            this(name, 0, null);
        }

        @CopyUniqueConstructor
        Bean(@CopyField(0) String name, @CopyField(1) int age, @CopyField(2) List<String> tags) {
            this.name = name;
            this.age = age;
            this.tags = tags;
        }
    }

    /**
     * Both constructors are marked, which copy must refuse.
     */
    static class TwoMarked {
        @CopyField(0)
        final String v;

        @CopyUniqueConstructor
        TwoMarked(@CopyField(0) String v) {
            this.v = v;
        }

        @CopyUniqueConstructor
        TwoMarked(@CopyField(0) String v, @CopyField(1) int unused) {
            this.v = v;
        }
    }

    @Test
    public void copyBuildsThroughTheMarkedConstructorWithPropsApplied() throws Exception {
        Bean src = new Bean("ann", 30, List.of("a"));
        // age is overridden by name and the unknown key is ignored; tags is not deep-copied, so
        // the copy holds the same list instance.
        Bean copy = CopyUtils.copy(src, Map.of("age", 31, "unknown", "x"));
        assertNotSame(src, copy);
        assertEquals("ann", copy.name);
        assertEquals(31, copy.age);
        assertSame(src.tags, copy.tags);
        assertEquals(Map.of("name", "ann", "age", 30, "tags", List.of("a")), CopyUtils.toProps(src));

        try {
            // Any copy of TwoMarked must throw before a copy is built, so reaching fail means the
            // check did not run.
            CopyUtils.copy(new TwoMarked("v"), Map.of());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("@CopyUniqueConstructor must be unique.", e.getMessage());
        }
    }
}
