/*
 * Loads a text file of labelled lines into Cassandra in two phases on one thread pool. Every line
 * is first submitted for parsing, then each parsed result that has a class name is submitted for
 * storage, and the method blocks until all storage tasks end.
 */
package mcrf.chg.textmining.classification;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import mcrf.chg.textmining.tokenize.TokenizeType;

public class CassandraImport {
    private String textFilePath;

    public CassandraImport(String textFilePath) {
        this.textFilePath = textFilePath;
    }

    /**
     * Parses each line of the file into its class name and unigram features on an executor, then
     * persists each article there too; blank lines are skipped. Returns when all are stored.
     */
    public void importAndExtractFeatures() {
        // One pool, sized to the processor count, runs both the parse tasks and the persist tasks.
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        try {
            List<Future<LineResult>> lines = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(textFilePath))) {
                lines.add(executor.submit(new CSVLineReaderAsync(line, TokenizeType.UNIGRAM)));
            }
            List<Future<?>> persisted = new ArrayList<>();
            for (Future<LineResult> line : lines) {
                // Results are taken in file order; a parse that threw surfaces here as an
                // ExecutionException.
                LineResult result = line.get();
                // A null class name comes from a blank line.
                if (result.getClassName() != null) {
                    persisted.add(executor.submit(new LineResultPersistAsync(
                            new LineResultPersist(result.getArticleContent(), result.getClassName(), result.getFeatures()))));
                }
            }
            for (Future<?> persist : persisted) {
                persist.get();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException("Failed to import " + textFilePath, e);
        } finally {
            // shutdown only stops new submissions, so tasks already queued keep running even while
            // an exception is being thrown.
            executor.shutdown();
        }
    }
}
