/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

public class IncomingBatchSummary extends BatchSummary {

    private static final long serialVersionUID = 1L;
}
