/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.stage;

import java.util.List;

/**
 * Told about the progress of a performance test.
 */
public interface PerfListener {

    void update(List<PerfResult> results, float percentComplete);
}
