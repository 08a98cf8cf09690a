/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.ext;

import org.norsator.extension.IExtensionPoint;

public interface INodeRegistrationAuthenticator extends IExtensionPoint {

    boolean authenticate(String userId, String password);
}
