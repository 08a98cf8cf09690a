/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the command-line tools, from a properties resource bundle named by
 * {@link #setBundleName}.
 */
public class Message {

    private static String bundleName = "symmetric-messages";

    private static ResourceBundle bundle;

    public static synchronized void setBundleName(String name) {
        bundleName = name;
        bundle = null;
    }

    protected static synchronized ResourceBundle getBundle() {
        if (bundle == null) {
            try {
                bundle = ResourceBundle.getBundle(bundleName);
            } catch (MissingResourceException e) {
                return null;
            }
        }
        return bundle;
    }

    public static boolean containsKey(String key) {
        ResourceBundle resources = getBundle();
        return resources != null && resources.containsKey(key);
    }

    /**
     * The text of the key, or the key in angle brackets when the bundle has none.
     */
    public static String get(String key) {
        return containsKey(key) ? getBundle().getString(key) : "<" + key + ">";
    }
}
