/* Stand-in for the obfuscated licence classes of an outside library, not the real ones: every verification refuses. */
package de.schlichtherle.license;

/**
 * A cipher parameter.
 */
public interface b {
}
