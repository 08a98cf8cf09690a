/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.LoadFilter;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.ILoadFilterService;

/**
 * Load filters, in the load_filter table.
 */
public class LoadFilterService extends AbstractService implements ILoadFilterService {

    /**
     * A load filter for the rows loaded over one group link.
     */
    public static class LoadFilterNodeGroupLink extends LoadFilter {

        private static final long serialVersionUID = 1L;

        protected NodeGroupLink nodeGroupLink;

        public NodeGroupLink getNodeGroupLink() {
            return nodeGroupLink;
        }

        public void setNodeGroupLink(NodeGroupLink nodeGroupLink) {
            this.nodeGroupLink = nodeGroupLink;
        }
    }

    protected Map<String, LoadFilterNodeGroupLink> loadFilters = new ModelTable<>(this, "load_filter", LoadFilterNodeGroupLink.class,
            LoadFilterNodeGroupLink::new, "load_filter_order, load_filter_id").asMap(LoadFilterNodeGroupLink::getLoadFilterId);

    public LoadFilterService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public synchronized List<LoadFilterNodeGroupLink> getLoadFilterNodeGroupLinks() {
        return new ArrayList<>(loadFilters.values());
    }

    @Override
    public synchronized void saveLoadFilter(LoadFilterNodeGroupLink loadFilter) {
        if (loadFilter.getCreateTime() == null) {
            loadFilter.setCreateTime(new Date());
        }
        loadFilter.setLastUpdateTime(new Date());
        loadFilters.put(loadFilter.getLoadFilterId(), loadFilter);
    }

    @Override
    public void saveLoadFilterAsCopy(LoadFilterNodeGroupLink loadFilter) {
        loadFilter.setCreateTime(null);
        saveLoadFilter(loadFilter);
    }

    @Override
    public synchronized void renameLoadFilter(String oldId, LoadFilterNodeGroupLink loadFilter) {
        loadFilters.remove(oldId);
        saveLoadFilter(loadFilter);
    }

    @Override
    public synchronized void deleteLoadFilter(String loadFilterId) {
        loadFilters.remove(loadFilterId);
    }
}
