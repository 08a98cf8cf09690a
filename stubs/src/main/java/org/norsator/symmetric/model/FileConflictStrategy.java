/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

public enum FileConflictStrategy {
    SOURCE_WINS, TARGET_WINS, MANUAL, NEWER_WINS, OLDER_WINS
}
