/*
 * Registers the named SQL statements that the compare service runs against its request, status and
 * per-table status tables, plus the reads it needs on outgoing batches, data events and captured
 * data to find changes still in flight. Everything happens in the constructor: each putSql call
 * binds a key to a statement, and table names written as $(name) are placeholders that the base
 * map expands using the platform and prefix passed to super. A compare is identified by its source
 * node id and compare id. Table steps add a step number to that pair.
 */
package com.norsator.symmetric.console.service.impl;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.service.impl.AbstractSqlMap;

public class CompareServiceSqlMap extends AbstractSqlMap {
    /**
     * Positional ? markers are bound in the order they appear in each string, so callers must pass
     * arguments in exactly that order.
     */
    public CompareServiceSqlMap(IDatabasePlatform platform, String tablePrefix) {
        super(platform, tablePrefix);

        // Binds four values: this node as source, the current time, then this node id twice. The
        // first branch picks unprocessed requests owned by this source once not_before is null or
        // has passed. A cancelled request is picked up even before not_before, so the cancellation
        // is acted on. The second branch picks requests already processed but not completed where
        // this node is either the source or the target.
        putSql("selectCompareRequestsToProcessSql", ""
                + "select * from $(compare_request) "
                + "where (processed = 0 and source_node_id = ? and (not_before is null or not_before < ? or cancelled = 1)) "
                + "or (processed = 1 and completed = 0 and (source_node_id = ? or target_node_id = ?))");

        putSql("selectCompareRequestSql", ""
                + "select * from $(compare_request) "
                + "where source_node_id = ? and compare_id = ?");

        // Has no node filter, so it returns unprocessed requests for every source node.
        putSql("selectUnprocessedCompareRequestSql", ""
                + "select * from $(compare_request) "
                + "where processed = 0");

        // A status row counts as active only while it is neither completed nor cancelled.
        putSql("selectActiveCompareStatusSql", ""
                + "select * from $(compare_status) "
                + "where completed = 0 and cancelled = 0");

        putSql("selectAllCompareStatusSql", ""
                + "select * from $(compare_status)");

        putSql("selectCompareStatusByCompareIdSql", ""
                + "select * from $(compare_status) "
                + "where source_node_id = ? and compare_id = ?");

        // Takes all three key columns, so it matches at most one table step.
        putSql("selectCompareTableStatusSql", ""
                + "select * from $(compare_table_status) "
                + "where source_node_id = ? and compare_id = ? and step_num = ?");

        putSql("selectCompareTableStatusByCompareIdSql", ""
                + "select * from $(compare_table_status) "
                + "where source_node_id = ? and compare_id = ?");

        // Excludes a single status value and orders by step_num, so steps come back in the order
        // they were numbered.
        putSql("selectCompareTableStatusByCompareIdStatusSql", ""
                + "select * from $(compare_table_status) "
                + "where source_node_id = ? and compare_id = ? and status != ? "
                + "order by step_num");

        // Uses the same filter and the same three bindings as the select above. This returns the
        // number of steps the select would return.
        putSql("countCompareTableStatusByCompareIdStatusSql", ""
                + "select count(*) from $(compare_table_status) "
                + "where source_node_id = ? and compare_id = ? and status != ?");

        // Finds the lowest batch id not yet in status OK for one node and channel. With no such
        // batch, min yields a null result rather than no row.
        putSql("inflightMinBatchId", ""
                + "select min(batch_id) from $(outgoing_batch) "
                + "where status != 'OK' and node_id = ? and channel_id = ?");

        // Gives the first data id in a batch; that id can then feed the data_id lower bound of
        // inflightData.
        putSql("inflightMinDataId", ""
                + "select min(data_id) from $(data_event) "
                + "where batch_id = ?");

        // Binds data_id first and table_name second. That is the reverse of the two unrouted
        // queries below.
        putSql("inflightData", ""
                + "select row_data, pk_data, old_data from $(data) "
                + "where event_type in ('I','U','D') and data_id >= ? and table_name = ?");

        // Finds captured insert, update and delete rows that have no data_event row and are not
        // pre-routed. It binds table name, then the starting data id.
        putSql("selectDataUnrouted", ""
                + "select d.row_data, d.pk_data, d.old_data "
                + "from $(data) d "
                + "where d.data_id not in (select e.data_id from $(data_event) e) "
                + "and is_prerouted = 0 "
                + "and d.event_type in ('I','U','D') "
                + "and d.table_name = ? and d.data_id >= ?");

        // Has the same filter and binding order as selectDataUnrouted but uses not exists instead
        // of not in. Either one can be chosen without changing the arguments.
        putSql("selectDataUnroutedNotExists", ""
                + "select d.row_data, d.pk_data, d.old_data "
                + "from $(data) d where not exists (select 1 from $(data_event) e where e.data_id = d.data_id) "
                + "and event_type in ('I','U','D') "
                + "and is_prerouted = 0 "
                + "and d.table_name = ? and d.data_id >= ?");

        // Lists twenty-three columns, each with its own placeholder, so the argument array must
        // follow this column order exactly.
        putSql("insertCompareRequestSql", ""
                + "insert into $(compare_request) (source_node_id, target_node_id, trigger_id, router_id, create_time, "
                + "use_table_checksum, use_inflight, use_row_level, use_chunking, use_script, use_repair, checksum_algorithm, "
                + "decimal_scale, timestamp_scale, real_scale, exclude_surrogate, not_before, processed, completed, cancelled, "
                + "compare_id, last_update_by, last_update_time) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        // The request is found by source, target, trigger, router and create time. compare_id is
        // among the set columns here, unlike the complete and cancel statements below, which look
        // requests up by compare_id.
        putSql("updateCompareRequestSql", ""
                + "update $(compare_request) "
                + "set use_table_checksum = ?, use_inflight = ?, use_row_level = ?, use_chunking = ?, use_script = ?, use_repair = ?, "
                + "checksum_algorithm = ?, decimal_scale = ?, timestamp_scale = ?, real_scale = ?, exclude_surrogate = ?, " 
                + "not_before = ?, processed = ?, completed = ?, cancelled = ?, compare_id = ?, last_update_by = ?, last_update_time = ? "
                + "where source_node_id = ? and target_node_id = ? and trigger_id = ? and router_id = ? and create_time = ?");

        putSql("insertCompareStatusSql", ""
                + "insert into $(compare_status) (compare_id, source_node_id, target_node_id, start_time, end_time, tables_requested, tables_compared, "
                + "completed, cancelled, error_flag, create_time, last_update_time) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        putSql("updateCompareStatusSql", ""
                + "update $(compare_status) "
                + "set target_node_id = ?, start_time = ?, end_time = ?, tables_requested = ?, tables_compared = ?, "
                + "completed = ?, cancelled = ?, error_flag = ?, last_update_time = ? "
                + "where source_node_id = ? and compare_id = ?");

        // The increment happens inside the database, so the caller does not read the count first.
        // For example, tables_compared 3 becomes 4. Bind the update time, then the source node id,
        // then the compare id.
        putSql("updateCompareStatusComparedSql", ""
                + "update $(compare_status) "
                + "set last_update_time = ?, tables_compared = tables_compared + 1 "
                + "where source_node_id = ? and compare_id = ?");

        // The first three columns, compare_id, source_node_id and step_num, are the key that the
        // update and select statements use to find a step. Arguments follow the column order
        // listed here.
        putSql("insertCompareTableStatusSql", ""
                + "insert into $(compare_table_status) ("
                + "compare_id, source_node_id, step_num, target_node_id, "
                + "current_level, status, "
                + "source_catalog_name, source_schema_name, source_table_name, source_row_count, source_row_count_millis, source_row_extract_millis, source_row_extract_size, "
                + "source_row_sort_millis, source_row_checksum_millis, source_row_filter_millis, source_table_checksum_millis, source_inflight_count, "
                + "source_inflight_millis, source_chunk_millis, "
                + "target_catalog_name, target_schema_name, target_table_name, target_row_count, target_row_count_millis, target_row_extract_millis, "
                + "target_row_extract_size, target_row_sort_millis, target_row_checksum_millis, target_row_filter_millis, target_table_checksum_millis, "
                + "target_inflight_count, target_inflight_millis, target_chunk_millis, "
                + "chunk_match_count, chunk_diff_count, chunk_diff_list, chunk_compare_millis, "
                + "row_match_count, row_diff_count, row_missing_count, row_extra_count, row_compare_millis, "
                + "repair_query_millis, repair_load_millis, repair_reject_count, "
                + "match_flag, ignore_flag, error_flag, error_message, start_time, end_time, last_update_time"
                + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        // The set columns follow the insert's order, but the key columns move to the where clause,
        // so the insert's argument array can't serve both.
        putSql("updateCompareTableStatusSql", ""
                + "update $(compare_table_status) "
                + "set target_node_id = ?, current_level = ?, status = ?, "
                + "source_catalog_name = ?, source_schema_name = ?, source_table_name = ?, source_row_count = ?, "
                + "source_row_count_millis = ?, source_row_extract_millis = ?, source_row_extract_size = ?, source_row_sort_millis = ?, "
                + "source_row_checksum_millis = ?, source_row_filter_millis = ?, source_table_checksum_millis = ?, " 
                + "source_inflight_count = ?, source_inflight_millis = ?, source_chunk_millis = ?, "
                + "target_catalog_name = ?, target_schema_name = ?, target_table_name = ?, target_row_count = ?, "
                + "target_row_count_millis = ?, target_row_extract_millis = ?, target_row_extract_size = ?, target_row_sort_millis = ?, "
                + "target_row_checksum_millis = ?, target_row_filter_millis = ?, target_table_checksum_millis = ?, " 
                + "target_inflight_count = ?, target_inflight_millis = ?, target_chunk_millis = ?, "
                + "chunk_match_count = ?, chunk_diff_count = ?, chunk_diff_list = ?, chunk_compare_millis = ?, " 
                + "row_match_count = ?, row_diff_count = ?, row_missing_count = ?, row_extra_count = ?, row_compare_millis = ?, "
                + "repair_query_millis = ?, repair_load_millis = ?, repair_reject_count = ?, "
                + "match_flag = ?, ignore_flag = ?, error_flag = ?, error_message = ?, "
                + "start_time = ?, end_time = ?, last_update_time = ? "
                + "where compare_id = ? and source_node_id = ? and step_num = ?");

        // Sets only the completed flag and the update time. The matching status row is updated
        // separately by completeCompareStatus.
        putSql("completeCompareRequest", ""
                + "update $(compare_request) "
                + "set completed = 1, last_update_time = ? "
                + "where source_node_id = ? and compare_id = ?");

        putSql("completeCompareStatus", ""
                + "update $(compare_status) "
                + "set completed = 1, end_time = ?, last_update_time = ? "
                + "where source_node_id = ? and compare_id = ?");

        // The cancelled = 0 guard makes a repeated cancel update no rows. last_update_by therefore
        // keeps the first user who cancelled, and an update count of zero shows the request was
        // already cancelled.
        putSql("cancelCompareRequest", ""
                + "update $(compare_request) "
                + "set cancelled = 1, last_update_by = ?, last_update_time = ? "
                + "where source_node_id = ? and compare_id = ? and cancelled = 0");

        putSql("cancelCompareStatus", ""
                + "update $(compare_status) "
                + "set cancelled = 1, end_time = ?, last_update_time = ? "
                + "where source_node_id = ? and compare_id = ?");

        // status is bound twice: first as the new value, last as the value to skip. When both are
        // the same value, steps already in that status keep their start and end times.
        putSql("cancelCompareTableStatus", ""
                + "update $(compare_table_status) "
                + "set status = ?, ignore_flag = 1, start_time = ?, end_time = ?, last_update_time = ? "
                + "where source_node_id = ? and compare_id = ? and status != ?");
    }
}
