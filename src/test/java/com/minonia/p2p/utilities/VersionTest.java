/*
 * Checks that Version compares each dotted part as a number, so 2.1.10 comes after 2.1.9, which a
 * text comparison would not give.
 */
package com.minonia.p2p.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Versions order part by part as numbers. */
public class VersionTest {

    @Test
    public void versionsOrderByNumberPerPart() {
        assertEquals(1, new Version("2.1.10").compareTo(new Version("2.1.9")));
        assertEquals(-1, new Version("2.1.9").compareTo(new Version("2.1.10")));
    }
}
