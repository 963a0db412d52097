/*
 * Chooses the MLlib algorithm that Classifier uses, and with it the code for the negative label.
 */
package mcrf.chg.textmining.classification;

public enum ClassifierType {
    NAIVE_BAYES("Naive Bayes"),
    SVM("SVM"),
    LOGISTIC_REGRESSION("Logistic Regression");

    private final String classifierName;

    ClassifierType(String classifierName) {
        this.classifierName = classifierName;
    }
}
