/*
 * Builds and drives the SQL Server bcp command line for table loads and query exports, on top of
 * BcpCommand. The server collation is read once at construction. The server name, instance and
 * port are worked out from the JDBC URL and the server's own name. For each load a non-XML format
 * file is written that maps every staged column to a target column, with the field and row
 * terminators. Chained setters turn on extra bcp switches for null handling, certificate trust,
 * quoted identifiers, code page and trigger firing. Output lines carrying the received total are
 * parsed for the row count.
 */
package com.norsator.symmetric.db.bulk;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsSqlBcpCommand extends BcpCommand {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    protected boolean fireTriggers;
    protected boolean useInstance;
    protected String instanceName;
    protected boolean keepNullValues;
    protected boolean trustServerCert;
    protected boolean useQuotedIdentifiers;
    protected String codePage;

    public MsSqlBcpCommand(IDatabasePlatform platform, String bcpPath, String dbUrl) {
        super(platform, bcpPath, dbUrl);
        // Read once per command and written into the format file for CHAR and VARCHAR columns; a
        // null result leaves those entries without a collation.
        collation = platform.getSqlTemplate().queryForString("SELECT CONVERT (varchar(256), SERVERPROPERTY('collation'));");
    }

    @Override
    protected String resolveBcpPath(String bcpPath) {
        // With no path configured, a bcp bundled under tools/mssql relative to the working
        // directory is used if it is executable; otherwise the blank value is returned as given.
        if (StringUtils.isBlank(bcpPath)) {
            File cmdFile = new File("tools/mssql/" + (SystemUtils.IS_OS_WINDOWS ? "bcp.exe" : "bin/bcp"));
            if (cmdFile.canExecute()) {
                bcpPath = cmdFile.getAbsolutePath();
            }
        }
        return bcpPath;
    }
    
    /**
     * Runs execute in QUERY_OUT direction with the query text, passing null where a database table
     * would go.
     */
    public void exportQuery(IStagedResource dataFile, IStagedResource formatFile, Table table, String query) {
        execute(dataFile, formatFile, table, null, Direction.QUERY_OUT, query);
    }

    @Override
    protected List<String> buildCommand(IStagedResource dataFile, IStagedResource formatFile, Table table,
            Direction direction, String query) {
        // Without both a user and a password, BcpCommand has already added -T (trusted connection).
        List<String> cmd = super.buildCommand(dataFile, formatFile, table, direction, query);
        // -E is always added, so identity values are taken from the data file rather than
        // generated by the server.
        cmd.add("-E");
        if (keepNullValues) {
            // -k keeps empty fields as null instead of applying column defaults.
            cmd.add("-k");
        }
        if (trustServerCert && !SystemUtils.IS_OS_WINDOWS) {
            cmd.add("-u");
        }
        if (useQuotedIdentifiers) {
            cmd.add("-q");
        }
        // An explicit code page wins. Otherwise, on Windows with file.encoding UTF-8, code page
        // 65001 is passed; in every other case no -C is given.
        if (StringUtils.isNotBlank(codePage)) {
            cmd.add("-C");
            cmd.add(codePage);
        } else if (SystemUtils.IS_OS_WINDOWS && StandardCharsets.UTF_8.name().equalsIgnoreCase(System.getProperty("file.encoding"))) {
            cmd.add("-C");
            cmd.add("65001");
        }
        // FIRE_TRIGGERS is added only for loads in direction IN, because exports insert nothing.
        if (fireTriggers && direction == Direction.IN) {
            cmd.add("-h");
            cmd.add("FIRE_TRIGGERS");
        }
        return cmd;
    }

    @Override
    protected void addTerminatorArgs(List<String> cmd, IStagedResource formatFile) {
        // The terminators are already in the format file that prepareFormatFile writes, so only -f
        // and the file's bare name are passed, not its full path.
        cmd.add("-f");
        cmd.add(formatFile.getFile().getName());
    }

    @Override
    protected boolean isRowCountLine(String line) {
        // bcp prints the loaded row count on a summary line containing this text.
        return line.contains("Total received");
    }

    @Override
    protected long parseRowCount(String line) {
        long count = 0;
        // Splits on ": ". For example, "Total received: 1500" gives 1500. A line without the
        // separator, or with non-numeric text after it, yields 0.
        String[] tokens = line.split(": ");
        if (tokens != null && tokens.length > 1) {
            try {
                count = Long.parseLong(tokens[1]);
            } catch (NumberFormatException e) {}
        }
        return count;
    }

    @Override
    protected void prepareFormatFile(IStagedResource formatFile, Table table, Table databaseTable) {
        try {
            // The whole format file is written in the platform default charset.
            OutputStream out = formatFile.getOutputStream();
            // Version
            out.write("8.0\n".getBytes(Charset.defaultCharset()));

            // Number of columns
            int columnCount = table.getColumnCount();
            out.write((columnCount + "\n").getBytes(Charset.defaultCharset()));

            // Format file body
            Column[] columns = table.getColumns();

            // Maps each target column name to its 1-based position, so staged columns can be in a
            // different order from the target table.
            Map<String, Integer> targetColumnMap = new HashMap<String, Integer>();
            if (databaseTable != null) {
                String[] targetColumnNames = databaseTable.getColumnNames();
                for (int i = 0; i < targetColumnNames.length; i++) {
                    targetColumnMap.put(targetColumnNames[i], i + 1);
                }
            }

            final StringBuilder columnBuilder = new StringBuilder();
            // Each entry reads: host field number, SQLCHAR, prefix length 0, length 0, quoted
            // terminator, server column number, column name, collation. For example, a second of
            // three columns written to target column 3 gives 2 SQLCHAR 0 0 "|" 3 name followed by
            // the collation.
            for (int i = 1; i <= columnCount; i++) {
                Column column = columns[i - 1];
                columnBuilder.append(i + " SQLCHAR 0 0 ");

                // Add terminator or not
                if (i < columnCount) {
                    // escapeJava turns control characters into escapes, so a tab terminator is
                    // written as \t inside the quotes.
                    columnBuilder.append("\"" + StringEscapeUtils.escapeJava(fieldTerminator) + "\" ");
                } else {
                    // The last field ends with the row terminator, which closes each data row.
                    columnBuilder.append("\"" + StringEscapeUtils.escapeJava(rowTerminator) + "\" ");
                }

                int targetColumnIndex = i;
                if (databaseTable != null) {
                    // With a database table, the server column number comes from the name lookup
                    // rather than the staged position. For example, a staged first column that is
                    // third in the target is written as 3.
                    targetColumnIndex = targetColumnMap.get(column.getName());
                }
                columnBuilder.append(targetColumnIndex + " " + column.getName() + " ");
                
                // For character columns we need to provide collation information
                // so the bcp accurately loads the characters
                if (column.getJdbcTypeCode() == Types.CHAR || column.getJdbcTypeCode() == Types.VARCHAR) {
                    if (collation != null) {
                        columnBuilder.append(collation);
                    }
                } else {
                    // Non-character columns get an empty quoted collation in that slot.
                    columnBuilder.append("\"\"");
                }

                if (i < columnCount) {
                    columnBuilder.append("\n");
                } else {
                    // Only the last entry ends with CR LF; the others end with LF alone.
                    columnBuilder.append("\r\n");
                }
            }
            out.write(columnBuilder.toString().getBytes(Charset.defaultCharset()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The staged resource is closed whether the writes succeeded or failed.
            formatFile.close();
        }
    }
    
    @Override
    protected String getServerName() {
        String server = super.getServerName();

        // bcp takes the instance after a backslash and the port after a comma. For example:
        // db1\inst,1433.
        if (instanceName != null && useInstance) {
            // The instance is appended only when instances are enabled and setUseInstance found
            // one in @@SERVERNAME.
            server += "\\" + instanceName;
        }
        
        if (port != null) {
            server += "," + port;
        }

        return server;
    }
    
    @Override
    protected void loadServerName(String dbUrl) {
        // A semicolon starts the JDBC connection properties. server or serverName, and port or
        // portNumber, are looked up there first, matched without regard to case.
        int index = dbUrl.indexOf(";");
        if (index != -1) {
            // Attempt to parse the connection string
            String connectionProperties = dbUrl.substring(index);
            serverName = getConnectionProperty(connectionProperties, "server");
            if (serverName == null) {
                serverName = getConnectionProperty(connectionProperties, "serverName");
            }
            
            if (serverName != null) {
                int instanceNameIndex = serverName.indexOf("\\");
                if (instanceNameIndex != -1) {
                    // Any \instance suffix is cut off here; getServerName appends the instance
                    // separately.
                    serverName = serverName.substring(0, instanceNameIndex);
                }
            }
            
            port = getConnectionProperty(connectionProperties, "port");
            if (port == null) {
                port = getConnectionProperty(connectionProperties, "portNumber");
            }
            // If both values came from the properties, the host part is not parsed. Otherwise only
            // the text before the properties is parsed, and only to fill values still null.
            if (serverName != null && port != null) {
                return;
            } else {
                dbUrl = dbUrl.substring(0, index);
            }
        }

        index = dbUrl.indexOf("://");
        if (index != -1) {
            dbUrl = dbUrl.substring(index + 3);
        }

        index = dbUrl.indexOf("/");
        if (index != -1) {
            dbUrl = dbUrl.substring(0, index);
        }

        index = dbUrl.indexOf("\\");
        if (index != -1) {
            // A backslash instance is dropped from the host part. For example, db1\inst:1433
            // leaves db1 with no port.
            dbUrl = dbUrl.substring(0, index);
        }

        index = dbUrl.indexOf(":");
        if (index != -1) {
            if (serverName == null) {
                serverName = dbUrl.substring(0, index);
            }
            if (port == null) {
                port = dbUrl.substring(index + 1);
            }
        } else if (serverName == null) {
            serverName = dbUrl;
        }
    }
    
    protected String getConnectionProperty(String connectionProperties, String propertyName) {
        // Searches without regard to case for ;name=. For example, ';portNumber=1433;user=sa' with
        // portNumber gives '1433'. The value runs to the next semicolon or to the end, and null
        // means the property is absent.
        int index = Strings.CI.indexOf(connectionProperties, ";" + propertyName + "=");
        if (index != -1) {
            index += propertyName.length() + 2;
            String propertyValue = connectionProperties.substring(index);
            index = propertyValue.indexOf(";");
            if (index != -1) {
                propertyValue = propertyValue.substring(0, index);
            }
            return propertyValue;
        }
        return null;
    }

    public MsSqlBcpCommand setUseInstance(boolean useInstance) {
        this.useInstance = useInstance;
        if (useInstance) {
            // Asks the server for @@SERVERNAME and keeps the text after the last backslash. For
            // example, HOST\INST1 gives INST1, while a name with no backslash gives null, so no
            // instance is appended.
            String serverName = platform.getSqlTemplate().queryForString("SELECT @@SERVERNAME;");
            logger.debug("MSSQL SELECT @@SERVERNAME value: {}", serverName);
            instanceName = StringUtils.trimToNull(StringUtils.substringAfterLast(serverName, "\\"));
            logger.debug("instance value: {}", instanceName);
        }
        return this;
    }    

    public MsSqlBcpCommand setFireTriggers(boolean fireTriggers) {
        this.fireTriggers = fireTriggers;
        return this;
    }

    public MsSqlBcpCommand setKeepNullValues(boolean keepNullValues) {
        this.keepNullValues = keepNullValues;
        return this;
    }

    public MsSqlBcpCommand setTrustServerCert(boolean trustServerCert) {
        this.trustServerCert = trustServerCert;
        return this;
    }

    public MsSqlBcpCommand setUseQuotedIdentifiers(boolean useQuotedIdentifiers) {
        this.useQuotedIdentifiers = useQuotedIdentifiers;
        return this;
    }

    public MsSqlBcpCommand setCodePage(String codePage) {
        this.codePage = codePage;
        return this;
    }    
}
