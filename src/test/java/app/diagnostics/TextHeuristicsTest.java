package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextHeuristicsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void findsAndRemovesStopwordsFromTheStrings() {
        assertTrue(TextHeuristics.isMostlyStopwords(context, "what is the video"));
        assertFalse(TextHeuristics.isMostlyStopwords(context, "crocodile sandwich"));
        assertEquals(" cat   mat", TextHeuristics.removeStopwords(context, "the cat on the mat"));
        assertEquals(" Status  My Order", TextHeuristics.removeStopwords(context, "The Status Of My Order"));
    }

    @Test
    public void similarityCountsSharedPrefixAndSuffix() {
        assertTrue(TextHeuristics.isSimilar("abc", "abcdef"));
        assertTrue(TextHeuristics.isSimilar("abcd", "abxd"));
        assertFalse(TextHeuristics.isSimilar("abcd", "axyd"));
        assertFalse(TextHeuristics.isSimilar("", "abc"));
        assertFalse(TextHeuristics.isSimilar(null, "abc"));
    }

    @Test
    public void stripsNumbersAndJoinsLines() {
        assertEquals("id  ok", TextHeuristics.stripNumbers("id 12-34 ok"));
        assertEquals("a 12", TextHeuristics.stripNumbers("a 12"));
        assertEquals("one \ntwo", TextHeuristics.joinNormalizedLines(Arrays.asList(" one 2024 ", null, "  ", "two")));
        assertNull(TextHeuristics.joinNormalizedLines(Arrays.asList(" ", null)));
        assertEquals("", TextHeuristics.joinNormalizedLinesOrEmpty(null));
        assertEquals("abnull", TextHeuristics.concatenate(Arrays.asList("a", "b", null)));
        assertEquals(Arrays.asList("a", "b"), TextHeuristics.splitWords(" a \n b"));
        String longText = new String(new char[1001]).replace('\0', 'x');
        assertEquals(1003, TextHeuristics.normalize(longText).length());
    }

    @Test
    public void checksHashtagsAndDigits() {
        assertTrue(TextHeuristics.containsHashtag("hi #tag"));
        assertTrue(TextHeuristics.containsHashtag("@name hi"));
        assertFalse(TextHeuristics.containsHashtag("mail a@b.c"));
        assertTrue(TextHeuristics.isMostlyDigits("1234abcdef"));
        assertFalse(TextHeuristics.isMostlyDigits("12abcdefgh"));
        assertFalse(TextHeuristics.isMostlyDigits(""));
    }
}
