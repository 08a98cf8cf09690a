/*
 * Inspects an MS SQL node's captured tables for datetime and datetime2 columns and, when the JDBC
 * settings could mishandle them, raises a monitor event whose value is the number of such columns,
 * carrying a serialized recommendation with one option. The kind of columns found chooses the fix:
 * with datetime2 present the remedy is the db.treat.date.time.as.varchar.enabled parameter,
 * otherwise a datetimeParameterType=datetime setting in db.url. On approval, handleMonitorEvent
 * applies the matching fix, either saving the parameter or rewriting db.url in the engine's
 * properties file and restarting, and records an edit console event. The engine must be injected
 * before either method runs.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.ButtonFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.CatalogSchema;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.util.SnapshotUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This insight helps to resolve data inconsistencies between MS SQL datetime
 * and datetime2 columns.
 */
public class IncompatibleDatetimeInsight implements MonitorEventFilter,
                                                    IBuiltInExtensionPoint,
                                                    ISymmetricEngineAware {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Set by setSymmetricEngine; check, handleMonitorEvent and recordEditEvent all dereference it,
     * so it must be injected first.
     */
    private ISymmetricEngine engine;


    /**
     * Every early return yields an event with value 0, which is how this check reports no problem;
     * a nonzero value is the total count of datetime plus datetime2 columns across all captured
     * tables.
     */
    @Override
    public MonitorEvent check(Monitor monitor) {

        IDatabasePlatform platform = engine.getDatabasePlatform();
        // check if database is MS SQL for which this insight is relevant
        if (!(platform instanceof MsSql2000DatabasePlatform)) {
            return createEvent(0);
        }
        // get db.url Symmetric parameter
        String url = engine.getParameterService().getString("db.url", "");
        if (StringUtils.isBlank(url)) {
            log.info("Aborting insight check due to null or blank url.");
            return createEvent(0);
        }
        // find columns of datetime and datetime2 types (if any)
        HashMap<CatalogSchema, List<Table>> tablesMap = SnapshotUtil.getTablesForCaptureByCatalogSchema(engine);
        List<Column> datetimeColumns = getDatetimeColumns(tablesMap.values());
        if (datetimeColumns.isEmpty()) {
            return createEvent(0);
        }
        // datetime2 columns are only counted once datetime columns exist, since a schema with no
        // datetime columns has already returned at the previous step.
        List<Column> datetime2Columns = getDatetime2Columns(tablesMap.values());
        // check if db.treat.date.time.as.varchar.enabled is already set
        if (!datetime2Columns.isEmpty()
                && engine.getParameterService().is("db.treat.date.time.as.varchar.enabled")) {
            // With both types present the varchar parameter is the chosen fix, so having it
            // already enabled leaves nothing to recommend.
            return createEvent(0);
        }
        // check if db.url already uses datetimeParameterType=datetime
        if (datetime2Columns.isEmpty() && isDatetimeConfigured(url)) {
            // With only datetime columns the URL setting is the fix; isDatetimeConfigured is true
            // only for a jdbc:sqlserver URL whose datetimeParameterType value is datetime, so a
            // URL for any other driver still gets the recommendation.
            return createEvent(0);
        }
        // build expected monitor output with recommendations
        String problemDescription = describeProblem(datetimeColumns.size(), datetime2Columns.size());
        String actionDescription = describeAction(!datetime2Columns.isEmpty());
        String optionDescription = describeOption(!datetime2Columns.isEmpty());
        Recommendation recommendation = new Recommendation(problemDescription, actionDescription, true);
        // The single option is number 1; handleMonitorEvent looks up the approved option's
        // description and branches on its text, so the wording from describeOption decides which
        // fix is applied.
        List<Recommendation.Option> options = List.of(recommendation.new Option(1, optionDescription));
        recommendation.setOptions(options);
        // attach the recommendation to the returned event
        MonitorEvent event = createEvent(datetimeColumns.size() + datetime2Columns.size());
        event.setDetails(ButtonFactory.getMonitorEventGson().toJson(recommendation));
        return event;
    }

    /**
     * The branch depends on whether the selected option's text mentions
     * db.treat.date.time.as.varchar.enabled, which only the datetime2 wording from describeOption
     * does; a null description falls through to the db.url path.
     */
    @Override
    public boolean handleMonitorEvent(MonitorEvent event, Recommendation recommendation) {

        String engineName = engine.getEngineName();
        String userId = event.getApprovedBy();
        IParameterService parameterService = engine.getParameterService();
        String selectedOptionDescription = recommendation.getOptionDescription(event.getApprovedOption());
        if (selectedOptionDescription != null
                && selectedOptionDescription.contains("db.treat.date.time.as.varchar.enabled")) {
            // update Symmetric parameter
            parameterService.saveParameter(
                    "db.treat.date.time.as.varchar.enabled", true, userId);
            recordEditEvent(event, "db.treat.date.time.as.varchar.enabled");
            // The parameter path returns without a restart, unlike the db.url path below.
            return true;
        }
        // use properties file as it's the case for db.url
        File propFile = PropertiesUtil.findPropertiesFileForEngineWithName(
                engineName, parameterService.getReplacementValues());
        // db.url lives in the engine's properties file rather than in the parameter table, so the
        // file is located by engine name and must exist and be writable; otherwise the method logs
        // and returns false without changing anything.
        if (propFile == null) {
            log.error("Failed to open or find properties file for " + engineName);
            return false;
        }
        if (!propFile.canWrite()) {
            log.error("Failed to write to properties file for " + engineName);
            return false;
        }
        String parameterName = "db.url";
        try {
            // reload the properties and update the DB URL string
            ITypedPropertiesFactory typedPropertiesFactory = PropertiesUtil.createTypedPropertiesFactory(propFile, null);
            // Reloaded from disk so the save below writes back the file's current contents with
            // only db.url replaced.
            TypedProperties prop = typedPropertiesFactory.reload(propFile);
            String currentUrl = prop.get(parameterName);
            // updateUrl throws IllegalArgumentException when db.url is absent or empty; only
            // IOException is caught by this block.
            prop.put(parameterName, updateUrl(currentUrl));
            // save the updated properties
            typedPropertiesFactory.save(prop, propFile, "Updated by SymmetricDS");
            // The console event is recorded only after a successful save, and the restart below is
            // reached only when this try block completes.
            recordEditEvent(event, parameterName);
        } catch (IOException ex) {
            String msg = ex.getMessage();
            if (msg != null) {
                log.error(msg, ex);
            } else {
                log.error("Failed to read properties file for " + engineName, ex);
            }
            return false;
        }
        // restart SymmetricDS
        ButtonFactory.restartSymmetric(engine, userId, "Incompatible datetime insight approval");
        return true;
    }

    @Override
    public boolean isAutoApproved() {
        // user must select the option
        return false;
    }

    @Override
    public String getMonitorType() {
        return "incompatibleDatetime";
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

    /**
     * Chooses the message by whether any datetime2 columns exist; for example (4, 0) gives
     * "Detected 4 datetime table column(s). This may result in...".
     */
    protected String describeProblem(int numOfDatetimeColumns, int numOfDatetime2Columns) {
        if (numOfDatetime2Columns > 0) {
            return  "Detected " + numOfDatetimeColumns + " datetime and " + numOfDatetime2Columns +
                    " datetime2 table columns. The JDBC driver will not properly handle both types.";
        }
        return "Detected " + numOfDatetimeColumns +
                " datetime table column(s). This may result in data incompatibility " +
                "issues with the current JDBC URL settings.";
    }

    protected String describeAction(boolean hasDatetime2) {
        return hasDatetime2 ? "Modify the db.treat.date.time.as.varchar.enabled SymmetricDS parameter." :
                "Change the settings on the db.url property.";
    }

    /**
     * The datetime2 text contains the parameter name that handleMonitorEvent searches for, so
     * editing these strings changes which fix an approval applies.
     */
    protected String describeOption(boolean hasDatetime2) {
        return hasDatetime2 ? "Set the db.treat.date.time.as.varchar.enabled parameter to \"true\"." :
                "Set the \"datetimeParameterType\" property to \"datetime\" in the db.url, and restart SymmetricDS.";
    }

    /**
     * Rejects null or empty input before rewriting, so a missing db.url value surfaces as
     * IllegalArgumentException.
     */
    protected String updateUrl(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("URL cannot be updated due to null or empty value");
        }
        return withDatetimeParameterType(url);
    }

    protected String withDatetimeParameterType(String url) {
        Optional<String> datetimeParameterType = findDatetimeParameterType(url);
        if (datetimeParameterType.isPresent()) {
            if (!isDatetimeValue(datetimeParameterType.get())) {
                return url.replaceAll("(?i)datetimeParameterType=[^&;]*", "datetimeParameterType=datetime");
            }
            // already set to datetime
            return url;
        }
        return url + ";datetimeParameterType=datetime";
    }

    protected boolean isDatetimeConfigured(String url) {
        if (isSqlServerUrl(url)) {
            Optional<String> datetimeParameterType = findDatetimeParameterType(url);
            return datetimeParameterType.isPresent() ? hasDatetimeValue(datetimeParameterType.get()) : false;
        }
        return false;
    }

    /**
     * Takes everything after the first "=", trimmed, and compares it exactly with "datetime";
     * callers pass the lowercased piece from findDatetimeParameterType.
     */
    protected boolean hasDatetimeValue(String param) {
        return "datetime".equals(param.substring(param.indexOf("=") + 1).trim());
    }

    /**
     * Splits on ";" and "?" and lowercases each piece, so the key matches in any case and the
     * returned piece, key and value, is lowercase; only the first occurrence counts, e.g.
     * ";DatetimeParameterType=DateTime" yields "datetimeparametertype=datetime".
     */
    protected Optional<String> findDatetimeParameterType(String url) {
        return Arrays.stream(url.split("[;?]"))
                .map(String::trim)
                .map(String::toLowerCase)
                .filter(param -> param.startsWith("datetimeparametertype="))
                .findFirst();
    }

    /**
     * Same test as hasDatetimeValue; withDatetimeParameterType uses it to decide whether a rewrite
     * is needed.
     */
    protected boolean isDatetimeValue(String param) {
        // check if the parameter value indicates datetime
        return "datetime".equals(param.substring(param.indexOf("=") + 1).trim());
    }

    /**
     * Lowercased first, so "JDBC:SQLSERVER" matches too.
     */
    protected boolean isSqlServerUrl(String url) {
        // check if URL is for MS SQL driver
        return url.toLowerCase().startsWith("jdbc:sqlserver");
    }

    /**
     * Flattens the catalog/schema groups into one stream of columns from every captured table,
     * keeping those whose JDBC type name is exactly "datetime", so "datetime2" and differently
     * cased names are excluded.
     */
    protected List<Column> getDatetimeColumns(Collection<List<Table>> tableLists) {
        return tableLists.stream()
                .flatMap(Collection::stream)
                .flatMap(table -> table.getColumnsAsList().stream())
                .filter(column -> isDatetimeColumn(column))
                .collect(Collectors.toList());
    }

    protected List<Column> getDatetime2Columns(Collection<List<Table>> tableLists) {
        return tableLists.stream()
                .flatMap(Collection::stream)
                .flatMap(table -> table.getColumnsAsList().stream())
                .filter(column -> isDatetime2Column(column))
                .collect(Collectors.toList());
    }

    protected boolean isDatetimeColumn(Column column) {
        return "datetime".equals(column.getJdbcTypeName());
    }

    protected boolean isDatetime2Column(Column column) {
        return "datetime2".equals(column.getJdbcTypeName());
    }

    /**
     * Details stay unset here; only check attaches a recommendation, and only to the nonzero
     * event.
     */
    private MonitorEvent createEvent(long value) {
        MonitorEvent event = new MonitorEvent();
        event.setValue(value);
        return event;
    }

    /**
     * Logs an "Edit Parameter" console event attributed to the approver, with this node's ID in
     * both node fields.
     */
    private void recordEditEvent(MonitorEvent event, String updatedParam) {
        IConsoleEventService consoleEventService = engine.getExtensionService()
                .getExtensionPoint(IConsoleEventService.class);
        String nodeId = engine.getNodeId();
        consoleEventService.addEvent(new ConsoleEvent(event.getApprovedBy(), "Edit Parameter",
                nodeId, nodeId, null, updatedParam));
    }

}
