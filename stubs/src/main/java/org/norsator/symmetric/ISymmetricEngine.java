/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric;

import org.norsator.security.ISecurityService;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;

public interface ISymmetricEngine {

    String getEngineName();

    String getSyncUrl();

    IParameterService getParameterService();

    INodeService getNodeService();

    IExtensionService getExtensionService();

    ISecurityService getSecurityService();
}
