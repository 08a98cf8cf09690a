/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.route;

/**
 * The base of a router whose routeToNodes is Java source compiled at run time.
 */
public abstract class JavaDataRouter extends AbstractDataRouter {

    @Override
    public boolean isConfigurable() {
        return true;
    }
}
