/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.util;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

/**
 * String helpers. A token in a text is written $(name).
 */
public final class FormatUtils {

    public static final String[] TIMESTAMP_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSSSSSSSS", "yyyy-MM-dd HH:mm:ss.SSSSSS",
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

    private FormatUtils() {
    }

    /**
     * Replaces each $(name) in sourceString with replaceWith (an empty string for null).
     */
    public static String replace(String name, String replaceWith, String sourceString) {
        if (sourceString == null) {
            return null;
        }
        return sourceString.replace("$(" + name + ")", replaceWith == null ? "" : replaceWith);
    }

    /**
     * Replaces every $(name) whose name is a key of tokens; with ignoreCase the names match in any
     * case. Unknown tokens stay.
     */
    public static String replaceTokens(String text, Map<String, String> tokens, boolean ignoreCase) {
        if (text == null || tokens == null) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        int pos = 0;
        int start;
        while ((start = text.indexOf("$(", pos)) >= 0) {
            int end = text.indexOf(')', start);
            if (end < 0) {
                break;
            }
            String name = text.substring(start + 2, end);
            String value = tokens.get(name);
            if (value == null && ignoreCase) {
                for (Map.Entry<String, String> entry : tokens.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(name)) {
                        value = entry.getValue();
                    }
                }
            }
            out.append(text, pos, start).append(value != null ? value : text.substring(start, end + 1));
            pos = end + 1;
        }
        return out.append(text.substring(pos)).toString();
    }

    /**
     * True for a name pattern rather than one name: it holds *, a comma list or a ! exclusion.
     */
    public static boolean isWildCarded(String name) {
        return name != null && (name.indexOf('*') >= 0 || name.indexOf(',') >= 0 || name.startsWith("!"));
    }

    /**
     * Drops the vowels that do not start a word, e.g. "corp to store" gives "crp t str".
     */
    public static String replaceCharsToShortenName(String name) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean wordStart = i == 0 || !Character.isLetterOrDigit(name.charAt(i - 1));
            if (wordStart || "aeiouAEIOU".indexOf(c) < 0) {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static String convertToPem(X509Certificate cert) throws CertificateEncodingException {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }
}
