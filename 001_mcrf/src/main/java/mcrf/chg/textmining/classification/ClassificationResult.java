package mcrf.chg.textmining.classification;

/**
 * Holds four metrics for one class computed on the testing split. Any of them can be NaN when its
 * denominator is zero.
 */
public class ClassificationResult {
    private final double accuracyCancer;
    private final double precisionCancer;
    private final double recallCancer;
    private final double specificityCancer;

    public ClassificationResult(double accuracyCancer, double precisionCancer, double recallCancer, double specificityCancer) {
        this.accuracyCancer = accuracyCancer;
        this.precisionCancer = precisionCancer;
        this.recallCancer = recallCancer;
        this.specificityCancer = specificityCancer;
    }

    public double getAccuracyCancer() {
        return accuracyCancer;
    }

    public double getPrecisionCancer() {
        return precisionCancer;
    }

    public double getRecallCancer() {
        return recallCancer;
    }

    public double getSpecificityCancer() {
        return specificityCancer;
    }
}
