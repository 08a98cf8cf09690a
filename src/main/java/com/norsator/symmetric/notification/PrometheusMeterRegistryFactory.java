/*
 * Keeps one Prometheus registry and keeps adding throughput gauges to it. On first use getRegistry
 * creates the registry and binds the JVM and system binders. Every call then scans the running
 * engines and gives four gauges to each engine whose statistic manager is a throughput manager and
 * whose name has not been seen before. Each gauge recomputes its manager's one-day totals when it
 * is read. getRegistry is synchronized, so concurrent callers neither create two registries nor
 * register an engine twice.
 */
package com.norsator.symmetric.notification;

import com.norsator.symmetric.statistic.IThroughputStatisticManager;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;

import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;

/**
 * Builds the Prometheus registry on first use, with the JVM metrics bound, and adds the row
 * counts of each running engine's throughput statistics as gauges tagged with the engine name.
 */
public class PrometheusMeterRegistryFactory {

    /**
     * Created lazily under the lock in getRegistry; gauge registers on this field, so it may only
     * run after the registry exists.
     */
    private PrometheusMeterRegistry registry;

    /**
     * A concurrent set of engine names; add returns false for a name already present, which limits
     * each engine name to one set of gauges.
     */
    private Set<String> enginesWithGauges = ConcurrentHashMap.newKeySet();

    /**
     * Besides building the registry, each call picks up engines started since the previous call,
     * so gauges appear only once getRegistry has run after an engine starts.
     */
    public synchronized PrometheusMeterRegistry getRegistry() {
        if (registry == null) {
            registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
            new ClassLoaderMetrics().bindTo(registry);
            new JvmMemoryMetrics().bindTo(registry);
            new JvmGcMetrics().bindTo(registry);
            new JvmThreadMetrics().bindTo(registry);
            new ProcessorMetrics().bindTo(registry);
            new UptimeMetrics().bindTo(registry);
        }
        for (ISymmetricEngine engine : AbstractSymmetricEngine.findEngines()) {
            // Because && short-circuits, a name is recorded only for an engine with a throughput
            // manager. An engine without one is checked again on later calls.
            if (engine.getStatisticManager() instanceof IThroughputStatisticManager
                    && enginesWithGauges.add(engine.getEngineName())) {
                IThroughputStatisticManager statistics = (IThroughputStatisticManager) engine.getStatisticManager();
                // Only CDC and reload row counts are exported; byte counts and system-channel
                // totals are not turned into gauges.
                gauge("engine.cdc.rows.in", engine, statistics, s -> s.getCdcRowsIn());
                gauge("engine.cdc.rows.out", engine, statistics, s -> s.getCdcRowsOut());
                gauge("engine.reload.rows.in", engine, statistics, s -> s.getReloadRowsIn());
                gauge("engine.reload.rows.out", engine, statistics, s -> s.getReloadRowsOut());
            }
        }
        return registry;
    }

    protected void gauge(String name, ISymmetricEngine engine, IThroughputStatisticManager statistics,
            ToDoubleFunction<IThroughputStatisticManager> value) {
        // The manager is the gauge's state object, and the function recomputes before reading, so
        // the value always comes from a fresh one-day computation.
        Gauge.builder(name, statistics, s -> {
            // Each scrape computes the totals of the last day again, so they follow the statistics.
            s.getThroughput(24L * 60 * 60 * 1000);
            return value.applyAsDouble(s);
        }).tag("engine", engine.getEngineName()).register(registry);
    }

}
