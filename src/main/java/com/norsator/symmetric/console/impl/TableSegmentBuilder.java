/*
 * Splits tables into groups linked by foreign keys, using a union-find over array indexes. Each
 * table's lowercase name maps to its index. Every foreign key to a table in the array then joins
 * the two tables' groups. The tables are then bucketed by group root, and each bucket is ordered
 * by Database.sortByForeignKeys.
 */
package com.norsator.symmetric.console.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Table;

/**
 * Groups tables into segments: tables joined by foreign keys, directly or through other tables,
 * share a segment. Segments keep the order of their first table, and each segment lists parents
 * before children.
 */
public class TableSegmentBuilder {

    public static List<List<Table>> buildSegments(Table[] tables) {
        // When two tables share a name, ignoring case, the later index replaces the earlier one,
        // so foreign keys resolve to the later table.
        Map<String, Integer> segmentOf = new LinkedHashMap<String, Integer>();
        int[] parent = new int[tables.length];
        for (int i = 0; i < tables.length; i++) {
            parent[i] = i;
            segmentOf.put(tables[i].getName().toLowerCase(), i);
        }
        for (int i = 0; i < tables.length; i++) {
            for (ForeignKey fk : tables[i].getForeignKeys()) {
                Integer foreign = fk.getForeignTableName() == null ? null : segmentOf.get(fk.getForeignTableName().toLowerCase());
                // Foreign keys to tables that are not in the array are skipped. A self-reference
                // joins a root to itself and changes nothing. For A, B and C where B references A,
                // parent[1] becomes 0, giving the segments [A, B] and [C].
                if (foreign != null) {
                    parent[find(parent, i)] = find(parent, foreign);
                }
            }
        }
        Map<Integer, List<Table>> segments = new LinkedHashMap<Integer, List<Table>>();
        for (int i = 0; i < tables.length; i++) {
            // Groups are keyed by root in the order their first table appears, which keeps the
            // segment order of the input.
            segments.computeIfAbsent(find(parent, i), k -> new ArrayList<Table>()).add(tables[i]);
        }
        List<List<Table>> sorted = new ArrayList<List<Table>>();
        for (List<Table> segment : segments.values()) {
            sorted.add(Database.sortByForeignKeys(segment));
        }
        return sorted;
    }

    /**
     * Walks parent links up to the root, the index that is its own parent.
     */
    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            i = parent[i];
        }
        return i;
    }
}
