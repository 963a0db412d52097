package mcrf.chg.textmining.cassandra.model;

import java.io.Serializable;
import java.util.List;

/**
 * A row of article_features: an article's class name, its feature ids and their frequencies, in
 * the same order. A JavaBean, so the connector can read rows into it.
 */
public class ArticleFeature implements Serializable {
    private String classname;
    private List<Integer> features;
    private List<Long> frequencies;

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public List<Integer> getFeatures() {
        return features;
    }

    public void setFeatures(List<Integer> features) {
        this.features = features;
    }

    public List<Long> getFrequencies() {
        return frequencies;
    }

    public void setFrequencies(List<Long> frequencies) {
        this.frequencies = frequencies;
    }
}
