/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.norsator.util.LogSummary;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.FileAppender;

/**
 * Log levels of the logging back end, the log file, and summaries of the warnings and errors
 * logged, per engine (the engineName of the log context), collected by an appender on the root
 * logger.
 */
public class LogSummaryAppenderUtils {

    protected static final String DEFAULT_LOG_LAYOUT_PATTERN = "%d %-5p [%X{engineName}] [%c{1}] [%t] %m%n";

    private static final Map<String, Map<String, LogSummary>> errors = new ConcurrentHashMap<>();

    private static final Map<String, Map<String, LogSummary>> warnings = new ConcurrentHashMap<>();

    private static SummaryAppender appender;

    /**
     * Collects the warnings and errors logged from now on. A reset of the logging configuration
     * (as a Spring Boot start does) drops the appender, so a later call adds it again.
     */
    public static synchronized void registerLogSummaryAppender() {
        if (LoggerFactory.getILoggerFactory() instanceof LoggerContext && (appender == null
                || ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getAppender("logSummary") == null)) {
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            appender = new SummaryAppender();
            appender.setContext(context);
            appender.setName("logSummary");
            appender.start();
            context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).addAppender(appender);
        }
    }

    static class SummaryAppender extends AppenderBase<ILoggingEvent> {

        @Override
        protected void append(ILoggingEvent event) {
            boolean error = event.getLevel() == ch.qos.logback.classic.Level.ERROR;
            if (!error && event.getLevel() != ch.qos.logback.classic.Level.WARN) {
                return;
            }
            String engineName = event.getMDCPropertyMap().getOrDefault("engineName", "");
            Map<String, LogSummary> summaries = (error ? errors : warnings).computeIfAbsent(engineName, e -> new ConcurrentHashMap<>());
            LogSummary summary = summaries.computeIfAbsent(event.getFormattedMessage(), m -> {
                LogSummary s = new LogSummary();
                s.setLevel(error ? Level.ERROR : Level.WARN);
                s.setMessage(m);
                s.setFirstOccurranceTime(event.getTimeStamp());
                return s;
            });
            summary.setCount(summary.getCount() + 1);
            summary.setMostRecentTime(event.getTimeStamp());
            summary.setMostRecentThreadName(event.getThreadName());
            IThrowableProxy proxy = event.getThrowableProxy();
            if (proxy instanceof ThrowableProxy) {
                Throwable throwable = ((ThrowableProxy) proxy).getThrowable();
                summary.setThrowable(throwable);
                StringWriter trace = new StringWriter();
                throwable.printStackTrace(new PrintWriter(trace));
                summary.setStackTrace(trace.toString());
            }
        }
    }

    protected static List<LogSummary> summaries(Map<String, Map<String, LogSummary>> map, String engineName) {
        List<LogSummary> list = new ArrayList<>();
        list.addAll(map.getOrDefault(engineName, Map.of()).values());
        if (engineName != null && !engineName.isEmpty()) {
            list.addAll(map.getOrDefault("", Map.of()).values());
        }
        return list;
    }

    public static List<LogSummary> getLogSummaryErrors(String engineName) {
        return summaries(errors, engineName);
    }

    public static List<LogSummary> getLogSummaryWarnings(String engineName) {
        return summaries(warnings, engineName);
    }

    public static void clearAllLogSummaries(String engineName) {
        errors.remove(engineName);
        warnings.remove(engineName);
        errors.remove("");
        warnings.remove("");
    }

    protected static Logger logger(String name) {
        return ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(name);
    }

    protected static Level toSlf4j(ch.qos.logback.classic.Level level) {
        return level == null ? null : Level.intToLevel(level.toInt() == ch.qos.logback.classic.Level.ALL_INT ? Level.TRACE.toInt()
                : Math.min(level.toInt(), Level.ERROR.toInt()));
    }

    public static Level getLevel(String loggerName) {
        return toSlf4j(logger(loggerName).getEffectiveLevel());
    }

    public static Level getRootLevel() {
        return getLevel(org.slf4j.Logger.ROOT_LOGGER_NAME);
    }

    public static void setLevel(String loggerName, Level level) {
        logger(loggerName).setLevel(level == null ? null : ch.qos.logback.classic.Level.toLevel(level.toString()));
    }

    /**
     * The file that the root logger writes to, or null when it writes to none.
     */
    public static File getLogFile() {
        FileAppender<ILoggingEvent> fileAppender = findFileAppender();
        return fileAppender == null || fileAppender.getFile() == null ? null : new File(fileAppender.getFile());
    }

    public static boolean isDefaultLogLayoutPattern() {
        FileAppender<ILoggingEvent> fileAppender = findFileAppender();
        return fileAppender != null && fileAppender.getEncoder() instanceof PatternLayoutEncoder
                && DEFAULT_LOG_LAYOUT_PATTERN.equals(((PatternLayoutEncoder) fileAppender.getEncoder()).getPattern());
    }

    @SuppressWarnings("unchecked")
    protected static FileAppender<ILoggingEvent> findFileAppender() {
        if (!(LoggerFactory.getILoggerFactory() instanceof LoggerContext)) {
            return null;
        }
        java.util.Iterator<Appender<ILoggingEvent>> it = logger(org.slf4j.Logger.ROOT_LOGGER_NAME).iteratorForAppenders();
        while (it.hasNext()) {
            Appender<ILoggingEvent> next = it.next();
            if (next instanceof FileAppender) {
                return (FileAppender<ILoggingEvent>) next;
            }
        }
        return null;
    }
}
