package com.norsator.symmetric.notification;

/**
 * Holds the registry factory that the metrics endpoint scrapes. The first factory bound stays, so
 * every scrape reads the same registry.
 */
public class MeterRegistryHolder {

    public static volatile PrometheusMeterRegistryFactory registry;

    public void bind(PrometheusMeterRegistryFactory registryFactory) {
        synchronized (MeterRegistryHolder.class) {
            if (registry == null) {
                registry = registryFactory;
            }
        }
    }

}
