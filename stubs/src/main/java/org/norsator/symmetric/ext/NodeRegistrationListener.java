/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.ext;

import java.util.Map;

/**
 * A registration listener that ignores every event; subclasses override the ones they want.
 */
public class NodeRegistrationListener implements INodeRegistrationListener {

    @Override
    public void registrationUrlUpdated(String url) {
    }

    @Override
    public void registrationNextAttemptUpdated(int seconds) {
    }

    @Override
    public Map<String, String> getRequestProperties() {
        return null;
    }

    @Override
    public void registrationStarting(Thread thread) {
    }

    @Override
    public void registrationFailed(String message) {
    }

    @Override
    public void registrationSyncTriggers() {
    }

    @Override
    public void registrationSuccessful() {
    }
}
