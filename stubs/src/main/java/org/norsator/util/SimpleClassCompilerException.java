/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.util;

import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

/**
 * Thrown when Java source given at run time does not compile; holds the compiler's diagnostics.
 */
public class SimpleClassCompilerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private List<Diagnostic<? extends JavaFileObject>> diagnostics;

    public SimpleClassCompilerException(List<Diagnostic<? extends JavaFileObject>> diagnostics) {
        super("The Java code did not compile: " + diagnostics.size() + " error(s)");
        this.diagnostics = diagnostics;
    }

    public List<Diagnostic<? extends JavaFileObject>> getDiagnostics() {
        return diagnostics;
    }
}
