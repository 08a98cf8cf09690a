/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.util;

import java.util.Random;

/**
 * A delay in [0, maxValue) that stays the same for one node, so that nodes spread their start times.
 */
public class RandomTimeSlot {

    private final Random random;

    private final int maxValue;

    public RandomTimeSlot(String externalId, int maxValue) {
        this.random = new Random(externalId == null ? 0 : externalId.hashCode());
        this.maxValue = maxValue;
    }

    public int getRandomValueSeededByExternalId() {
        return maxValue > 0 ? random.nextInt(maxValue) : 0;
    }
}
