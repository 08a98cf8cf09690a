/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Grouplet;
import org.norsator.symmetric.model.Grouplet.GroupletLinkPolicy;
import org.norsator.symmetric.model.GroupletLink;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.model.TriggerRouterGrouplet;
import org.norsator.symmetric.model.TriggerRouterGrouplet.AppliesWhen;
import org.norsator.symmetric.service.IGroupletService;

/**
 * Grouplets, in the grouplet, grouplet_link and trigger_router_grouplet tables: a grouplet limits a trigger router to the nodes it lists (or to those it
 * does not, for an exclusive grouplet).
 */
public class GroupletService extends AbstractService implements IGroupletService {

    protected ModelTable<GroupletLink> linkTable = new ModelTable<>(this, "grouplet_link", GroupletLink.class, GroupletLink::new,
            "external_id");

    protected ModelTable<TriggerRouterGrouplet> triggerRouterTable = new ModelTable<>(this, "trigger_router_grouplet",
            TriggerRouterGrouplet.class, TriggerRouterGrouplet::new, "trigger_id, router_id");

    protected Map<String, Grouplet> grouplets = new ModelTable<Grouplet>(this, "grouplet", Grouplet.class, Grouplet::new,
            "create_time, grouplet_id") {
        @Override
        protected Grouplet toModel(Row row) {
            Grouplet grouplet = super.toModel(row);
            grouplet.setGroupletLinks(linkTable.select("grouplet_id = ?", grouplet.getGroupletId()));
            grouplet.setTriggerRouterGrouplets(triggerRouterTable.select("grouplet_id = ?", grouplet.getGroupletId()));
            return grouplet;
        }

        @Override
        public void insert(Grouplet grouplet) {
            super.insert(grouplet);
            for (GroupletLink link : grouplet.getGroupletLinks()) {
                link.setGroupletId(grouplet.getGroupletId());
                linkTable.insert(link);
            }
            for (TriggerRouterGrouplet triggerRouterGrouplet : grouplet.getTriggerRouterGrouplets()) {
                triggerRouterGrouplet.setGroupletId(grouplet.getGroupletId());
                triggerRouterTable.insert(triggerRouterGrouplet);
            }
        }

        @Override
        public int delete(Grouplet grouplet) {
            linkTable.delete("grouplet_id = ?", grouplet.getGroupletId());
            triggerRouterTable.delete("grouplet_id = ?", grouplet.getGroupletId());
            return super.delete(grouplet);
        }
    }.asMap(Grouplet::getGroupletId);

    public GroupletService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public synchronized List<Grouplet> getGrouplets(boolean refreshCache) {
        return new ArrayList<>(grouplets.values());
    }

    /**
     * Whether this node, as a source, captures for the trigger router under its grouplets.
     */
    @Override
    public boolean isSourceEnabled(TriggerRouter triggerRouter) {
        String externalId = parameterService.getExternalId();
        boolean enabled = true;
        for (Grouplet grouplet : getGrouplets(false)) {
            for (TriggerRouterGrouplet trg : grouplet.getTriggerRouterGrouplets()) {
                if (trg.getTriggerId().equals(triggerRouter.getTriggerId()) && trg.getRouterId().equals(triggerRouter.getRouterId())
                        && (trg.getAppliesWhen() == AppliesWhen.S || trg.getAppliesWhen() == AppliesWhen.B)) {
                    boolean listed = false;
                    for (GroupletLink link : grouplet.getGroupletLinks()) {
                        listed |= link.getExternalId().equals(externalId);
                    }
                    enabled &= grouplet.getGroupletLinkPolicy() == GroupletLinkPolicy.I ? listed : !listed;
                }
            }
        }
        return enabled;
    }

    @Override
    public synchronized void saveGrouplet(Grouplet grouplet) {
        if (grouplet.getCreateTime() == null) {
            grouplet.setCreateTime(new Date());
        }
        grouplet.setLastUpdateTime(new Date());
        grouplets.put(grouplet.getGroupletId(), grouplet);
    }

    @Override
    public void saveGroupletAsCopy(Grouplet grouplet) {
        grouplet.setCreateTime(null);
        saveGrouplet(grouplet);
    }

    @Override
    public synchronized void renameGrouplet(Grouplet oldGrouplet, Grouplet grouplet) {
        grouplets.remove(oldGrouplet.getGroupletId());
        saveGrouplet(grouplet);
    }

    @Override
    public synchronized void deleteGrouplet(Grouplet grouplet) {
        grouplets.remove(grouplet.getGroupletId());
    }

    @Override
    public synchronized void saveGroupletLink(Grouplet grouplet, GroupletLink link) {
        link.setGroupletId(grouplet.getGroupletId());
        link.setLastUpdateTime(new Date());
        grouplet.getGroupletLinks().removeIf(l -> l.getExternalId().equals(link.getExternalId()));
        grouplet.getGroupletLinks().add(link);
        grouplets.put(grouplet.getGroupletId(), grouplet);
    }

    @Override
    public synchronized void deleteGroupletLink(Grouplet grouplet, GroupletLink link) {
        grouplet.getGroupletLinks().removeIf(l -> l.getExternalId().equals(link.getExternalId()));
        grouplets.put(grouplet.getGroupletId(), grouplet);
    }

    @Override
    public synchronized void saveTriggerRouterGrouplet(Grouplet grouplet, TriggerRouterGrouplet triggerRouterGrouplet) {
        triggerRouterGrouplet.setGroupletId(grouplet.getGroupletId());
        triggerRouterGrouplet.setLastUpdateTime(new Date());
        deleteTriggerRouterGrouplet(grouplet, triggerRouterGrouplet);
        grouplet.getTriggerRouterGrouplets().add(triggerRouterGrouplet);
        grouplets.put(grouplet.getGroupletId(), grouplet);
    }

    @Override
    public synchronized void deleteTriggerRouterGrouplet(Grouplet grouplet, TriggerRouterGrouplet triggerRouterGrouplet) {
        grouplet.getTriggerRouterGrouplets().removeIf(t -> t.getTriggerId().equals(triggerRouterGrouplet.getTriggerId())
                && t.getRouterId().equals(triggerRouterGrouplet.getRouterId()) && t.getAppliesWhen() == triggerRouterGrouplet.getAppliesWhen());
        grouplets.put(grouplet.getGroupletId(), grouplet);
    }
}
