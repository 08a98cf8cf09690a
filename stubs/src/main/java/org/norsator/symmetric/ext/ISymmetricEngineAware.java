/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.ext;

import org.norsator.symmetric.ISymmetricEngine;

/**
 * An extension point that is handed its engine when it is registered.
 */
public interface ISymmetricEngineAware {

    void setSymmetricEngine(ISymmetricEngine engine);
}
