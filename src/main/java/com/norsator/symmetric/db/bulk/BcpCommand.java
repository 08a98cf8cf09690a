/*
 * Builds and runs a bcp process that copies a table into or out of a staged data file. It logs the
 * process output and fails on a non-zero exit code. load and unload both go through execute, which
 * asks buildCommand for the argument list, calls the prepareFormatFile hook, then starts the
 * process in the format file's directory. Subclasses adjust the arguments, path resolution, server
 * lookup or format file through protected hooks. Terminators, credentials and batch size are set
 * with chained setters before load or unload runs.
 */
package com.norsator.symmetric.db.bulk;

import com.norsator.symmetric.console.impl.EncodedString;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BcpCommand {
    private final static Logger log = LoggerFactory.getLogger(new EncodedString(new long[] {
            1787178502621614637L, -5500410744464375927L, 9221158593526906876L,
            3194910588833098800L, -1225099033813211544L, 5506894352403475242L,
            -7400618816327352831L }).toString());

    protected IDatabasePlatform platform;

    protected String rowTerminator;

    protected String fieldTerminator;

    protected String bcpExecutable;

    protected String user;

    protected String password;

    protected String serverName;

    protected String port;

    /**
     * Zero or less means no -b argument, and every row-count line of an unload is logged.
     */
    protected int batchSize;

    protected String collation;

    protected enum Direction {
        IN, OUT, QUERY_OUT
    }

    public BcpCommand(IDatabasePlatform platform, String bcpPath, String dbUrl) {
        this.platform = platform;
        // If resolveBcpPath gives a blank result, the bare name bcp is used and the operating
        // system looks it up on its search path.
        bcpExecutable = StringUtils.defaultIfBlank(resolveBcpPath(bcpPath), "bcp");
        
        // Runs a query during construction, so the database has to be reachable when the command
        // is created.
        loadServerName(dbUrl);
    }

    protected String resolveBcpPath(String bcpPath) {
        return bcpPath;
    }

    public void load(IStagedResource dataFile, IStagedResource formatFile, Table table, Table databaseTable) {
        execute(dataFile, formatFile, table, databaseTable, Direction.IN, null);
    }

    public void unload(IStagedResource dataFile, IStagedResource formatFile, Table table) {
        // databaseTable is null on unload, so prepareFormatFile overrides must accept a null
        // database table.
        execute(dataFile, formatFile, table, null, Direction.OUT, null);
    }

    protected List<String> buildCommand(IStagedResource dataFile, IStagedResource formatFile, 
            Table table, Direction direction, String query) {
        List<String> cmd = new ArrayList<String>();
        cmd.add(bcpExecutable);
        // The order follows bcp's positional form: source (table or query), direction keyword,
        // data file, then options. Example for IN: bcp <table> in data.txt -c -t , -r \n -S
        // <server> -U <user> -P <pw> -b 1000 -m 1.
        if (direction == Direction.IN || direction == Direction.OUT) {
            cmd.add(table.getFullyQualifiedTableName());
        } else if (direction == Direction.QUERY_OUT) {
            cmd.add(query);
        }
        if (direction == Direction.IN) {
            cmd.add("in");
        } else if (direction == Direction.OUT) {
            cmd.add("out");
        } else if (direction == Direction.QUERY_OUT) {
            cmd.add("queryout");
        }
        // Only the file name is passed. It resolves against the working directory that execute
        // sets to the format file's directory, so the data file must sit in that same directory.
        cmd.add(dataFile.getFile().getName());
        // Character mode with explicit terminators. The format file is ignored in the base class,
        // but overrides may use it.
        addTerminatorArgs(cmd, formatFile);
        cmd.add("-S");
        cmd.add(getServerName());
        // If either credential is missing, neither is sent, and the else branch passes -T instead.
        if (!StringUtils.isEmpty(user) && !StringUtils.isEmpty(password)) {
            cmd.add("-U");
            cmd.add(user);
            cmd.add("-P");
            cmd.add(password);
        } else {
            cmd.add("-T");
        }
        if (batchSize > 0) {
            cmd.add("-b");
            cmd.add(String.valueOf(batchSize));
        }
        cmd.add("-m");
        cmd.add("1");
        return cmd;
    }

    protected void addTerminatorArgs(List<String> cmd, IStagedResource formatFile) {
        cmd.add("-c");
        cmd.add("-t");
        // A terminator that was never set is null here, and ProcessBuilder.start throws
        // NullPointerException for a null argument.
        cmd.add(fieldTerminator);
        cmd.add("-r");
        cmd.add(rowTerminator);
    }

    protected void execute(IStagedResource dataFile, IStagedResource formatFile, 
            Table table, Table databaseTable, Direction direction, String query) {
        // Created before the try so the catch can log whatever was built. The list is still empty
        // if buildCommand itself threw.
        List<String> cmd = new ArrayList<String>();
        try {
            cmd = buildCommand(dataFile, formatFile, table, direction, query);
            // Runs after the arguments are built but before the process starts, so the format file
            // is ready when bcp reads it.
            prepareFormatFile(formatFile, table, databaseTable);
            File parentDir = formatFile.getFile().getParentFile();
            if (log.isDebugEnabled()) {
                log.debug("Working dir: {} ", parentDir.getAbsolutePath());
                log.debug("Running: {} ", maskPasswords(cmd));                
            }
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.directory(parentDir);
            // Merging stderr into stdout lets a single reader drain both streams, so the child
            // cannot block on a full error pipe.
            pb.redirectErrorStream(true);
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            // The output is read to end of stream before waitFor, so the child never stalls on a
            // full output buffer.
            while ((line = reader.readLine()) != null) {
                if (!line.equals("")) {
                    // Progress lines of an unload are only logged at batch boundaries
                    if (direction == Direction.OUT && isRowCountLine(line)) {
                        long rowCount = parseRowCount(line);
                        // Example with batchSize 1000: a line starting with 2000 is logged and one
                        // starting with 1500 is not. A count that fails to parse is taken as 0 and
                        // logged.
                        if (rowCount == 0 || batchSize <= 0 || parseRowCount(line) % batchSize == 0) {
                            log.info(line);                            
                        }
                    } else {
                        log.info(line);                        
                    }
                }
            }
            int rc = process.waitFor();
            if (rc != 0) {
                // Thrown inside the try, so the catch below logs the masked arguments and rethrows
                // this exception as it is.
                throw new RuntimeException("Process builder returned " + rc);
            }
        } catch (Exception e) {
            log.info("Command args: {}", maskPasswords(cmd));
            // Checked exceptions such as IOException or InterruptedException are wrapped; runtime
            // exceptions keep their type.
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    protected boolean isRowCountLine(String line) {
        return line.contains("rows successfully bulk-copied");
    }

    protected long parseRowCount(String line) {
        long count = 0;
        // The count is the first space-separated token, so "1000 rows successfully bulk-copied"
        // yields 1000. A non-numeric first token yields 0.
        String[] tokens = line.split(" ");
        if (tokens != null && tokens.length > 0) {
            try {
                count = Long.parseLong(tokens[0]);
            } catch (NumberFormatException e) {
            }
        }
        return count;
    }

    /**
     * Left empty because the base command uses -c with terminators rather than a format file.
     */
    protected void prepareFormatFile(IStagedResource formatFile, Table table, Table databaseTable) {
    }

    // Copy of the arguments with the value following -P replaced for logging
    protected List<String> maskPasswords(List<String> cmd) {
        List<String> args = new ArrayList<String>(cmd);
        ListIterator<String> iter = args.listIterator();
        while (iter.hasNext()) {
            String arg = iter.next();
            // The match ignores case, so -p is masked as well. Example: [-U, u, -P, pw] becomes
            // [-U, u, -P, ***]. A -P in last position has no value and is left alone.
            if ("-P".equalsIgnoreCase(arg) && iter.hasNext()) {
                iter.next();
                iter.remove();
                iter.add("***");
            }
        }
        return args;
    }

    protected String getServerName() {
        return serverName;
    }

    protected void loadServerName(String dbUrl) {
        // The server name comes from the database itself rather than from dbUrl. It is fetched
        // once and sent as -S on every run.
        serverName = platform.getSqlTemplate().queryForString("SELECT @@servername");
    }

    public BcpCommand setRowTerminator(String rowTerminator) {
        // A null or empty value keeps the earlier terminator instead of clearing it.
        if (rowTerminator != null && rowTerminator.length() > 0) {
            this.rowTerminator = rowTerminator;
        }
        return this;
    }

    public String getRowTerminator() {
        return rowTerminator;
    }

    public BcpCommand setFieldTerminator(String fieldTerminator) {
        if (fieldTerminator != null && fieldTerminator.length() > 0) {
            this.fieldTerminator = fieldTerminator;
        }
        return this;
    }

    public String getFieldTerminator() {
        return fieldTerminator;
    }

    /**
     * Each setter returns this, so a command can be configured in one chained expression.
     */
    public BcpCommand setUser(String dbUser) {
        this.user = dbUser;
        return this;
    }

    public BcpCommand setPassword(String dbPassword) {
        this.password = dbPassword;
        return this;
    }

    public BcpCommand setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public BcpCommand setCollation(String collation) {
        this.collation = collation;
        return this;
    } 

}
