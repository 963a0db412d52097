/*
 * Checks that a line of the form class "text" yields its class name, its features counted per
 * tokenize type, and its content, and that a blank line yields neither a class name nor features.
 */
package mcrf.chg.textmining.classification;

import static mcrf.chg.textmining.tokenize.EnglishTokenizerTest.counts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import mcrf.chg.textmining.tokenize.TokenizeType;
import org.junit.Test;

public class CSVLineReaderTest {
    private static final String LINE = "\"sport\" \"The striker scored a goal. The striker celebrated wildly.\"";

    @Test
    public void readsClassNameFeaturesAndContent() throws Exception {
        // "The" and "a" are dropped as stop words or short tokens, so "striker" is the only
        // unigram counted twice.
        Map<String, Integer> unigrams = Map.of("striker", 2, "scored", 1, "goal", 1, "celebrated", 1, "wildly", 1);
        // Only adjacent kept words pair up: "scored a" and "a goal" hold a dropped word, so
        // "scored goal" never forms, and no pair crosses the full stop.
        Map<String, Integer> bigrams = Map.of("striker scored", 1, "striker celebrated", 1, "celebrated wildly", 1);
        assertEquals(unigrams, counts(new CSVLineReader(LINE, TokenizeType.UNIGRAM).getFeatures()));
        assertEquals(bigrams, counts(new CSVLineReader(LINE, TokenizeType.BIGRAM).getFeatures()));

        LineResult result = new CSVLineReaderAsync(LINE, TokenizeType.UNIGRAM_BIGRAM).call();
        assertEquals("sport", result.getClassName());
        // UNIGRAM_BIGRAM gives both sets together, 6 + 3 = 9 features, since no unigram equals a
        // bigram.
        assertEquals(unigrams.size() + bigrams.size(), result.getFeatures().size());
        assertEquals(LINE, result.getArticleContent());
        // With an unquoted class name the content is only the quoted text, quotes kept, while the
        // line above with a quoted class came back whole.
        assertEquals("\"goal\"", new CSVLineReaderAsync("sport \"goal\"", TokenizeType.UNIGRAM).call().getArticleContent());

        // A blank line gives a result whose features are null, not empty.
        LineResult blank = new CSVLineReaderAsync("  ", TokenizeType.UNIGRAM).call();
        assertNull(blank.getClassName());
        assertNull(blank.getFeatures());
    }
}
