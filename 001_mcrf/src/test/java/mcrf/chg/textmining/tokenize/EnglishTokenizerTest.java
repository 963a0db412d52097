package mcrf.chg.textmining.tokenize;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

public class EnglishTokenizerTest {

    public static Map<String, Integer> counts(List<Token> tokens) {
        return tokens.stream().collect(Collectors.toMap(Token::getValue, Token::getCount));
    }

    @Test
    public void unigramsBigramsAndCounts() throws Exception {
        EnglishTokenizer tokenizer = new EnglishTokenizer();
        // Stop words and tokens of two characters or less are dropped, the rest lower-cased.
        assertEquals(List.of("quick", "brown", "fox", "garden", "runs"),
                tokenizer.unigramTokenize("The Quick brown fox is in the garden, and it runs!"));
        // Pairs stay inside a sentence; pairs with a stop word or a short token are dropped.
        assertEquals(Set.of("quick brown", "brown foxes", "foxes jump", "lazy dogs", "dogs sleep"),
                new HashSet<>(tokenizer.bigramTokenize("Quick brown foxes jump. Lazy dogs sleep in the sun.")));
        assertEquals(Map.of("goal", 2, "GOAL", 2, "match", 1), counts(tokenizer.calculate(List.of("goal", "GOAL", "match"))));
    }
}
