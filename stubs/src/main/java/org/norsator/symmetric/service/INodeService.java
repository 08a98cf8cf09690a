/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import org.norsator.symmetric.model.Node;

public interface INodeService {

    Node findIdentity();
}
