/*
 * Splits English text into lowercase unigram or bigram terms with OpenNLP models read from the
 * classpath, drops stop words and short words, and counts how often each term occurs. The
 * constructor fills the stop-word set from stop_words.txt once, and both tokenizing methods only
 * read it afterwards. Each tokenizing call reloads its model files, so no model state is shared
 * between calls. calculate takes the list from either method and turns it into one count per term.
 */
package mcrf.chg.textmining.tokenize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import opennlp.tools.sentdetect.SentenceDetector;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.Tokenizer;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.tokenize.TokenizerModel;

import org.apache.commons.collections.CollectionUtils;

public class EnglishTokenizer {


    /**
     * Holds trimmed lines from stop_words.txt. Lookups are exact-case, so words are lowercased
     * before they are checked.
     */
    private final Set<String> stopWords;

    public EnglishTokenizer() throws IOException {
        this.stopWords = new HashSet<>();
        loadStopWords();
    }

    /**
     * Keeps only tokens of three or more characters that are not stop words, lowercased and in
     * input order. For example, with "the" as a stop word, "The big cats" gives ["big", "cats"].
     */
    public List<String> unigramTokenize(String text) throws IOException {
        try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("en-token.bin")) {
            TokenizerModel model = new TokenizerModel(is);
            Tokenizer tokenizer = new TokenizerME(model);
            String tokens[] = tokenizer.tokenize(text);
            List<String> filteredTokens = new ArrayList<>();
            Stream.of(tokens).filter(s -> s.length() > 2 && doesNotExistInStopWords(s.toLowerCase()))
                    .forEach(s -> filteredTokens.add(s.toLowerCase()));

            return filteredTokens;
        }
    }


    public List<Token> calculate(List<String> values) {
        List<Token> result = new ArrayList<>();
        values.stream().distinct().forEach(value -> {
            // The count runs over the whole list for each distinct value, so work grows with the
            // square of the list size. For ["cat", "dog", "cat"] the result is cat=2 and dog=1, in
            // order of first appearance.
            int countMatches = CollectionUtils.countMatches(values, o -> o.toString().equalsIgnoreCase(value));
            result.add(new Token(value, countMatches));

        });
        return result;
    }

    private boolean doesNotExistInStopWords(String word) {

        return !stopWords.contains(word.toLowerCase());
    }

    public List<String> bigramTokenize(String text) throws IOException {
        List<String> bTokens = new ArrayList<>();
        try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("en-token.bin")) {
            TokenizerModel model = new TokenizerModel(is);
            Tokenizer tokenizer = new TokenizerME(model);

            try (InputStream sentenceStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("en-sent.bin")) {
                SentenceModel sentModel = new SentenceModel(sentenceStream);
                SentenceDetector sentDetector = new SentenceDetectorME(sentModel);
                // Tokens are paired inside one sentence only, so no bigram spans a sentence break.
                String[] sentences = sentDetector.sentDetect(text);
                Stream.of(sentences).forEach(sentence -> {
                    String[] uTokens = tokenizer.tokenize(sentence);
                    // Because this is a HashSet, a bigram repeated within one sentence is kept
                    // once, and output order within a sentence follows hash order. Repeats across
                    // sentences are all kept.
                    Set<String> bTokensCandidates = new HashSet<>();
                    // A sentence with fewer than two tokens yields no bigram.
                    if (uTokens != null && uTokens.length > 1) {
                        String previousUToken = null;
                        for (String uToken : uTokens) {
                            if (previousUToken != null) {
                                bTokensCandidates.add(previousUToken.concat(" ").concat(uToken));
                            }
                            previousUToken = uToken;
                        }
                        // keep only bigrams without stop words and with both words at least 3 chars long
                        bTokensCandidates.stream().filter(s -> {
                            String parts[] = s.split(" ");
                            // A bigram is rejected if either word is a stop word or is shorter
                            // than three characters. For "Big data tools." the pair "tools ." is
                            // dropped for its short second word. The checks sit inside noneMatch,
                            // so with an empty stop-word set every bigram passes.
                            return stopWords.stream()
                                    .noneMatch(stopWord -> parts.length == 2 &&
                                            (stopWord.equalsIgnoreCase(parts[0]) || stopWord.equalsIgnoreCase(parts[1]) ||
                                                    (parts[0].length() < 3) || (parts[1].length() < 3)));
                        }).forEach(s -> bTokens.add(s.toLowerCase()));

                    }
                });

            }
            return bTokens;
        }
    }


    private void loadStopWords() throws IOException {
        try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("stop_words.txt")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String line = "";
            // Each line is one stop word, and duplicate lines collapse in the set.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                stopWords.add(line);
            }
        }
    }
}
