/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.security;

import org.norsator.extension.IExtensionPoint;

public interface INodePasswordFilter extends IExtensionPoint {

    String onNodeSecuritySave(String password, String nodeId);

    String onNodeSecurityRender(String password, String nodeId);
}
