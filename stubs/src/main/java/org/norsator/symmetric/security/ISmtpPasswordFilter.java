/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.security;

import org.norsator.extension.IExtensionPoint;

public interface ISmtpPasswordFilter extends IExtensionPoint {

    String onSmtpPasswordSave(String password);

    String onSmtpPasswordRender(String password);
}
