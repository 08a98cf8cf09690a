/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class OutgoingBatches implements Serializable {

    private static final long serialVersionUID = 1L;

    protected List<OutgoingBatch> batches = new ArrayList<>();

    public OutgoingBatches() {
    }

    public OutgoingBatches(List<OutgoingBatch> batches) {
        this.batches = batches;
    }

    public int countBatches(boolean includeOnlyErrors) {
        int count = 0;
        for (OutgoingBatch batch : batches) {
            if (!includeOnlyErrors || batch.isErrorFlag()) {
                count++;
            }
        }
        return count;
    }

    public List<OutgoingBatch> filterBatchesForChannels(Set<String> channels) {
        List<OutgoingBatch> filtered = new ArrayList<>();
        for (OutgoingBatch batch : batches) {
            if (channels.contains(batch.getChannelId())) {
                filtered.add(batch);
            }
        }
        return filtered;
    }

    public List<OutgoingBatch> getBatches() {
        return batches;
    }

    public void setBatches(List<OutgoingBatch> batches) {
        this.batches = batches;
    }
}
