/*
 * Checks that convertToTitleCase capitalizes each space-separated word, lowercases the rest, drops
 * the spaces, leaves a tab inside a word, and turns null into an empty string.
 */
package com.torrotro.xlrelease.api.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WordUtilsTest {

    @Test
    void titleCasesEachSpaceSeparatedWordAndDropsTheSpaces() {
        assertEquals("HelloWorld", WordUtils.convertToTitleCase("hello WORLD"));
        assertEquals("MyBigTask", WordUtils.convertToTitleCase("  my  big\u0020task"));
        assertEquals("Tab\tseparated", WordUtils.convertToTitleCase("tab\tSEPARATED"));
        assertEquals("", WordUtils.convertToTitleCase(null));
    }
}
