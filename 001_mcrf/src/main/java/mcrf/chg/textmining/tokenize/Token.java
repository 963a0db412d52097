package mcrf.chg.textmining.tokenize;

/**
 * A token's text and how many times it occurs.
 */
public class Token {
    private final String value;
    private final int count;

    public Token(String value, int count) {
        this.value = value;
        this.count = count;
    }

    public String getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }
}
