/*
 * Immutable holder for the four scores that Classifier.classify computes from its test-set
 * confusion counts. Each is a ratio from 0 to 1, or NaN when its denominator is zero, for example
 * precision when nothing was predicted positive.
 */
package mcrf.chg.textmining.classification;

public class ClassificationResult {
    private final double accuracy;
    private final double precision;
    private final double recall;
    private final double specificity;

    public ClassificationResult(double accuracy, double precision, double recall, double specificity) {
        this.accuracy = accuracy;
        this.precision = precision;
        this.recall = recall;
        this.specificity = specificity;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getPrecision() {
        return precision;
    }

    public double getRecall() {
        return recall;
    }

    public double getSpecificity() {
        return specificity;
    }
}
