/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.DataGap;
import org.norsator.symmetric.route.BshDataRouter;
import org.norsator.symmetric.route.ColumnMatchDataRouter;
import org.norsator.symmetric.route.DefaultDataRouter;
import org.norsator.symmetric.route.IDataRouter;
import org.norsator.symmetric.route.JavaDataRouter;
import org.norsator.symmetric.route.LookupTableDataRouter;
import org.norsator.symmetric.route.SubSelectDataRouter;
import org.norsator.symmetric.service.IRouterService;

/**
 * The routers by type: the host's own and those registered as extension points under their
 * class's name; and what is left to route in the data table.
 */
public class RouterService extends AbstractService implements IRouterService {

    public RouterService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public Map<String, IDataRouter> getRouters() {
        Map<String, IDataRouter> routers = new LinkedHashMap<>();
        routers.put("default", new DefaultDataRouter());
        routers.put("column", new ColumnMatchDataRouter(engine));
        routers.put("bsh", new BshDataRouter(engine));
        routers.put("subselect", new SubSelectDataRouter(engine));
        routers.put("java", new JavaDataRouter(engine));
        routers.put("lookuptable", new LookupTableDataRouter(engine));
        for (IDataRouter router : engine.getExtensionService().getExtensionPointList(IDataRouter.class)) {
            String name = router.getClass().getSimpleName();
            if (name.endsWith("Router")) {
                name = name.substring(0, name.length() - "Router".length());
            }
            routers.putIfAbsent(name.substring(0, 1).toLowerCase() + name.substring(1), router);
        }
        return routers;
    }

    @Override
    public List<String> getAvailableBatchAlgorithms() {
        List<String> list = new ArrayList<>();
        list.add("default");
        list.add("nontransactional");
        list.add("transactional");
        return list;
    }

    /**
     * One gap: everything above the highest data id that is in a batch.
     */
    @Override
    public List<DataGap> getDataGaps() {
        long maxRouted = getSqlTemplate().queryForLong("select coalesce(max(data_id), 0) from " + tableName("data_event"));
        List<DataGap> gaps = new ArrayList<>();
        gaps.add(new DataGap(maxRouted + 1, Long.MAX_VALUE));
        return gaps;
    }

    @Override
    public long getUnroutedDataCount() {
        return getSqlTemplate().queryForLong("select count(*) from " + tableName("data") + " d where not exists (select 1 from "
                + tableName("data_event") + " e where e.data_id = d.data_id)");
    }
}
