/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.model;

/**
 * The source of a trigger as one platform holds it.
 */
public class PlatformTrigger {

    private String platformName;

    private String triggerSource;

    public PlatformTrigger(String platformName, String triggerSource) {
        this.platformName = platformName;
        this.triggerSource = triggerSource;
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getTriggerSource() {
        return triggerSource;
    }
}
