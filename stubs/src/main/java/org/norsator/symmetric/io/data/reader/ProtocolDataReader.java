/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.norsator.db.model.Table;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.Batch.BatchType;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.IDataReader;
import org.norsator.symmetric.io.stage.IStagedResource;

/**
 * Reads batches written in the engine's text protocol: one comma separated line per token, the
 * first value naming it.
 * <pre>
 * nodeid,&lt;source node&gt;    binary,&lt;encoding&gt;    channel,&lt;channel&gt;    batch,&lt;batch id&gt;
 * catalog,&lt;name&gt;    schema,&lt;name&gt;    table,&lt;name&gt;    keys,&lt;pk columns&gt;    columns,&lt;columns&gt;
 * old,&lt;old values of the next row&gt;    insert|update,&lt;values&gt;    delete,&lt;key values&gt;
 * sql,&lt;statement&gt;    create,&lt;table xml&gt;    commit,&lt;batch id&gt;
 * </pre>
 */
public class ProtocolDataReader implements IDataReader {

    protected BatchType batchType;

    protected String targetNodeId;

    protected BufferedReader reader;

    protected IStagedResource stagedResource;

    protected DataContext context;

    protected String sourceNodeId;

    protected BinaryEncoding binaryEncoding = BinaryEncoding.HEX;

    protected String channelId;

    protected String catalog;

    protected String schema;

    protected Table table;

    /** The key columns named before the columns line of the current table. */
    protected String[] keys;

    protected String[] oldData;

    protected Object next;

    protected Batch batch;

    public ProtocolDataReader(BatchType batchType, String targetNodeId, StringBuilder input) {
        this(batchType, targetNodeId, new BufferedReader(new StringReader(input.toString())));
    }

    public ProtocolDataReader(BatchType batchType, String targetNodeId, String input) {
        this(batchType, targetNodeId, new BufferedReader(new StringReader(input)));
    }

    public ProtocolDataReader(BatchType batchType, String targetNodeId, IStagedResource stagedResource) {
        this.batchType = batchType;
        this.targetNodeId = targetNodeId;
        this.stagedResource = stagedResource;
    }

    public ProtocolDataReader(BatchType batchType, String targetNodeId, BufferedReader reader) {
        this.batchType = batchType;
        this.targetNodeId = targetNodeId;
        this.reader = reader;
    }

    @Override
    public void open(DataContext context) {
        this.context = context;
        if (reader == null && stagedResource != null) {
            reader = stagedResource.getReader();
        }
    }

    /**
     * The next batch, table or row of the input, or null at its end.
     */
    public Object readNext() {
        try {
            String line = reader.readLine();
            while (line != null) {
                if (line.isEmpty()) {
                    line = reader.readLine();
                    continue;
                }
                String[] tokens = CsvUtils.tokenizeCsvData(line);
                String token = tokens[0];
                String[] values = Arrays.copyOfRange(tokens, 1, tokens.length);
                switch (token) {
                    case "nodeid":
                        sourceNodeId = values[0];
                        break;
                    case "binary":
                        binaryEncoding = BinaryEncoding.valueOf(values[0]);
                        break;
                    case "channel":
                        channelId = values[0];
                        break;
                    case "batch":
                        batch = new Batch(batchType, Long.parseLong(values[0]), channelId, binaryEncoding, sourceNodeId, targetNodeId, false);
                        table = null;
                        return batch;
                    case "catalog":
                        catalog = values.length > 0 ? values[0] : null;
                        break;
                    case "schema":
                        schema = values.length > 0 ? values[0] : null;
                        break;
                    case "table":
                        table = new Table(catalog, schema, values[0]);
                        keys = null;
                        break;
                    case "keys":
                        keys = values;
                        table = new Table(table.getCatalog(), table.getSchema(), table.getName(), table.getColumnNames(), values);
                        break;
                    case "columns":
                        table = new Table(table.getCatalog(), table.getSchema(), table.getName(), values,
                                keys != null ? keys : table.getPrimaryKeyColumnNames());
                        return table;
                    case "old":
                        oldData = values;
                        break;
                    case "insert":
                    case "update":
                    case "delete":
                    case "sql":
                    case "create":
                    case "bsh":
                        return row(token, values);
                    case "commit":
                        batch = null;
                        break;
                    default:
                        break;
                }
                line = reader.readLine();
            }
            return null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected CsvData row(String token, String[] values) {
        DataEventType type = DataEventType.valueOf(token.toUpperCase());
        CsvData data = new CsvData(type);
        if (type == DataEventType.DELETE) {
            data.putParsedData(CsvData.PK_DATA, values);
            data.putParsedData(CsvData.OLD_DATA, oldData);
        } else {
            data.putParsedData(CsvData.ROW_DATA, values);
            data.putParsedData(CsvData.OLD_DATA, oldData);
        }
        oldData = null;
        return data;
    }

    @Override
    public Batch nextBatch() {
        Object object = next != null ? next : readNext();
        next = null;
        while (object != null && !(object instanceof Batch)) {
            object = readNext();
        }
        return (Batch) object;
    }

    @Override
    public Table nextTable() {
        Object object = next != null ? next : readNext();
        next = null;
        while (object instanceof CsvData) {
            object = readNext();
        }
        if (object instanceof Batch) {
            next = object;
            return null;
        }
        return (Table) object;
    }

    @Override
    public CsvData nextData() {
        Object object = next != null ? next : readNext();
        next = null;
        if (object instanceof CsvData) {
            return (CsvData) object;
        }
        next = object;
        return null;
    }

    @Override
    public void close() {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
        }
        if (stagedResource != null) {
            stagedResource.close();
        }
    }
}
