/*
 * Parses one input line of the form class name, space, text into a class label and a list of
 * tokens from EnglishTokenizer. Parsing is lazy: whichever getter is called first runs extract,
 * which fills both fields, and the other getter then returns the cached value. A blank line leaves
 * both fields null, so each getter call runs extract again and returns null.
 */
package mcrf.chg.textmining.classification;

import java.io.IOException;
import java.util.List;

import mcrf.chg.textmining.tokenize.EnglishTokenizer;
import mcrf.chg.textmining.tokenize.Token;
import mcrf.chg.textmining.tokenize.TokenizeType;

public class CSVLineReader {
    private final String line;
    private String className;
    private List<Token> features;
    private final TokenizeType tokenizeType;

    public CSVLineReader(String line, TokenizeType tokenizeType) {
        this.line = line;
        this.tokenizeType = tokenizeType;
    }

    public String getClassName() throws IOException {
        if (className == null) {
            extract();
        }
        return className;
    }

    public List<Token> getFeatures() throws IOException {
        if (features == null) {
            extract();
        }
        return features;
    }

    private void extract() throws IOException {
        String l = line.trim();

        if (l.length() > 0) {
            // The class name is everything before the first space; a non-blank line with no space
            // makes indexOf return -1 and substring throw.
            className = l.substring(0, l.indexOf(" "));
            String featuresText = l.substring(l.indexOf(" ") + 1).trim();
            // Quotes are removed from the text only when it begins with one, and then every quote
            // goes; the class name loses just one leading and one trailing quote, so "sport"
            // "Goal!" gives sport and Goal!.
            if (featuresText.startsWith("\"")) {
                featuresText = featuresText.replaceAll("\"", "");
            }
            if (className.startsWith("\"")) {
                className = className.substring(1);
            }
            if (className.endsWith("\"")) {
                className = className.substring(0, className.length() - 1);
            }
            EnglishTokenizer tokenizer = new EnglishTokenizer();
            // A tokenize type outside these three leaves features null.
            if (tokenizeType == TokenizeType.UNIGRAM) {
                List<String> unigramTokenize = tokenizer.unigramTokenize(featuresText);
                features = tokenizer.calculate(unigramTokenize);
            } else if (tokenizeType == TokenizeType.BIGRAM) {
                List<String> bigramTokenize = tokenizer.bigramTokenize(featuresText);
                features = tokenizer.calculate(bigramTokenize);
            } else if (tokenizeType == TokenizeType.UNIGRAM_BIGRAM) {
                List<String> unigramTokenize = tokenizer.unigramTokenize(featuresText);
                List<String> bigramTokenize = tokenizer.bigramTokenize(featuresText);
                // Bigrams are appended after the unigrams, so calculate runs once over the
                // combined list.
                unigramTokenize.addAll(bigramTokenize);
                features = tokenizer.calculate(unigramTokenize);
            }
        }
    }
}
