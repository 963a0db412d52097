/*
 * Runnable adapter that lets an executor run one LineResultPersist.persist call.
 */
package mcrf.chg.textmining.classification;

public class LineResultPersistAsync implements Runnable {
    private final LineResultPersist persist;

    public LineResultPersistAsync(LineResultPersist persist) {
        this.persist = persist;
    }

    @Override
    public void run() {
        persist.persist();
    }
}
