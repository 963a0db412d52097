package mcrf.chg.textmining.classification;

import static com.datastax.spark.connector.japi.CassandraJavaUtil.javaFunctions;
import static com.datastax.spark.connector.japi.CassandraJavaUtil.mapRowTo;

import com.datastax.spark.connector.japi.rdd.CassandraJavaRDD;

import mcrf.chg.textmining.cassandra.CassandraManager;
import mcrf.chg.textmining.cassandra.model.ArticleFeature;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;

/**
 * Imports the articles of a text file, lines of the form: class "text", then classifies the stored
 * articles for one class name with each classifier type.
 * Arguments: the text file and the class name.
 */
public class Main {
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Arguments: <text file> <class name>");
            System.exit(1);
        }
        new CassandraImport(args[0]).importAndExtractFeatures();

        SparkConf conf = new SparkConf().setMaster(Constants.SPARK_MASTER).setAppName(Constants.SPARK_APP);
        try (JavaSparkContext sc = new JavaSparkContext(conf)) {
            sc.setLogLevel("WARN");
            CassandraJavaRDD<ArticleFeature> rdd = javaFunctions(sc)
                    .cassandraTable(CassandraManager.KEYSPACE, "article_features", mapRowTo(ArticleFeature.class));
            int countOfFeatures = CassandraManager.INSTANCE.maxId("features");
            for (ClassifierType type : ClassifierType.values()) {
                ClassificationResult result = new Classifier(countOfFeatures, args[1], rdd, type).classify();
                System.out.printf("%s: accuracy %.3f, precision %.3f, recall %.3f, specificity %.3f%n", type,
                        result.getAccuracy(), result.getPrecision(), result.getRecall(), result.getSpecificity());
            }
        }
    }
}
