/*
 * Turns a phrase into one run-together capitalised token, so "hello WORLD" becomes "HelloWorld",
 * and gives "" for null or empty input.
 */
package com.torrotro.xlrelease.api.utils;

import java.util.Set;
import java.util.stream.Collectors;

public class WordUtils {

    // Lower-cases the value, upper-cases the first letter of each space-separated word and drops the spaces.
    public static String convertToTitleCase(String value) {
        if (value != null && !value.isEmpty()) {
            // Leading whitespace of any kind is stripped first, so the first code point read is a
            // non-space and, with capitalizeNext starting true, is title-cased.
            value = value.toLowerCase().stripLeading();
            final int valueLen = value.length();
            int outOffset = 0;
            // The buffer is sized in chars, which is never fewer than the number of code points,
            // so it cannot overflow.
            final int[] charPoints = new int[valueLen];

            Set<Integer> delimiters = " ".codePoints().boxed().collect(Collectors.toSet());
            boolean capitalizeNext = true;

            int codePoint;
            for(int index = 0; index < valueLen; ) {
                codePoint = value.codePointAt(index);
                if (delimiters.contains(codePoint)) {
                    // Once a code point has been stored, a space makes the next one title-cased,
                    // and spaces themselves are never copied.
                    capitalizeNext = outOffset != 0;
                    index += Character.charCount(codePoint);
                } else if (capitalizeNext) {
                    codePoint = Character.toTitleCase(codePoint);
                    charPoints[outOffset++] = codePoint;
                    index += Character.charCount(codePoint);
                    capitalizeNext = false;
                } else {
                    charPoints[outOffset++] = codePoint;
                    index += Character.charCount(codePoint);
                }
            }

            // Nothing is stored only when the stripped value is empty, as with "   ", so the empty
            // string is returned.
            if (outOffset != 0) {
                return new String(charPoints, 0, outOffset);
            } else {
                return value;
            }
        } else {
            return "";
        }
    }
}
