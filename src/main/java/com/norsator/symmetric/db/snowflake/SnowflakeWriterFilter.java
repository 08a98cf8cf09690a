/*
 * Writer filter whose only override returns true from handlesMissingTable for every context and
 * table. All other callbacks keep the adapter's behavior.
 */
package com.norsator.symmetric.db.snowflake;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.writer.DatabaseWriterFilterAdapter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;

public class SnowflakeWriterFilter extends DatabaseWriterFilterAdapter
        implements IDatabaseWriterFilter {

    @Override
    public boolean handlesMissingTable(DataContext context, Table table) {
        return true;
    }
    

}
