/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host and thread helpers.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The installation folder: system property sym.home, else the working directory.
     */
    public static String getSymHome() {
        return System.getProperty("sym.home", System.getProperty("user.dir"));
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public static String getIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }

    /**
     * Sleeps, and keeps the interrupt flag when interrupted.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One stack element a line, lines separated by "\r\n".
     */
    public static String formatStackTrace(StackTraceElement[] trace) {
        return formatStackTrace(trace, 0, true);
    }

    /**
     * One stack element a line, each indented by indent spaces; the first line only when
     * indentFirstLine is set.
     */
    public static String formatStackTrace(StackTraceElement[] trace, int indent, boolean indentFirstLine) {
        StringBuilder builder = new StringBuilder();
        String pad = " ".repeat(Math.max(indent, 0));
        for (int i = 0; i < trace.length; i++) {
            if (i > 0) {
                builder.append("\r\n");
            }
            if (i > 0 || indentFirstLine) {
                builder.append(pad);
            }
            builder.append(trace[i]);
        }
        return builder.toString();
    }
}
