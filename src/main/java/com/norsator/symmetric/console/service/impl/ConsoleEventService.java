/*
 * Records actions taken in the console and reads them back. addEvent assigns each event a create
 * time in its own whole second, logs it, inserts a row, and then passes the event to every
 * registered IConsoleEventListener. getEvents turns filter criteria into a where clause with
 * numbered named parameters; buildWhere and buildParams must hand out those numbers in the same
 * order. setSymmetricEngine must run before either call, because it creates the SQL map both of
 * them use.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.impl.EncodedString;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.security.IConsoleEventListener;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.Row;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleEventService implements IConsoleEventService, IBuiltInExtensionPoint, ISymmetricEngineAware {

    private final static Logger log = LoggerFactory.getLogger(new EncodedString(new long[] {
            -7353458468856323309l, 7941929854060598215l, -2552897967334104473l, -8449927540523469209l,
            1105776391076428325l, 809730597367687498l, -8536628459715892648l, -122062713139223652l,
            -741345542917284546l }).toString());
    private ISymmetricEngine engine;

    private ISqlMap sql;

    /**
     * Holds the last second-aligned time handed out. It starts at the second the service was
     * built, so an event added in that same second waits for the next one.
     */
    private final AtomicLong lastAddTime = new AtomicLong(currentTimeRoundedMillis());

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        this.sql = new ConsoleEventServiceSqlMap(engine.getSymmetricDialect().getPlatform(), engine.getTablePrefix());
    }

    @Override
    public void addEvent(ConsoleEvent event) {
        // The time is taken before logging and insert, and taking it can block for up to about ten
        // seconds.
        long addTime = getUniqueAddTime();
        if (event.getTargetNode() != null) {
            log.info("Event \"{}\" from user \"{}\" at node \"{}\" (source=\"{}\", target=\"{}\") [ {} ]",
                    event.getEventCode(), event.getUserId(), event.getEventNode(), event.getSourceNode(),
                    event.getTargetNode() == null ? "" : event.getTargetNode(), event.getValue());
        } else {
            log.info("Event \"{}\" from user \"{}\" at node \"{}\" [ {} ]", event.getEventCode(), event.getUserId(),
                    event.getEventNode(), event.getValue());
        }
        // A failed insert is only logged, so the listeners below still run.
        try {
            engine.getSqlTemplate().update(
                    getSql("insertConsoleEventSql"),
                    new Object[] { event.getUserId(), event.getEventCode(), new Date(addTime), event.getEventNode(),
                            event.getSourceNode(), event.getTargetNode(), event.getValue() });
        } catch (RuntimeException e) {
            log.warn("Unable to save console event because {}. {}",
                    e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()), event);
        }
        // Listeners receive the event whether or not the row was saved.
        for (IConsoleEventListener listener : engine.getExtensionService().getExtensionPointList(
                IConsoleEventListener.class)) {
            listener.handleEvent(event);
        }
    }

    /**
     * Synchronized so two callers can't receive the same second. For example, if lastAddTime is
     * 12000 and the clock reads 12345, the rounded time is 12000. The method then sleeps one
     * second, reads 13345, and returns and stores 13000.
     */
    protected synchronized long getUniqueAddTime() {
        // Wait for the next second so each event gets its own create time, but give up after a few tries
        int sanityCounter = 10;
        // Because of the short-circuit, the counter only drops while the second is unchanged. This
        // allows at most ten one-second sleeps before the current second is returned anyway.
        while (currentTimeRoundedMillis() == lastAddTime.get() && sanityCounter-- > 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        long addTime = currentTimeRoundedMillis();
        lastAddTime.set(addTime);
        return addTime;
    }

    /**
     * Truncates to a whole second: 12345 becomes 12000.
     */
    protected long currentTimeRoundedMillis() {
        return (System.currentTimeMillis() / 1000) * 1000;
    }

    @Override
    public List<ConsoleEvent> getEvents(List<FilterCriterion> filter) {
        // A null filter gives a null where clause and an empty parameter map, so every event is
        // returned, newest first.
        String where = filter != null ? buildWhere(filter) : null;
        Map<String,Object> params = filter != null ? buildParams(filter) : new HashMap<String,Object>();
        String sql = getSql("findConsoleEventSqlPrefix", where, " order by create_time desc");
        return engine.getSqlTemplate().query(sql, new ConsoleEventRowMapper(), params);
    }

    /**
     * Each criterion with a known property adds one placeholder, or two for BETWEEN. For example,
     * eventCode equality followed by createTime BETWEEN gives " where event_code <op> :0 and
     * create_time <op> :1 and :2". An empty list gives an empty string.
     */
    protected String buildWhere(List<FilterCriterion> filter) {
        StringBuilder where = new StringBuilder();
        boolean needsAnd = false;

        int id = 0;
        for (FilterCriterion criterion : filter) {
            if (needsAnd) {
                where.append(" and ");
            } else {
                needsAnd = true;
            }

            FilterOption option = criterion.getOption();
            String optionSql = option.toSql();
            String prefix = null;

            switch (criterion.getPropertyId()) {
                case "eventCode":
                    prefix = "event_code " + optionSql;
                    break;
    
                case "eventNode":
                    prefix = "event_node_id " + optionSql;
                    break;
    
                case "sourceNode":
                    prefix = "source_node_id " + optionSql;
                    break;
    
                case "targetNode":
                    prefix = "target_node_id " + optionSql;
                    break;
    
                case "value":
                    prefix = "event_value " + optionSql;
                    break;
    
                case "userId":
                    prefix = "user_id " + optionSql;
                    break;
    
                case "createTime":
                    prefix = "create_time " + optionSql;
                    break;
    
                default:
                    break;
            }

            if (prefix != null) {
                // List options bind one placeholder inside parentheses, and that placeholder
                // carries the whole collection.
                if (option.equals(FilterOption.IN_LIST)
                        || option.equals(FilterOption.NOT_IN_LIST)) {
                    where.append(prefix + " (:" + (id++) + ")");
    
                } else {
                    where.append(prefix + " :" + (id++));
                    if (option.equals(FilterOption.BETWEEN)) {
                        where.append(" and :" + (id++));
                    }
                }
            }
        }

        // The keyword is added only when at least one condition was written.
        if (where.length() > 0) {
            where.insert(0, " where ");
        }

        return where.toString();
    }

    /**
     * Keys are the same counters buildWhere writes as :0, :1 and so on. For the example in
     * buildWhere, "0" holds the event code, and "1" and "2" hold the two Timestamps.
     */
    protected Map<String,Object> buildParams(List<FilterCriterion> filter) {
        Map<String,Object> params = new HashMap<String,Object>();
        int     id = 0;

        for (FilterCriterion criterion : filter) {
            FilterOption    option = criterion.getOption();
            List<Object>    values = criterion.getValues();

            // createTime values arrive as Date and are bound as Timestamp. The list options pass
            // the list through unconverted.
            if (criterion.getPropertyId().equals("createTime")) {
                if (option.equals(FilterOption.IN_LIST) || option.equals(FilterOption.NOT_IN_LIST)) {
                    params.put(String.valueOf(id++), values);
                } else {
                    params.put(String.valueOf(id++), new Timestamp(((Date) values.get(0)).getTime()));
                    if (option.equals(FilterOption.BETWEEN)) {
                        params.put(String.valueOf(id++), new Timestamp(((Date) values.get(1)).getTime()));
                    }
                }

            } else {
                if (option.equals(FilterOption.IN_LIST) || option.equals(FilterOption.NOT_IN_LIST)) {
                    params.put(String.valueOf(id++), values);
                } else if (option.equals(FilterOption.CONTAINS) || option.equals(FilterOption.NOT_CONTAINS)) {
                    // Wraps the value in % wildcards, so "abc" is bound as "%abc%".
                    params.put(String.valueOf(id++), "%" + values.get(0) + "%");
                } else {
                    params.put(String.valueOf(id++), values.get(0));
                    if (option.equals(FilterOption.BETWEEN)) {
                        params.put(String.valueOf(id++), values.get(1));
                    }
                }
            }
        }
        return params;
    }

    protected String getSql(String... keys) {
        return this.sql.getSql(keys);
    }

    /**
     * Reads exactly the seven columns that findConsoleEventSqlPrefix selects.
     */
    class ConsoleEventRowMapper implements ISqlRowMapper<ConsoleEvent> {
        public ConsoleEvent mapRow(Row rs) {
            ConsoleEvent event = new ConsoleEvent();
            event.setUserId(rs.getString("user_id"));
            event.setEventCode(rs.getString("event_code"));
            event.setEventNode(rs.getString("event_node_id"));
            event.setSourceNode(rs.getString("source_node_id"));
            event.setTargetNode(rs.getString("target_node_id"));
            event.setValue(rs.getString("event_value"));
            event.setCreateTime(rs.getDateTime("create_time"));
            return event;
        }
    }
}
