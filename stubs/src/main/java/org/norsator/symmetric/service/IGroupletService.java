/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.List;

import org.norsator.symmetric.model.Grouplet;
import org.norsator.symmetric.model.GroupletLink;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.model.TriggerRouterGrouplet;

public interface IGroupletService {

    List<Grouplet> getGrouplets(boolean refreshCache);

    boolean isSourceEnabled(TriggerRouter triggerRouter);

    void saveGrouplet(Grouplet grouplet);

    void saveGroupletAsCopy(Grouplet grouplet);

    void renameGrouplet(Grouplet oldGrouplet, Grouplet grouplet);

    void deleteGrouplet(Grouplet grouplet);

    void saveGroupletLink(Grouplet grouplet, GroupletLink link);

    void deleteGroupletLink(Grouplet grouplet, GroupletLink link);

    void saveTriggerRouterGrouplet(Grouplet grouplet, TriggerRouterGrouplet triggerRouterGrouplet);

    void deleteTriggerRouterGrouplet(Grouplet grouplet, TriggerRouterGrouplet triggerRouterGrouplet);
}
