package mcrf.chg.textmining.cassandra;

/**
 * Hands out article and feature ids that go on from the highest ones in the store, so they stay
 * unique across runs against the same store.
 */
public enum IdGenerator {
    INSTANCE;

    private Integer lastArticleId;
    private Integer lastFeatureId;

    public synchronized Integer generateArticleId() {
        if (lastArticleId == null) {
            lastArticleId = CassandraManager.INSTANCE.maxId("articles");
        }
        return ++lastArticleId;
    }

    public synchronized Integer generateFeatureId() {
        if (lastFeatureId == null) {
            lastFeatureId = CassandraManager.INSTANCE.maxId("features");
        }
        return ++lastFeatureId;
    }
}
