/*
 * Command-line front end for ConsoleLogSource. It parses the options, opens two connections to the
 * same URL and resolves the SCN range from the arguments or from the database. On request it
 * prints the first or current SCN, and when tables are given it mines them and prints each row as
 * JSON. If none of these three actions is requested it prints usage. Both connections are closed
 * when run ends, whatever happens.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class OracleLogMinerCommand {

    /**
     * Serializes rows and data objects for output.
     */
    private Gson gson = new Gson();
    private static final String START_SCN_OPT = "s"; 
    private static final String END_SCN_OPT = "e";
    private static final String CURRENT_SCN_OPT = "scn";
    private static final String FIRST_SCN_OPT = "firstScn";
    private static final String TABLES_OPT = "t";
    private static final String USER_OPT = "u";
    private static final String PASSWORD_OPT = "p";
    private static final String URL_OPT = "c";
    private static final String RAW_OPT = "r";


    public static void main(String[] args) throws Exception 
    {
        OracleLogMinerCommand command = new OracleLogMinerCommand();
        command.run(args);
    }
    
    public void run(String[] args) throws Exception {
        Options options = new Options();
        options.addOption(START_SCN_OPT, "startScn", true, "Starting SCN to mine.");
        options.addOption(END_SCN_OPT, "endScn", true, "Ending SCN to mine.");
        options.addOption(CURRENT_SCN_OPT, "scn", false, "Output the current SCN that the Oracle instance is at.");
        options.addOption(TABLES_OPT, "tables", true, "Filter results for given comma-seperated list of operations");
        options.addOption(USER_OPT, "user", true, "Database username");
        options.addOption(PASSWORD_OPT, "password", true, "Database password");
        options.addOption(URL_OPT, "connectionUrl", true, "Database JDBC Connection URL");
        options.addOption(FIRST_SCN_OPT, "firstScn", false, "Query first known SCN.");
        options.addOption(RAW_OPT, "raw", false, "Outputs raw oracle log rows. Useful when DDL is needed or your user doesn't have visibility to the tables mined.");
        
        CommandLineParser parser = new DefaultParser();
        
        CommandLine cmd = parser.parse( options, args);

        String user = cmd.getOptionValue(USER_OPT);
        String password = cmd.getOptionValue(PASSWORD_OPT);
        String url = cmd.getOptionValue(URL_OPT);

        // Loads the Oracle JDBC driver by name; run fails if the driver is not on the classpath.
        Class.forName("oracle.jdbc.driver.OracleDriver");
        Connection connection = DriverManager.getConnection(
                url, user, password);
        // A second connection is opened because ConsoleLogSource refuses one instance for both
        // roles.
        Connection logMinerConnection = null;
        try {
        logMinerConnection = DriverManager.getConnection(
                url, user, password);
        
        // The LogMiner connection comes first and the metadata connection second; no data source
        // is set, so miner.stop() leaves both open for the finally below.
        LogMinerOptions logMinerOptions = new LogMinerOptions(logMinerConnection, connection);
        ConsoleLogSource miner = new ConsoleLogSource(logMinerOptions);
        // A missing -s uses the first SCN of the current log and a missing -e the current SCN;
        // Long.valueOf throws on non-numeric text.
        long startScn = -1; 
        if(cmd.hasOption(START_SCN_OPT)) {
            startScn = Long.valueOf(cmd.getOptionValue(START_SCN_OPT));
        } else {
            startScn = miner.getFirstScn();
        }
        
        long endScn = -1; 
        if(cmd.hasOption(END_SCN_OPT)) {
            endScn = Long.valueOf(cmd.getOptionValue(END_SCN_OPT));
        } else {
            endScn = miner.getLastScn();
        }
        
        logMinerOptions.setStartScn(startScn);
        // The end is stored one below the given or current value; for example, -e 5000 mines up to
        // 4999.
        logMinerOptions.setEndScn(endScn-1);
        miner.setOptions(logMinerOptions);
        
        boolean didSomething = false;
        
        if(cmd.hasOption(FIRST_SCN_OPT)){
            println("FirstKnownSCN: " + miner.getFirstScn());
            didSomething = true;
        }
        if(cmd.hasOption(CURRENT_SCN_OPT)){
            println("CurrentSCN: " + miner.getLastScn());
            didSomething = true;
        }
        if(cmd.hasOption(TABLES_OPT)){
            didSomething = true;
            
            // Example: "A,B,A" becomes the ordered set {A, B}; names are matched against
            // TABLE_NAME exactly as typed.
            String []tablesSplit = cmd.getOptionValue(TABLES_OPT).split(",");
            Set<String> tableNames = new LinkedHashSet<String>(Arrays.asList(tablesSplit));
     
            logMinerOptions.setTableNames(tableNames);
            
            miner.open();
            try {
                OracleLogRow row = null;
                while ( (row = miner.readRow()) != null) {
                    // Raw mode prints every row; otherwise only DML rows are converted and
                    // printed, and conversion errors propagate out of run.
                    if(cmd.hasOption(RAW_OPT)) {
                        printRow(row);
                    }
                    else if(row.isDml()) {
                        DataObject dataObject = miner.toDataObject(row);
                        printDataObject(dataObject);
                    }
                }
            } finally {
                // Ends the LogMiner session even when reading fails.
                miner.stop();
            }
        }
        
        if(!didSomething) {
            println("No tables to mine specified. Use the -" + TABLES_OPT + " option.");
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp( "OracleLogMiner", options );
        }

        } finally {
            // The nested finally closes connection even if closing logMinerConnection throws.
            try {
                if (logMinerConnection != null) {
                    logMinerConnection.close();
                }
            } finally {
                connection.close();
            }
        }
    }
    
    
    
    protected void printDataObject(DataObject dataObject) {
        println(gson.toJson(dataObject));
    }
    protected void printRow(OracleLogRow row) {
        println(gson.toJson(row));
    }
    /**
     * All output passes through here, so a subclass can redirect it.
     */
    protected void println(String msg) {
        System.out.println(msg);
    }
}
