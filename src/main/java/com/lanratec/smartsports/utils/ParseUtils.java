/*
 * Converts text to numbers, returning 0 instead of throwing when the string fails to parse,
 * including when it is null.
 */
package com.lanratec.smartsports.utils;

public class ParseUtils {

    public static long parseInt(String value) {
        long number = 0;
        try {
            // Values outside int range, such as "3000000000", fail here and leave the result at 0.
            number = Integer.parseInt(value);
        } catch (NumberFormatException e) {

        }

        return number;
    }

    public static long parseLong(String value) {
        long number = 0;
        try {
            number = Long.parseLong(value);
        } catch (NumberFormatException e) {

        }
        return number;
    }
}
