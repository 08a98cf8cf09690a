/* Stand-in for the obfuscated licence classes of an outside library, not the real ones: every verification refuses. */
package de.schlichtherle.license;

import java.util.prefs.Preferences;

/**
 * Licence parameters: the subject, the preferences that would hold an installed key, the cipher
 * parameter and a callback.
 */
public abstract class e implements p {

    private final String subject;

    private final Preferences preferences;

    private final g cipherParam;

    private final b callback;

    protected e(String subject, Preferences preferences, g cipherParam, b callback) {
        this.subject = subject;
        this.preferences = preferences;
        this.cipherParam = cipherParam;
        this.callback = callback;
    }

    @Override
    public String a() {
        return subject;
    }

    @Override
    public g c() {
        return cipherParam;
    }
}
