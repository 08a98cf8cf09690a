/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version of the engine, read from {@value #RESOURCE}: "version" (major.minor.patch) and
 * "build.time", the build date as a yyyyMMdd number.
 */
public class Version {

    public static final String RESOURCE = "/symmetric-version.properties";

    private static final Properties properties = new Properties();

    static {
        try (InputStream in = Version.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + RESOURCE, e);
        }
    }

    public static String version() {
        return properties.getProperty("version", "0.0.0");
    }

    public static long getBuildTime() {
        return Long.parseLong(properties.getProperty("build.time", "0").trim());
    }

    public static String getBuildYear() {
        String time = String.valueOf(getBuildTime());
        return time.length() >= 4 ? time.substring(0, 4) : time;
    }

    /**
     * The numbers of a version such as "3.9.1" or "3.9.1-SNAPSHOT"; missing parts are 0.
     */
    public static int[] parseVersion(String version) {
        int[] parts = new int[3];
        if (version == null) {
            return parts;
        }
        String[] tokens = version.split("[.\\-]");
        for (int i = 0; i < parts.length && i < tokens.length; i++) {
            try {
                parts[i] = Integer.parseInt(tokens[i].trim());
            } catch (NumberFormatException e) {
                break;
            }
        }
        return parts;
    }

    public static String getMajorVersion() {
        return String.valueOf(parseVersion(version())[0]);
    }

    public static String getMinorVersion() {
        return String.valueOf(parseVersion(version())[1]);
    }

    /**
     * Whether version is older than checkVersion, comparing major, minor and patch numbers.
     */
    public static boolean isOlderThanVersion(String version, String checkVersion) {
        return compare(parseVersion(version), parseVersion(checkVersion), 3) < 0;
    }

    /**
     * Whether version is older than checkVersion, comparing major and minor numbers only.
     */
    public static boolean isOlderMinorVersion(String version, String checkVersion) {
        return compare(parseVersion(version), parseVersion(checkVersion), 2) < 0;
    }

    private static int compare(int[] a, int[] b, int parts) {
        for (int i = 0; i < parts; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }
}
