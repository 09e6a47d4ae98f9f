package app.diagnostics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.resources.strings.StringResources;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;

public abstract class TextHeuristics {

    /**
     * Matches # or @ followed by word chars, at the start or after whitespace, e.g. "hi #tag".
     */
    private static final Pattern hashtagPattern = Pattern.compile("(\\s|\\A)([#@])\\w+");
    private static final Pattern digitsPattern = Pattern.compile("\\d");
    private static Trie classifier;

    /**
     * Fuzzy match: true if str1 is a prefix of str2, or if shared prefix plus suffix covers at
     * least 75% of the longer string.
     */
    public static boolean isSimilar(String str1, String str2) {
        if(str1 == null || str2 == null || str1.length() == 0 || str2.length() == 0) {
            return false;
        }

        boolean isPrefix = str2.startsWith(str1);
        if (isPrefix) {
            return true;
        }

        // Both strings are non-empty here, so the max(1, ...) only guards against dividing by
        // zero.
        int minLength = Math.max(1, Math.min(str1.length(), str2.length()));
        int maxLength = Math.max(1, Math.max(str1.length(), str2.length()));

        int prefixLength = 0;
        while (prefixLength < minLength) {
            if (str1.charAt(prefixLength) != str2.charAt(prefixLength)) {
                break;
            }
            prefixLength++;
        }

        int suffixLength = 0;
        while (suffixLength < minLength) {
            int str1Index = str1.length() - suffixLength - 1;
            int str2Index = str2.length() - suffixLength - 1;
            if (str1.charAt(str1Index) != str2.charAt(str2Index)) {
                break;
            }
            suffixLength++;
        }

        int totalEqualLength = prefixLength + suffixLength;
        // Prefix and suffix may overlap, so the sum is capped. Example: "abcd" and "abxd" share
        // 2+1=3 of 4, which is 0.75, so they match.
        totalEqualLength = Math.min(minLength, totalEqualLength);

        double percentEqual = (double) totalEqualLength / maxLength;
        return percentEqual >= 0.75;
    }

    public static String stripNumbers(String text) {
        // Removes runs of 3 or more digits, -, _, . or / between word boundaries, e.g. "id 12-34
        // ok" becomes "id  ok".
        return text != null ? text.replaceAll("\\b[\\d\\-_./]{3,}\\b", "") : null;
    }

    public static String normalize(String text) {
        return truncate(stripNumbers(text));
    }

    /**
     * Trims lines, skips null or blank ones, strips numbers and joins with "\n"; returns null if
     * no line is left.
     */
    public static String joinNormalizedLines(List lines) {
        if (lines != null) {
            String ret = null;

            for (CharSequence lineCharSeq : (List<CharSequence>) lines) {
                String line = lineCharSeq != null ? lineCharSeq.toString().trim() : null;
                if (line != null && !line.equals("")) {
                    if (ret == null) {
                        ret = stripNumbers(line);
                    } else {
                        ret += "\n" + stripNumbers(line);
                    }
                }
            }

            return ret;

        } else {
            return null;
        }
    }

    public static String joinNormalizedLinesOrEmpty(List lines) {
        String normalized = joinNormalizedLines(lines);
        return normalized != null ? normalized : "";
    }

    /**
     * Appends each line with no separator; a null element is written as "null".
     */
    public static String concatenate(List lines) {
        if (lines != null) {
            StringBuilder stringBuilder = new StringBuilder();

            for (CharSequence line : (List<CharSequence>) lines) {
                stringBuilder.append(line);
            }

            return stringBuilder.toString();

        } else {
            return null;
        }
    }

    public static boolean containsHashtag(String normalizedText) {
        if (normalizedText == null) {
            return false;
        }
        Matcher matcher = hashtagPattern.matcher(normalizedText);
        return matcher.find();
    }

    /**
     * True when over 30% of characters are digits, e.g. 4 of 10; empty or null gives false.
     */
    public static boolean isMostlyDigits(String text) {
        if (text != null && text.length() != 0) {
            Matcher matcher = digitsPattern.matcher(text);

            int totalDigits = 0;
            while (matcher.find()) {
                totalDigits++;
            }

            float percentDigits = (float) totalDigits / text.length();
            return percentDigits > 0.3;

        } else {
            return false;
        }
    }

    /**
     * Counts the matched stopword length against half the trimmed text; with no matches it is
     * always false.
     */
    public static boolean isMostlyStopwords(Context context, String text) {
        if (text == null) {
            return false;
        }

        int stopwordSum = 0;

        Collection<Emit> classified = classify(context, text);
        for (Emit stopwordMatch : classified) {
            stopwordSum += stopwordMatch.getKeyword().length();
        }

        // Integer division: for 5 characters the threshold is 2.
        int stopwordThreshold = text.trim().length() / 2; // equal or more than half of the text is stopwords
        return stopwordSum > 0 && stopwordSum >= stopwordThreshold;
    }

    /**
     * The matcher is built once from the first context's strings and reused afterwards, even if
     * the locale changes.
     */
    public static Collection classify(Context context, String text) {
        if (classifier == null) {
            classifier = Trie.builder()
                    .ignoreCase()
                    .onlyWholeWords()
                    .ignoreOverlaps()
                    .addKeywords(
                            context.getString(StringResources.review_mma_detect_locs_mono),
                            context.getString(StringResources.review_mma_detect_spatial_mono),
                            context.getString(StringResources.review_mma_detect_in_or_into_mono),
                            context.getString(StringResources.review_mma_detect_on_mono),
                            context.getString(StringResources.review_mma_detect_out_of_mono),
                            context.getString(StringResources.review_mma_detect_over_mono),
                            context.getString(StringResources.review_mma_detect_from_mono),
                            context.getString(StringResources.review_mma_detect_for_mono),
                            context.getString(StringResources.review_mma_detect_each_mono),
                            context.getString(StringResources.review_mma_detect_direction_mono),
                            context.getString(StringResources.review_mma_detect_down_mono),
                            context.getString(StringResources.review_mma_detect_down_short_mono),
                            context.getString(StringResources.review_mma_detect_by_mono),
                            context.getString(StringResources.review_mma_detect_connector_mono),
                            context.getString(StringResources.review_mma_detect_and_mono),
                            context.getString(StringResources.review_mma_detect_you_mono),
                            context.getString(StringResources.review_mma_detect_your_mono),
                            context.getString(StringResources.review_mma_detect_what_mono),
                            context.getString(StringResources.review_mma_detect_whats_mono),
                            context.getString(StringResources.review_mma_detect_went_mono),
                            context.getString(StringResources.review_mma_detect_wrong_mono),
                            context.getString(StringResources.review_mma_detect_with_mono),
                            context.getString(StringResources.review_mma_detect_very_mono),
                            context.getString(StringResources.review_mma_detect_video_mono),
                            context.getString(StringResources.review_mma_detect_a_mono),
                            context.getString(StringResources.review_mma_detect_an_mono),
                            context.getString(StringResources.review_mma_detect_english_mono),
                            context.getString(StringResources.review_mma_detect_text_mono),
                            context.getString(StringResources.review_mma_detect_would_mono),
                            context.getString(StringResources.review_mma_detect_put_mono),
                            context.getString(StringResources.review_mma_detect_write_mono),
                            context.getString(StringResources.review_mma_detect_to_mono),
                            context.getString(StringResources.review_mma_detect_tell_mono),
                            context.getString(StringResources.review_mma_detect_of_mono),
                            context.getString(StringResources.review_mma_detect_now_mono),
                            context.getString(StringResources.review_mma_detect_this_mono),
                            context.getString(StringResources.review_mma_detect_is_mono),
                            context.getString(StringResources.review_mma_detect_be_mono),
                            context.getString(StringResources.review_mma_detect_the_mono),
                            context.getString(StringResources.review_mma_detect_not_mono),
                            context.getString(StringResources.review_mma_detect_these_mono),
                            context.getString(StringResources.review_mma_detect_press_mono),
                            context.getString(StringResources.review_mma_detect_up_single_exact_mono),
                            context.getString(StringResources.review_mma_detect_up_single_mono),
                            context.getString(StringResources.review_mma_detect_capture_or_capture_again_mono),
                            context.getString(StringResources.review_mma_detect_here_mono),
                            context.getString(StringResources.review_mma_detect_which_mono),
                            context.getString(StringResources.review_mma_detect_or_mono),
                            context.getString(StringResources.review_mma_detect_off_mono),
                            context.getString(StringResources.review_mma_detect_among_mono),
                            context.getString(StringResources.review_mma_detect_other_mono),
                            context.getString(StringResources.review_mma_detect_some_mono),
                            context.getString(StringResources.review_mma_detect_only_mono),
                            context.getString(StringResources.review_mma_detect_when_mono),
                            context.getString(StringResources.review_mma_detect_used_mono),
                            context.getString(StringResources.review_mma_detect_been_mono),
                            context.getString(StringResources.review_mma_detect_about_mono),
                            context.getString(StringResources.review_mma_detect_numbers_overview_mono),
                            context.getString(StringResources.review_mma_detect_everything_mono),
                            context.getString(StringResources.review_mma_detect_sh_shdash_mono),
                            context.getString(StringResources.review_mma_detect_seatt_seattdash_mono),
                            context.getString(StringResources.review_mma_detect_ing_ingdash_mono),
                            context.getString(StringResources.review_mma_detect_blerg_blergdash_mono),
                            context.getString(StringResources.review_mma_detect_tt_ttdash_mono),
                            context.getString(StringResources.review_mma_detect_blargh_blarghdash_mono),
                            context.getString(StringResources.review_mma_detect_la_ladash_mono),
                            context.getString(StringResources.review_mma_detect_then_mono),
                            context.getString(StringResources.review_mma_detect_just_mono),
                            context.getString(StringResources.review_mma_detect_ok_mono),
                            context.getString(StringResources.review_mma_detect_has_mono),
                            context.getString(StringResources.review_mma_detect_flag_mono),
                            context.getString(StringResources.review_mma_detect_having_mono),
                            context.getString(StringResources.review_mma_detect_appears_mono),
                            context.getString(StringResources.review_mma_detect_appear_mono),
                            context.getString(StringResources.review_mma_detect_allows_mono),
                            context.getString(StringResources.review_mma_detect_allow_mono),
                            context.getString(StringResources.review_mma_detect_allowing_mono)
                    ).build();
        }

        // Returns the stopword matches found in text.
        return classifier.parseText(text);
    }

    public static ArrayList splitWords(String content) {
        ArrayList<String> result = new ArrayList<String>();
        if (content != null) {
            // Splitting on whitespace gives a leading "" when content starts with a space; the
            // empty check drops it.
            String[] words = content.split("[\\s]+");
            for (String word : words) {
                String finalWord = word.trim();
                if (!finalWord.equals("")) {
                    result.add(finalWord);
                }
            }
        }
        return result;
    }

    /**
     * Cuts text to 1000 characters and adds "...", so the result can be 1003 long.
     */
    public static String truncate(String text) {
        if (text != null) {
            if (text.length() > 1000) {
                return text.substring(0, 1000) + "...";
            } else {
                return text;
            }
        } else {
            return null;
        }
    }

    public static String removeStopwords(Context context, String text) {
        if (text == null) {
            return null;
        }

        String reductText = text;

        classify(context, text);
        Collection<Emit> stopwordMatches = classify(context, text);
        for (Emit stopwordMatch : stopwordMatches) {
            // Removes every occurrence of each matched text as it stands in the text (in its own
            // case), including ones inside other words.
            reductText = reductText.replace(
                    text.substring(stopwordMatch.getStart(), stopwordMatch.getEnd() + 1), "");
        }

        return reductText;
    }
}
