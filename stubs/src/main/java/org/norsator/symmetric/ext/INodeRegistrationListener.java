/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.ext;

import java.util.Map;

import org.norsator.extension.IExtensionPoint;

public interface INodeRegistrationListener extends IExtensionPoint {

    void registrationUrlUpdated(String url);

    void registrationNextAttemptUpdated(int seconds);

    Map<String, String> getRequestProperties();

    void registrationStarting(Thread thread);

    void registrationFailed(String message);

    void registrationSyncTriggers();

    void registrationSuccessful();
}
