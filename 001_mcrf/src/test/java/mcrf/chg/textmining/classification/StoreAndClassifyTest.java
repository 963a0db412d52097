/*
 * Starts one local node for the whole class on free ports and checks the store end to end:
 * persisting an article's features by reusing or creating ids, importing a text file line by line,
 * and classifying stored articles with each classifier type. The connector's system properties
 * point CassandraManager at the node, while the class's own session reads the tables directly to
 * check what was written. The tests share the node and its tables, so the import test compares
 * counts before and after, and the classification test clears article_features first.
 */
package mcrf.chg.textmining.classification;

import static com.datastax.spark.connector.japi.CassandraJavaUtil.javaFunctions;
import static com.datastax.spark.connector.japi.CassandraJavaUtil.mapRowTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import mcrf.chg.textmining.cassandra.CassandraManager;
import mcrf.chg.textmining.cassandra.model.ArticleFeature;
import mcrf.chg.textmining.tokenize.Token;
import mcrf.chg.textmining.tokenize.TokenizeType;
import node.ClusterNode;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the node stand-in, which the class starts; CassandraManager finds it by the connector's settings. */
public class StoreAndClassifyTest {
    /**
     * Shared by all tests; opened in startNode and closed in stopNode.
     */
    private static ClusterNode node;
    private static Cluster cluster;
    private static Session session;

    /**
     * Binds port 0 so the system picks an unused port, then closes the socket at once so the node
     * can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startNode() throws Exception {
        int port = freePort();
        // The same CQL port goes to the node and to the connector's port setting below, which
        // CassandraManager reads; JMX and Thrift get their own free ports.
        System.setProperty("node.cqlPort", String.valueOf(port));
        System.setProperty("node.jmxPort", String.valueOf(freePort()));
        System.setProperty("node.thriftPort", String.valueOf(freePort()));
        System.setProperty("node.data", Files.createTempDirectory("node").toString());
        System.setProperty("spark.cassandra.connection.port", String.valueOf(port));
        // All connector settings must be in place before CassandraManager first opens its session,
        // since it reads them only then.
        System.setProperty("spark.cassandra.auth.username", "cassandra");
        System.setProperty("spark.cassandra.auth.password", "cassandra");
        node = ClusterNode.start();
        cluster = Cluster.builder().addContactPoint("127.0.0.1").withPort(port).withCredentials("cassandra", "cassandra").build();
        session = cluster.connect();
        // Any call opens CassandraManager's session, which applies schema.cql, so the keyspace and
        // tables exist before the tests and this class's session query them.
        CassandraManager.INSTANCE.maxId("articles");
    }

    @AfterClass
    public static void stopNode() throws Exception {
        // The cluster is closed before the node it is connected to.
        cluster.close();
        node.close();
    }

    /**
     * count(*) comes back as a bigint, hence the cast to Long.
     */
    private static long count(String table) {
        return (Long) session.execute("SELECT count(*) AS n FROM textmining." + table).one().getObject("n");
    }

    @Test
    public void persistReusesKnownFeaturesAndCreatesNewOnes() {
        // "penalty" is stored under id 9000 up front, so persist must reuse that id, while "kick"
        // is checked to be absent and must get a newly generated one.
        CassandraManager.INSTANCE.addFeature(9000, "penalty");
        assertNull(CassandraManager.INSTANCE.featureExists("kick"));
        new LineResultPersist("\"a penalty kick\"", "sport", List.of(new Token("penalty", 2), new Token("kick", 1))).persist();

        // The highest article id is read back as the one persist just wrote.
        Row row = session.execute("SELECT * FROM textmining.article_features WHERE id = ?", CassandraManager.INSTANCE.maxId("articles")).one();
        assertEquals("sport", row.getObject("classname"));
        Integer kick = CassandraManager.INSTANCE.featureExists("kick");
        // Feature ids keep the token order: the reused 9000 first, then whatever id "kick" was
        // given.
        assertEquals(List.of(9000, kick), row.getObject("features"));
        // Frequencies are the token counts 2 and 1, stored as bigints, hence Long.
        assertEquals(List.of(2L, 1L), row.getObject("frequencies"));
        // The same id keys the articles table, whose content keeps the quotes as given.
        assertEquals("\"a penalty kick\"", session.execute("SELECT content FROM textmining.articles WHERE id = ?", row.getObject("id")).one().getString("content"));
    }

    @Test
    public void importStoresEachLineOfTheFile() throws Exception {
        Path file = Files.createTempFile("articles", ".txt");
        // Four article lines and one blank line; the blank line stores nothing, so three articles
        // are expected.
        Files.writeString(file, "sport \"The team won the match.\"\n\ncooking \"Bake the bread in the oven.\"\nsport \"A late goal.\"\n");
        // Earlier tests may already have stored rows, so counts are compared before and after the
        // import.
        long articles = count("articles");
        new CassandraImport(file.toString()).importAndExtractFeatures();
        assertEquals(articles + 3, count("articles"));
        assertEquals(articles + 3, count("article_features"));
        // "oven" occurs only in the cooking line, so it must now be a stored feature.
        assertNotNull(CassandraManager.INSTANCE.featureExists("oven"));
    }

    @Test
    public void classifiesWithEachTypeOnTheLaterArticles() throws Exception {
        // Empties article_features so the classifier sees only the ten articles below; the
        // articles and features tables keep their rows.
        session.execute("DELETE FROM textmining.article_features");
        String sport = "sport \"football match goal team football match goal team striker\"";
        String cooking = "cooking \"bake oven flour sugar bake oven flour sugar butter\"";
        // Ten articles: the first seven (indices 0 to 6) train, the last three, all sport, test.
        for (String line : List.of(sport, cooking, sport, cooking, sport, cooking, cooking, sport, sport, sport)) {
            // Each line is read as unigrams and persisted with its class name and features.
            CSVLineReader reader = new CSVLineReader(line, TokenizeType.UNIGRAM);
            new LineResultPersist(line, reader.getClassName(), reader.getFeatures()).persist();
        }
        try (JavaSparkContext sc = new JavaSparkContext(new SparkConf().setMaster(Constants.SPARK_MASTER).setAppName(Constants.SPARK_APP))) {
            // Every test article predicted right: for "sport" three true positives and no negatives,
            // for "cooking" three true negatives and no positives.
            for (String className : List.of("sport", "cooking")) {
                // With no positives, precision and recall for "cooking" come to 0/0 and are
                // expected as NaN, as is specificity for "sport" with no negatives; assertEquals
                // with a delta counts NaN equal to NaN.
                double positive = className.equals("sport") ? 1.0 : Double.NaN;
                double negative = className.equals("sport") ? Double.NaN : 1.0;
                for (ClassifierType type : ClassifierType.values()) {
                    // A new Classifier per class and type over a fresh read of the table, with the
                    // highest feature id as the feature count.
                    ClassificationResult result = new Classifier(CassandraManager.INSTANCE.maxId("features"), className,
                            javaFunctions(sc).cassandraTable("textmining", "article_features", mapRowTo(ArticleFeature.class)), type).classify();
                    String message = type.name() + " " + className;
                    // A delta of zero means each value must match exactly.
                    assertEquals(message, 1.0, result.getAccuracy(), 0.0);
                    assertEquals(message, positive, result.getPrecision(), 0.0);
                    assertEquals(message, positive, result.getRecall(), 0.0);
                    assertEquals(message, negative, result.getSpecificity(), 0.0);
                }
            }
        }
    }
}
