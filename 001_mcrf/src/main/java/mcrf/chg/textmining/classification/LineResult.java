/*
 * Immutable result of parsing one line. It holds the class name, which is null for a blank line,
 * the token list, the parse time in whole seconds, and the article text starting at the first
 * quote. The constructor's last argument is stored as the article content.
 */
package mcrf.chg.textmining.classification;

import java.util.List;

import mcrf.chg.textmining.tokenize.Token;

public class LineResult {
    private final String articleContent;
    private final long seconds;
    private final String className;
    private final List<Token> features;

    public LineResult(long seconds, String className, List<Token> features, String line) {
        this.seconds = seconds;
        this.className = className;
        this.features = features;
        this.articleContent = line;
    }

    public String getClassName() {
        return className;
    }

    public List<Token> getFeatures() {
        return features;
    }

    public long getSeconds() {
        return seconds;
    }

    public String getArticleContent() {
        return articleContent;
    }
}
