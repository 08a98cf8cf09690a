/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.route;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of a router whose routeToNodes is Java source compiled at run time. Registered as the
 * "java" router, it compiles a router's expression as the body of routeToNodes in a subclass, once
 * per expression, and routes through that subclass, which sees engine and log.
 */
public class JavaDataRouter extends AbstractDataRouter {

    protected static final Logger log = LoggerFactory.getLogger(JavaDataRouter.class);

    protected ISymmetricEngine engine;

    protected Map<String, JavaDataRouter> compiled = new ConcurrentHashMap<>();

    public JavaDataRouter() {
    }

    public JavaDataRouter(ISymmetricEngine engine) {
        this.engine = engine;
    }

    @Override
    public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes, boolean initialLoad,
            boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {
        String expression = triggerRouter.getRouter().getRouterExpression();
        JavaDataRouter router = compiled.computeIfAbsent(expression, code -> {
            try {
                JavaDataRouter instance = (JavaDataRouter) engine.getExtensionService().getCompiledClass(
                        "import org.norsator.symmetric.route.*;\n" + "import org.norsator.symmetric.model.*;\n"
                                + "import org.norsator.symmetric.service.*;\n" + "import java.util.*;\n"
                                + "public class JavaDataRouterExt extends JavaDataRouter { \n"
                                + "   public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes,\n"
                                + "      boolean initialLoad, boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {\n\n" + code
                                + "\n\n   }\n}\n");
                instance.engine = engine;
                return instance;
            } catch (Exception e) {
                throw new IllegalStateException("The Java router " + triggerRouter.getRouter().getRouterId() + " does not compile: "
                        + e.getMessage(), e);
            }
        });
        return router.routeToNodes(context, dataMetaData, nodes, initialLoad, initialLoadSelectUsed, triggerRouter);
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }
}
