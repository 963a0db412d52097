package mcrf.chg.textmining.cassandra;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import mcrf.chg.textmining.classification.LineResultPersist.FeatureRecord;

/**
 * Stores articles and features in the keyspace textmining, through the Java driver, at the node
 * that the Spark connector's settings name (the system properties spark.cassandra.connection.host
 * and .port, spark.cassandra.auth.username and .password). The first use applies schema.cql.
 */
public enum CassandraManager {
    INSTANCE;

    public static final String KEYSPACE = "textmining";

    private Session session;

    private synchronized Session session() {
        if (session == null) {
            session = Cluster.builder()
                    .addContactPoint(System.getProperty("spark.cassandra.connection.host", "127.0.0.1"))
                    .withPort(Integer.getInteger("spark.cassandra.connection.port", 9042))
                    .withCredentials(System.getProperty("spark.cassandra.auth.username", ""),
                            System.getProperty("spark.cassandra.auth.password", ""))
                    .build().connect();
            try (InputStream is = CassandraManager.class.getClassLoader().getResourceAsStream("schema.cql")) {
                for (String statement : new String(is.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!statement.isBlank()) {
                        session.execute(statement);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return session;
    }

    public void addArticle(Integer id, String className, String content) {
        session().execute("INSERT INTO textmining.articles (id, classname, content) VALUES (?, ?, ?)", id, className, content);
    }

    /** The id of the feature with this value, or null when there is none. */
    public Integer featureExists(String value) {
        Row row = session().execute("SELECT id FROM textmining.features WHERE value = ?", value).one();
        return row == null ? null : (Integer) row.getObject("id");
    }

    public void addFeature(Integer id, String value) {
        session().execute("INSERT INTO textmining.features (value, id) VALUES (?, ?)", value, id);
    }

    /** Stores the article's feature ids with their counts, in the same order. */
    public void addArticleFeature(Integer articleId, String className, List<FeatureRecord> featureRecords) {
        List<Integer> ids = featureRecords.stream().map(FeatureRecord::getId).collect(Collectors.toList());
        List<Long> frequencies = featureRecords.stream().map(r -> (long) r.getFeature().getCount()).collect(Collectors.toList());
        session().execute("INSERT INTO textmining.article_features (id, classname, features, frequencies) VALUES (?, ?, ?, ?)",
                articleId, className, ids, frequencies);
    }

    /** The highest id in the table (articles or features), 0 when it is empty. */
    public int maxId(String table) {
        Object max = session().execute("SELECT max(id) AS id FROM textmining." + table).one().getObject("id");
        return max == null ? 0 : (Integer) max;
    }
}
