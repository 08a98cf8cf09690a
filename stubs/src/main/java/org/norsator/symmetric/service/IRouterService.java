/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.List;
import java.util.Map;

import org.norsator.symmetric.model.DataGap;
import org.norsator.symmetric.route.IDataRouter;

public interface IRouterService {

    Map<String, IDataRouter> getRouters();

    List<String> getAvailableBatchAlgorithms();

    List<DataGap> getDataGaps();

    long getUnroutedDataCount();
}
