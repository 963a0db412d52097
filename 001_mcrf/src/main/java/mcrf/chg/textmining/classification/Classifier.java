/*
 * Trains and scores a one-versus-rest binary classifier on article features read from Cassandra
 * through Spark. classify turns each record into a labelled sparse vector and splits the data by
 * position into training and testing sets. It then trains the algorithm chosen by type and counts
 * true and false positives and negatives on the test set to derive the scores. The fields from
 * dataSet onward are set only by classify.
 */
package mcrf.chg.textmining.classification;

import com.datastax.spark.connector.japi.rdd.CassandraJavaRDD;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mcrf.chg.textmining.cassandra.model.ArticleFeature;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.mllib.classification.ClassificationModel;
import org.apache.spark.mllib.classification.LogisticRegressionWithSGD;
import org.apache.spark.mllib.classification.NaiveBayes;
import org.apache.spark.mllib.classification.SVMWithSGD;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.regression.LabeledPoint;

import scala.Tuple2;

public class Classifier implements Serializable {
    private static final double TRAINING_SET_RATIO = 0.7;

    /**
     * Highest feature id a vector can hold; each vector has countOfFeatures + 1 slots, so ids run
     * from 0 to countOfFeatures.
     */
    private final Integer countOfFeatures;
    /**
     * The positive class: records with this class name are labelled 1.0, and all others get the
     * negative label.
     */
    private final String className;
    private final CassandraJavaRDD<ArticleFeature> rdd;
    private final ClassifierType type;

    private JavaRDD<LabeledPoint> dataSet;
    private long maxTrainingSetIndex;
    private JavaRDD<LabeledPoint> trainingSet;
    private JavaRDD<LabeledPoint> testingSet;

    public Classifier(
            Integer countOfFeatures,
            String className,
            CassandraJavaRDD<ArticleFeature> rdd,
            ClassifierType type
    ) {
        this.countOfFeatures = countOfFeatures;
        this.className = className;
        this.rdd = rdd;
        this.type = type;
    }

    public ClassificationResult classify() {
        dataSet = rdd.map(record -> {
            String recordClassName = record.getClassname();
            List<Integer> features = record.getFeatures();
            List<Long> frequencies = record.getFrequencies();

            // features and frequencies are parallel lists; a repeated feature id keeps its last
            // frequency.
            Map<Integer, Long> wordCounts = new HashMap<>();
            for (int i = 0; i < features.size(); i++) {
                wordCounts.put(features.get(i), frequencies.get(i));
            }

            Vector feature = Vectors.sparse(countOfFeatures + 1, wordCounts.entrySet().stream().map(entry ->
                    new Tuple2<>(entry.getKey(), entry.getValue().doubleValue())).collect(Collectors.toList()));

            // Naive Bayes labels negatives -1.0 and the other two algorithms use 0.0; the
            // prediction checks below match these codes.
            if (type == ClassifierType.NAIVE_BAYES) {
                return new LabeledPoint(className.equals(recordClassName) ? 1.0 : -1.0, feature);
            } else if (type == ClassifierType.SVM) {
                return new LabeledPoint(className.equals(recordClassName) ? 1.0 : 0.0, feature);
            } else {
                return new LabeledPoint(className.equals(recordClassName) ? 1.0 : 0.0, feature);
            }
        });

        // The cast truncates: 25 records give 17.5, so 17 records train and 8 test.
        maxTrainingSetIndex = (long) (dataSet.count() * TRAINING_SET_RATIO);

        // The split is by index, so it depends on RDD order and is not random: indices 0 to 6
        // (7 records) train and the rest test.
        trainingSet = dataSet.zipWithIndex().filter(t -> t._2() < maxTrainingSetIndex).map(Tuple2::_1);
        testingSet = dataSet.zipWithIndex().filter(t -> t._2() >= maxTrainingSetIndex).map(Tuple2::_1);

        final ClassificationModel model;
        if (type == ClassifierType.NAIVE_BAYES) {
            model = NaiveBayes.train(trainingSet.rdd());
        } else if (type == ClassifierType.SVM) {
            // Trains with 10 SGD iterations.
            model = SVMWithSGD.train(trainingSet.rdd(), 10);
        } else {
            // Full batch, no regularisation.
            model = new LogisticRegressionWithSGD(5.0, 10, 0.0, 1.0).run(trainingSet.rdd());
        }

        // Tags each test point by comparing its prediction with its label; any prediction other
        // than 1.0 counts as negative.
        JavaRDD<String> result = testingSet.map(t -> {
            double predicted = model.predict(t.features());
            if (type == ClassifierType.NAIVE_BAYES) {
                if (predicted == 1.0) {
                    return t.label() == 1.0 ? "TP" : "FP";
                } else {
                    return t.label() == -1.0 ? "TN" : "FN";
                }
            } else if (type == ClassifierType.SVM) {
                if (predicted == 1.0) {
                    return t.label() == 1.0 ? "TP" : "FP";
                } else {
                    return t.label() == 0.0 ? "TN" : "FN";
                }
            } else {
                if (predicted == 1.0) {
                    return t.label() == 1.0 ? "TP" : "FP";
                } else {
                    return t.label() == 0.0 ? "TN" : "FN";
                }
            }
        });
        // countByValue returns only tags that occurred, so an absent tag gives null, which
        // longValue turns into 0.
        Map<String, Long> counts = result.countByValue();

        long totalCount = testingSet.count();

        double truePositiveCount = longValue(counts.get("TP"));

        double trueNegativeCount = longValue(counts.get("TN"));

        double falsePositiveCount = longValue(counts.get("FP"));

        double falseNegativeCount = longValue(counts.get("FN"));

        // Example: TP 3, TN 4, FP 1 and FN 2 over 10 test points give accuracy 0.7, precision
        // 0.75, recall 0.6 and specificity 0.8. An empty testing set makes accuracy 0/0, which is
        // NaN.
        double accuracy = ((truePositiveCount + trueNegativeCount)
                / totalCount);

        double precision = truePositiveCount / (truePositiveCount + falsePositiveCount);

        double recall = truePositiveCount / (truePositiveCount + falseNegativeCount);

        double specificity = trueNegativeCount / (trueNegativeCount + falsePositiveCount);

        return new ClassificationResult(accuracy, precision, recall, specificity);
    }

    /**
     * Maps a missing count to 0.
     */
    public static long longValue(Long val) {
        if (val == null) {
            return 0;
        }
        return val;
    }
}
