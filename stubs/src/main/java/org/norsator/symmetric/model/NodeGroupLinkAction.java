/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

public enum NodeGroupLinkAction {
    P, W, R
}
