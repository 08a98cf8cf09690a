/*
 * Runs registered listeners on a shared timer. On each tick, data is loaded off the UI thread
 * through onBackgroundDataRefresh, and the result is then pushed into the UI through UI.access and
 * onBackgroundUIRefresh. scheduleRefresh creates the scheduler when it is first needed and
 * shutdown discards it. setEngine supplies the engine handed to every listener and resets the
 * interval from the dashboard.refresh.rate.ms parameter. register, unregister and unregisterAll
 * guard the listener set with a single lock, while queueRefresh runs one listener at once, outside
 * the timer.
 */
package com.norsator.symmetric.console.ui;

import com.norsator.symmetric.console.impl.BackgroundRefreshListener;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.norsator.symmetric.ISymmetricEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class BackgroundRefresherService {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected ISymmetricEngine engine;
    
    protected ConsoleController controller;

    /**
     * Holds the periodic task so that cancelRefresh can stop it before a replacement is scheduled;
     * null means no periodic task is active.
     */
    protected Future<?> refreshTask;

    private transient ThreadPoolTaskScheduler scheduler;

    /**
     * Guarded by lock; each tick iterates a copy taken under the lock, so registrations from UI
     * threads cannot disturb a refresh in progress.
     */
    protected Set<BackgroundRefreshListener<Object>> refreshers = new HashSet<>();

    protected Lock lock = new ReentrantLock();

    /**
     * Delay in milliseconds between the end of one tick and the start of the next; it stays at ten
     * seconds until setEngine or setRefreshInterval changes it.
     */
    protected int refreshIntervalMs = 10000;
    
    public BackgroundRefresherService(ConsoleController controller) {
        this.controller = controller;
    }

    /**
     * Any change cancels the current periodic task and schedules a new one with the new delay,
     * creating the scheduler first if none exists.
     */
    public void setRefreshInterval(int intervalMs) {
        this.refreshIntervalMs = intervalMs;
        scheduleRefresh();
    }

    public boolean isRunning() {
        return scheduler != null && refreshTask != null;
    }

    protected void cancelRefresh() {
        if (refreshTask != null) {
            // Passing false lets a tick that is already running finish instead of interrupting a
            // listener in the middle of its work.
            refreshTask.cancel(false);
            refreshTask = null;
        }
    }

    protected void scheduleRefresh() {
        cancelRefresh();
        if (scheduler == null) {
            // Adds the console user id, with whitespace replaced by hyphens, to the thread names;
            // for example, user id "ops admin" gives "background-refresher-ops-admin-". With no
            // user, the suffix is empty.
            String userId = controller.getConsoleUser() != null ? controller.getConsoleUser().getUserId() + "-" : "";
            userId = userId.replaceAll("\\s", "-");
            scheduler = new ThreadPoolTaskScheduler();
            scheduler.setThreadNamePrefix("background-refresher-" + userId);
            // Several threads let the periodic tick and one-off queued refreshes run at the same
            // time.
            scheduler.setPoolSize(5);
            scheduler.setWaitForTasksToCompleteOnShutdown(true);
            scheduler.initialize();
        }

        if (scheduler != null) {
            refreshTask = scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    // The set is copied under the lock and the lock is released before any
                    // listener runs, so a slow listener never blocks register or unregister.
                    Set<BackgroundRefreshListener<Object>> refreshingCopy = null;
                    try {
                        lock.lock();
                        refreshingCopy = new HashSet<>(refreshers);
                    } finally {
                        lock.unlock();
                    }

                    for (BackgroundRefreshListener<Object> refreshing : refreshingCopy) {
                        refreshData(refreshing);
                    }
                    
                }
            }, Duration.ofMillis(refreshIntervalMs));
        }
    }

    /**
     * Catching Throwable here keeps the fixed-delay task alive, because an exception escaping a
     * scheduled run would suppress every later run.
     */
    protected void refreshData(final BackgroundRefreshListener<Object> refreshing) {
        try {
            String engineName = "not available";
            if (engine != null) {
                engineName = engine.getEngineName();
            }
            // MDC is per thread, so each log line written during this refresh carries the engine
            // name, or "not available" when no engine is set yet.
            MDC.put("engineName", engineName);
            long ts = System.currentTimeMillis();
            final Object data = refreshing.onBackgroundDataRefresh(engine);
            long timeItTookInMs = (System.currentTimeMillis() - ts);
            if (timeItTookInMs > 10000) {
                logger.info("refreshing data for {} for engine: {} took {}ms",
                        refreshing.getClass().getSimpleName(), engineName, timeItTookInMs);
            }
        
            UI ui = controller.getUI().orElse(null);
            // Data is delivered only to a UI that is still attached; when the UI is missing or
            // closed, the result is dropped.
            if (ui != null && ui.getElement().getNode().isAttached()) {
                // The intersection cast makes the lambda serializable, so it can be queued along
                // with the Vaadin session.
                ui.access((Command & Serializable) () -> refreshUi(refreshing, data));
            }
        } catch (Throwable e) {
            logger.error("Exception while refreshing " + refreshing.getClass(), e);
        }
    }
    
    public void setEngine(ISymmetricEngine engine) {
        this.engine = engine;
        // The engine must be non-null; when the parameter is absent, the interval falls back to
        // 10000 ms.
        setRefreshInterval(engine.getParameterService().getInt("dashboard.refresh.rate.ms", 10000));      
    }

    /**
     * Runs the listener once with zero delay on the scheduler's executor, starting the periodic
     * task first if no scheduler exists; returns null when no scheduler is available.
     */
    public ScheduledFuture<?> queueRefresh(final BackgroundRefreshListener<? extends Object> refreshing) {
        if (scheduler == null) {
            scheduleRefresh();
        }

        if (scheduler != null) {
            return scheduler.getScheduledExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    refreshData((BackgroundRefreshListener<Object>) refreshing);
                }
            }, 0, TimeUnit.MILLISECONDS);
        } else {
            logger.error("Failed to queue work because the background refresher service has been shut down");
            return null;
        }
    }

    public void register(BackgroundRefreshListener<? extends Object> refreshing) {
        logger.debug("registered background refresher " + refreshing.getClass().getSimpleName());
        try {
            lock.lock();
            refreshers.add((BackgroundRefreshListener<Object>) refreshing);
        } finally {
            lock.unlock();
        }
    }

    public void unregister(BackgroundRefreshListener<? extends Object> refreshing) {
        logger.debug("unregistered background refresher " + refreshing.getClass().getSimpleName());
        try {
            lock.lock();
            refreshers.remove((BackgroundRefreshListener<Object>) refreshing);
        } finally {
            lock.unlock();
        }
    }

    public void unregisterAll() {
        logger.debug("unregisterAll refreshers");
        try {
            lock.lock();
            refreshers.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The scheduler waits for running tasks before it stops; afterwards scheduleRefresh or
     * queueRefresh builds a new scheduler on demand.
     */
    public void shutdown() {
        logger.debug("The background refresher service is shutting down");
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }
    
    /**
     * Runs inside UI.access, so the session is locked while this executes. A failure is first
     * reported to the listener's onUIError and then logged.
     */
    private void refreshUi(BackgroundRefreshListener refreshing, final Object data) {
        try {
            long currentTime = System.currentTimeMillis();
            refreshing.onBackgroundUIRefresh(data);
            long timeItTookInMillis = System.currentTimeMillis() - currentTime;
            if (timeItTookInMillis > 10000) {
                logger.info("refreshing ui for {} took {}ms", refreshing.getClass().getSimpleName(),
                        timeItTookInMillis);
            }
        } catch (Throwable ex) {
            refreshing.onUIError(ex);
            logger.warn("Error during background refresh of " + refreshing.getClass(), ex);
        }
    }
    
}
