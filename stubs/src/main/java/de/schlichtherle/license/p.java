/* Stand-in for the obfuscated licence classes of an outside library, not the real ones: every verification refuses. */
package de.schlichtherle.license;

/**
 * The parameters a licence manager works with.
 */
public interface p {

    /**
     * The licence subject.
     */
    String a();

    /**
     * The cipher parameter.
     */
    g c();
}
