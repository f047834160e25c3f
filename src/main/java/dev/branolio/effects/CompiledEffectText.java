/*
 * Holds one normalized effect string and answers queries about phrases in it and the percentages
 * attached to them. At construction it scans every registered passive token from EffectTextParser,
 * storing how often each occurs and the sum of the percentages around each occurrence. contains
 * and percent answer registered phrases from those maps and scan the text for any other phrase. A
 * percentage is found within the sentence holding an occurrence, preferring the nearest "N%"
 * before the phrase, otherwise the first after it.
 */
package dev.branolio.effects;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class CompiledEffectText {
    private final String text;
    private final String lowerText;
    /**
     * Filled once in the constructor with an entry for every registered phrase, set to zero when
     * the phrase is absent, so a lookup hit is final.
     */
    private final Map<String, Integer> knownTokenCounts = new HashMap<>();
    private final Map<String, Double> knownTokenPercents = new HashMap<>();

    CompiledEffectText(String text) {
        this.text = text == null ? "" : text;
        this.lowerText = this.text.toLowerCase(Locale.ROOT);
        // Must run after text is assigned, because indexing reads it.
        indexKnownTokens();
    }

    public String text() {
        return text;
    }

    public boolean contains(String token) {
        if (token == null) {
            return false;
        }
        Integer indexed = knownTokenCounts.get(token);
        if (indexed != null) {
            // Registered phrases are answered from the index; any other phrase falls back to a
            // case-sensitive substring test.
            return indexed > 0;
        }
        return text.contains(token);
    }

    public double percent(String phrase) {
        if (phrase == null || phrase.isEmpty()) {
            return 0.0;
        }
        Double indexed = knownTokenPercents.get(phrase);
        // Sums every occurrence: two sentences with "10% chance to fork once" give 20.0.
        return indexed != null ? indexed : scanPercent(text, phrase, false);
    }

    public double percentIgnoreCase(String phrase) {
        if (phrase == null || phrase.isEmpty()) {
            return 0.0;
        }
        // Case-insensitive lookups always scan, because the index holds only exact-case phrases.
        return scanPercent(lowerText, phrase.toLowerCase(Locale.ROOT), true);
    }

    public Double firstPercent(String phrase) {
        if (phrase == null || phrase.isEmpty()) {
            return null;
        }
        int start = text.indexOf(phrase);
        // Returns null rather than 0.0, so callers can tell a missing phrase or percentage from an
        // explicit zero.
        return start < 0 ? null : percentAtToken(phrase, start, false);
    }

    public double flatValueAfter(String phrase) {
        if (phrase == null || phrase.isEmpty()) {
            return 0.0;
        }
        int start = text.indexOf(phrase);
        if (start < 0) {
            return 0.0;
        }
        int valueStart = start + phrase.length();
        // Example: "Projectiles last 1.5 seconds" with phrase "Projectiles last" skips the space
        // and reads "1.5". When no digits follow, the empty substring fails to parse and 0.0 is
        // returned.
        while (valueStart < text.length() && text.charAt(valueStart) == ' ') {
            valueStart++;
        }
        int valueEnd = valueStart;
        while (valueEnd < text.length()
                && (Character.isDigit(text.charAt(valueEnd)) || text.charAt(valueEnd) == '.')) {
            valueEnd++;
        }
        try {
            return Double.parseDouble(text.substring(valueStart, valueEnd));
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }

    // Uses the nearest percentage before the phrase in its sentence, otherwise the first one after it.
    private Double percentAtToken(String phrase, int tokenStart, boolean ignoreCase) {
        String source = sentenceContaining(tokenStart);
        String tokenSearch = ignoreCase ? source.toLowerCase(Locale.ROOT) : source;
        // Searches the sentence again for the phrase, so two occurrences in one sentence both
        // resolve from the first one.
        int phraseIndex = tokenSearch.indexOf(phrase);
        Double percent = percentBefore(source, phraseIndex);
        if (percent == null) {
            percent = percentAfter(source, phraseIndex);
        }
        return percent;
    }

    // Precomputes occurrence counts and summed percentages for every known passive token.
    private void indexKnownTokens() {
        for (PassiveEffectToken token : EffectTextParser.knownPassiveTokens()) {
            String phrase = token.phrase();
            knownTokenCounts.put(phrase, 0);
            knownTokenPercents.put(phrase, 0.0);

            int start = text.indexOf(phrase);
            if (start < 0) {
                continue;
            }
            int count = 0;
            double percent = 0.0;
            while (start >= 0) {
                count++;
                Double value = percentAtToken(phrase, start, false);
                if (value != null) {
                    percent += value;
                }
                // Resumes after the end of the match, so overlapping occurrences are not counted.
                start = text.indexOf(phrase, start + phrase.length());
            }
            knownTokenCounts.put(phrase, count);
            knownTokenPercents.put(phrase, percent);
        }
    }

    // Sums the percentages of every occurrence; pass lowerText and a lowercased phrase to ignore case.
    private double scanPercent(String searched, String phrase, boolean ignoreCase) {
        double total = 0.0;
        int start = searched.indexOf(phrase);
        while (start >= 0) {
            Double value = percentAtToken(phrase, start, ignoreCase);
            if (value != null) {
                total += value;
            }
            start = searched.indexOf(phrase, start + phrase.length());
        }
        return total;
    }

    private boolean isDecimalPoint(int i) {
        // A period is a decimal point only when digits sit on both sides: in "1.5" yes, in "end."
        // no.
        return i > 0 && i + 1 < text.length()
                && Character.isDigit(text.charAt(i - 1)) && Character.isDigit(text.charAt(i + 1));
    }

    private String sentenceContaining(int index) {
        // lastIndexOf returns -1 when there is no earlier period, so the sentence starts at 0.
        // Decimal points between digits do not count as periods, so "1.5%" stays in one sentence.
        int start = text.lastIndexOf('.', index);
        while (start >= 0 && isDecimalPoint(start)) {
            start = text.lastIndexOf('.', start - 1);
        }
        // Adding one steps past the sentence-ending period.
        start = Math.max(0, start + 1);
        int end = text.indexOf('.', index);
        while (end >= 0 && isDecimalPoint(end)) {
            end = text.indexOf('.', end + 1);
        }
        if (end < 0) {
            end = text.length();
        }
        return text.substring(start, end).trim();
    }

    private Double percentBefore(String sentence, int phraseIndex) {
        // The max keeps the search index valid when the phrase was not found in the sentence
        // (index -1). Example: in "25% chance to fork once" the % at index 2 precedes the phrase
        // and gives 25.0.
        int percentIndex = sentence.lastIndexOf("%", Math.max(0, phraseIndex));
        return parsePercentAt(sentence, percentIndex);
    }

    private Double percentAfter(String sentence, int phraseIndex) {
        int percentIndex = sentence.indexOf("%", Math.max(0, phraseIndex));
        return parsePercentAt(sentence, percentIndex);
    }

    // Reads the number directly preceding the percent sign at the given index.
    private Double parsePercentAt(String sentence, int percentIndex) {
        if (percentIndex < 0) {
            return null;
        }
        int numberStart = percentIndex - 1;
        // Walks left over digits and dots, so "gain 12.5%" yields 12.5; a sign with nothing
        // numeric before it gives null, and an unparsable run such as ".." is also null.
        while (numberStart >= 0
                && (Character.isDigit(sentence.charAt(numberStart)) || sentence.charAt(numberStart) == '.')) {
            numberStart--;
        }
        if (numberStart == percentIndex - 1) {
            return null;
        }
        try {
            return Double.parseDouble(sentence.substring(numberStart + 1, percentIndex));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
