/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.List;

import org.norsator.symmetric.service.impl.LoadFilterService.LoadFilterNodeGroupLink;

public interface ILoadFilterService {

    List<LoadFilterNodeGroupLink> getLoadFilterNodeGroupLinks();

    void saveLoadFilter(LoadFilterNodeGroupLink loadFilter);

    void saveLoadFilterAsCopy(LoadFilterNodeGroupLink loadFilter);

    void renameLoadFilter(String oldId, LoadFilterNodeGroupLink loadFilter);

    void deleteLoadFilter(String loadFilterId);
}
