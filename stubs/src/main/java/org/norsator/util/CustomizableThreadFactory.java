/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named namePrefix-1, namePrefix-2, ...
 */
public class CustomizableThreadFactory implements ThreadFactory {

    private final String namePrefix;

    private final AtomicInteger count = new AtomicInteger();

    public CustomizableThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, namePrefix + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
