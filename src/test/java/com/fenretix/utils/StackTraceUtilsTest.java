/*
 * Checks that getMethod names the calling test method when both ignore sets are the immutable
 * empty sets.
 */
package com.fenretix.utils;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

public class StackTraceUtilsTest {

    @Test
    public void callerIsNamedAlsoWithUnmodifiableIgnoreSets() {
        String method = StackTraceUtils.getMethod(Collections.emptySet(), Collections.emptySet());
        assertTrue(method, method.contains("StackTraceUtilsTest#callerIsNamedAlsoWithUnmodifiableIgnoreSets()"));
    }
}
