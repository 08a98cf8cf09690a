/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.stage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Times writing and reading staged resources for a number of seconds, and rates each by its rows
 * per millisecond.
 */
public class StagingPerf {

    protected static final String LINE = "insert,\"1\",\"a staging performance test row\",\"2024-01-01 00:00:00.000\"\n";

    protected static final int LOW_ROWS_PER_MS = 10;

    protected static final int HIGH_ROWS_PER_MS = 1000;

    protected IStagingManager stagingManager;

    protected PerfListener listener;

    public StagingPerf(IStagingManager stagingManager, PerfListener listener) {
        this.stagingManager = stagingManager;
        this.listener = listener;
    }

    public static List<PerfResult> getEmptyResults() {
        return new ArrayList<>(Arrays.asList(new PerfResult("Write"), new PerfResult("Read")));
    }

    /**
     * Maps rows per millisecond linearly onto a rating: {@value #LOW_ROWS_PER_MS} or fewer give 1.0,
     * {@value #HIGH_ROWS_PER_MS} or more give 9.9.
     */
    protected static void rate(PerfResult result) {
        float rowsPerMs = result.getOperationsPerSecond() / 1000f;
        if (rowsPerMs <= LOW_ROWS_PER_MS) {
            result.setRating(1.0f);
        } else if (rowsPerMs >= HIGH_ROWS_PER_MS) {
            result.setRating(9.9f);
        } else {
            result.setRating(9.9f * (rowsPerMs - LOW_ROWS_PER_MS) / (HIGH_ROWS_PER_MS - LOW_ROWS_PER_MS));
        }
    }

    public List<PerfResult> run(int seconds) {
        List<PerfResult> results = getEmptyResults();
        PerfResult write = results.get(0);
        PerfResult read = results.get(1);
        long end = System.currentTimeMillis() + seconds * 1000L;
        long start = System.currentTimeMillis();
        int round = 0;
        try {
            while (System.currentTimeMillis() < end) {
                IStagedResource resource = stagingManager.create("perf", "staging", round++);
                long t = System.currentTimeMillis();
                BufferedWriter writer = resource.getWriter(0);
                for (int i = 0; i < 1000; i++) {
                    writer.write(LINE);
                }
                resource.close();
                resource.setState(IStagedResource.State.DONE);
                write.incrementCount(1000);
                write.incrementMillis(System.currentTimeMillis() - t);
                t = System.currentTimeMillis();
                BufferedReader reader = resource.getReader();
                int lines = 0;
                while (reader.readLine() != null) {
                    lines++;
                }
                resource.close();
                read.incrementCount(lines);
                read.incrementMillis(System.currentTimeMillis() - t);
                resource.delete();
                rate(write);
                rate(read);
                if (listener != null) {
                    listener.update(results, Math.min(100f, 100f * (System.currentTimeMillis() - start) / (seconds * 1000f)));
                }
            }
            write.setOutcome("Success");
            read.setOutcome("Success");
        } catch (IOException e) {
            write.setOutcome(e.getMessage());
        }
        return results;
    }
}
