/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.db;

/**
 * The sequences the engine draws ids from.
 */
public enum SequenceIdentifier {
    DATA, TRIGGER_HIST, OUTGOING_BATCH, REQUEST;
}
