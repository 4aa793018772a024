package com.minonia.p2p.utilities;

/**
 * A protocol version such as "14.3.0.0", ordered part by part as numbers ("2.1.10" is above
 * "2.1.9"); a missing or non-numeric part counts as 0.
 */
public class Version implements Comparable<Version> {

    private final String version;

    public Version(String version) {
        this.version = version;
    }

    /** Returns 1, 0 or -1 as this version is above, equal to or below the other. */
    @Override
    public int compareTo(Version other) {
        String[] mine = version.split("\\.");
        String[] theirs = other.version.split("\\.");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            long a = i < mine.length ? number(mine[i]) : 0;
            long b = i < theirs.length ? number(theirs[i]) : 0;
            if (a != b) {
                return a > b ? 1 : -1;
            }
        }
        return 0;
    }

    private static long number(String part) {
        long value = 0;
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            value = value * 10 + (part.charAt(i) - '0');
        }
        return value;
    }

    @Override
    public String toString() {
        return version;
    }
}
