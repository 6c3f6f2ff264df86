package com.elrador.utils;

/**
 * Compares dotted version strings.
 */
public class VersionUtils {

    /**
     * Compares numerically part by part, a missing part counting as 0, e.g. "1.9" &lt; "1.45"
     * &lt; "1.45.1" and "1.45" == "1.45.0". The digits at the start of a part count ("2b" is 2);
     * a part without them, and a null version, count as 0.
     *
     * @return a negative number, zero or a positive number as a is lower than, equal to or
     *         higher than b
     */
    public static int versionCompare(String a, String b) {
        String[] partsA = a == null ? new String[0] : a.trim().split("\\.");
        String[] partsB = b == null ? new String[0] : b.trim().split("\\.");
        int length = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < length; i++) {
            long numberA = i < partsA.length ? leadingNumber(partsA[i]) : 0;
            long numberB = i < partsB.length ? leadingNumber(partsB[i]) : 0;
            if (numberA != numberB) {
                return numberA < numberB ? -1 : 1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        long number = 0;
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)) && number < Long.MAX_VALUE / 10; i++) {
            number = number * 10 + (part.charAt(i) - '0');
        }
        return number;
    }
}
