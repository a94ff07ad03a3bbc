/*
 * Null-tolerant string helpers used to check input and to match ids during lookups.
 */
package com.solnorel.googleiap;

class Utilities {

    // *********************************************************************************************************************************************************************************************
    // * PUBLIC STATIC METHODS
    // *********************************************************************************************************************************************************************************************

    public static Boolean StringIsNullOrWhitespace(String string) {
        if (string == null) {
            return true;
        }

        // The four-character text "null" counts as missing, just like null, "" and "   ".
        if (string.equals("null")) {
            return true;
        }

        if (string.length() == 0) {
            return true;
        }

        // trim() strips characters up to U+0020, so a string such as " \t " is treated as
        // whitespace.
        if (string.trim().length() == 0) {
            return true;
        }
        return false;
    }

    public static Boolean StringEquals(String string1, String string2)
    {
        // If either side is null the result is false, so two nulls never count as equal.
        if (string1 == null)
        {
            return false;
        }

        if (string2 == null)
        {
            return false;
        }

        // The comparison is case-sensitive.
        return string1.equals(string2);
    }

}
