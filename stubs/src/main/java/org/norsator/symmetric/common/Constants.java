/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.common;

/**
 * Names the engine uses in several places.
 */
public class Constants {

    public static final String CHANNEL_CONFIG = "config";

    public static final String CHANNEL_RELOAD = "reload";

    public static final String CHANNEL_DEFAULT = "default";

    public static final String CHANNEL_HEARTBEAT = "heartbeat";

    public static final String CHANNEL_DYNAMIC = "dynamic";

    public static final String CHANNEL_FILESYNC = "filesync";

    public static final String CHANNEL_FILESYNC_RELOAD = "filesync_reload";

    public static final String CHANNEL_MONITOR = "monitor";

    public static final String CHANNEL_SYSTEM = "system";

    public static final String ALL = "ALL";
}
