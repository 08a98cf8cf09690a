/*
 * Runs the staging performance test for the current engine inside the shared performance-test
 * dialog. The constructor supplies the engine name, a "-stage-test" suffix and a title to the base
 * dialog, which calls runTest and getInitialResults.
 */
package com.norsator.symmetric.console.impl;

import java.util.List;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import org.norsator.symmetric.io.stage.PerfResult;
import org.norsator.symmetric.io.stage.StagingPerf;

public class StagingTestPanel extends AbstractPerformanceTestDialog {
    private static final long serialVersionUID = 1L;

    public StagingTestPanel(ConsoleController controller) {
        super(controller, controller.getSymmetricEngine().getEngineName(), "-stage-test", "Staging Test");
    }

    @Override
    protected List<PerfResult> runTest() {
        // The dialog itself is passed to StagingPerf along with the engine's staging manager.
        StagingPerf perf = new StagingPerf(controller.getSymmetricEngine().getStagingManager(), this);
        return perf.run(5);
    }
    
    @Override
    protected List<PerfResult> getInitialResults() {
        // Supplies StagingPerf's empty result set for the base dialog to use before a run
        // completes.
        return StagingPerf.getEmptyResults();
    }    
}
