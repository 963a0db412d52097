package mcrf.chg.textmining.classification;

public class CassandraImport {
    private String textFilePath;

    public CassandraImport(String textFilePath) {
        this.textFilePath = textFilePath;
    }

    /**
     * The body is empty, so calling this does nothing.
     */
    public void importAndExtractFeatures() {
    }
}
