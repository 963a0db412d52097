/*
 * Wraps one line in a Callable so an executor thread can parse it with CSVLineReader and return
 * the label, tokens, elapsed time and article text as a LineResult.
 */
package mcrf.chg.textmining.classification;

import java.util.List;
import java.util.concurrent.Callable;

import mcrf.chg.textmining.tokenize.Token;
import mcrf.chg.textmining.tokenize.TokenizeType;

public class CSVLineReaderAsync implements Callable<LineResult> {
    private final String line;
    private final TokenizeType tokenizeType;

    public CSVLineReaderAsync(String line, TokenizeType tokenizeType) {
        this.line = line;
        this.tokenizeType = tokenizeType;
    }

    @Override
    public LineResult call() throws Exception {
        long startTime = System.currentTimeMillis();
        CSVLineReader csvLineReader = new CSVLineReader(line, tokenizeType);
        String className = csvLineReader.getClassName();
        List<Token> features = csvLineReader.getFeatures();
        long endTime = System.currentTimeMillis();
        // Integer division truncates, so a parse taking under 1000 ms records 0 seconds.
        long seconds = (endTime - startTime) / 1000;
        // Keeps the text from the first quote onward; when the quote is at index 0 or absent, the
        // whole line is kept.
        String content = line.substring(line.indexOf("\"") > 0 ? line.indexOf("\"") : 0);
        return new LineResult(seconds, className, features, content);
    }
}
