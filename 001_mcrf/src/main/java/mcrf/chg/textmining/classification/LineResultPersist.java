/*
 * Stores one parsed article in Cassandra through CassandraManager. persist gives the article a
 * fresh id and writes it, then resolves each token to a feature id: it reuses the id of a feature
 * already stored under the same value and creates one otherwise. Finally it writes the article's
 * feature links together with its class name. The article row is written before any feature, and
 * features must be non-null.
 */
package mcrf.chg.textmining.classification;

import java.util.ArrayList;
import java.util.List;

import mcrf.chg.textmining.cassandra.CassandraManager;
import mcrf.chg.textmining.cassandra.IdGenerator;
import mcrf.chg.textmining.tokenize.Token;

public class LineResultPersist {
    private final String content;
    private final String className;
    private final List<Token> features;

    public LineResultPersist(String content, String className, List<Token> features) {
        this.content = content;
        this.className = className;
        this.features = features;
    }

    public void persist() {
        CassandraManager cm = CassandraManager.INSTANCE;
        Integer articleId = IdGenerator.INSTANCE.generateArticleId();
        cm.addArticle(articleId, className, content);

        List<FeatureRecord> featureRecords = new ArrayList<>();
        // The stream is sequential, so feature lookups and inserts run one at a time in token
        // order.
        features.stream().map(feature -> {
            Integer id = cm.featureExists(feature.getValue());
            if (id == null) {
                id = IdGenerator.INSTANCE.generateFeatureId();
                cm.addFeature(id, feature.getValue());
            }
            return new FeatureRecord(id, feature);
        }).forEach(record -> featureRecords.add(record));

        cm.addArticleFeature(articleId, className, featureRecords);
    }

    public String getContent() {
        return content;
    }

    public String getClassName() {
        return className;
    }

    public List<Token> getFeatures() {
        return features;
    }


    /**
     * Pairs a token with the feature id it was stored under, for the article-feature write.
     */
    public class FeatureRecord {
        private final Integer id;
        private final Token feature;

        public FeatureRecord(Integer id, Token feature) {
            this.id = id;
            this.feature = feature;
        }

        public Integer getId() {
            return id;
        }

        public Token getFeature() {
            return feature;
        }
    }
}
