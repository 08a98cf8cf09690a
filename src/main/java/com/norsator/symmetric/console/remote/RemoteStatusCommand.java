package com.norsator.symmetric.console.remote;

import bsh.Interpreter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.h2.tools.Shell;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.ProcessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteStatusCommand {
    final Logger logger = LoggerFactory.getLogger(getClass());
    private Gson gson = new GsonBuilder().create();
    private ISymmetricEngine engine;
    private String command;
    private String remoteNodeId;
    
    public RemoteStatusCommand(ISymmetricEngine engine, String remoteNodeId, String command) {
        this.engine = engine;
        this.remoteNodeId = remoteNodeId;
        this.command = command;
    }
    
    public String execute() throws Exception {
        String commandLowerCase = command.toLowerCase();
        try {
            if (commandLowerCase.startsWith(RemoteStatusConstants.CMD_HELP)) {
                return help();
            } else if (commandLowerCase.startsWith(RemoteStatusConstants.CMD_PING)) {
                return pong();
            } else if (commandLowerCase.startsWith(RemoteStatusConstants.CMD_AYT)) {
                return ayt();
            } else if (commandLowerCase.startsWith(RemoteStatusConstants.CMD_SQL)) {
                return sql();
            } else if (commandLowerCase.startsWith(RemoteStatusConstants.CMD_BSH)) {
                return bsh();
            } else if (commandLowerCase.startsWith(RemoteStatusConstants.CMD_BATCH_STATUS)) {
                return new RemoteBatchStatusCommand(this).execute();
            } else if (commandLowerCase.startsWith(RemoteStatusConstants.CMD_BATCH_PS)) {
                return new RemoteBatchPsCommand(this).execute();
            } else if (commandLowerCase.startsWith(RemoteStatusConstants.CMD_BATCH_STOP)) {
                long batchId = Long.parseLong(command.substring(RemoteStatusConstants.CMD_BATCH_STOP.length() + 1));
                StringBuilder sb = new StringBuilder();
                List<ProcessInfo> infos = engine.getStatisticManager().getProcessInfos();
                for (ProcessInfo info : infos) {
                    if (info.getCurrentBatchId() == batchId) {
                        String msg  = "Sending interrupt to " + info.getKey().toString();
                        logger.info(msg);
                        sb.append(msg + "\n");
                        info.getThread().interrupt();
                    }
                }
                return sb.toString();
            } else if (commandLowerCase.startsWith(RemoteStatusConstants.CMD_PROCESS_STATUS)) {
                return new RemoteProcessStatusCommand(this).execute();
            } else if (commandLowerCase.startsWith(RemoteStatusConstants.CMD_META)) {
                return new RemoteTableMetaDataCommand(this).execute();
            } else {
                return "Unrecognized command: '" + command + "'";
            }
        } catch (Exception ex) {
            logger.warn("Failed to executed command '" + command + "'", ex);
            return ExceptionUtils.getStackTrace(ex);
        }
    }
    
    private String sql() throws SQLException {
        String sql = command.substring(RemoteStatusConstants.CMD_SQL.length());
        Shell shell = new Shell();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(outputStream);
        shell.setOut(ps);
        JdbcSqlTemplate template = (JdbcSqlTemplate)engine.getSqlTemplate();
        shell.runTool(template.getDataSource().getConnection(), 
                new String[] { "-sql", sql });
        return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
    }

    private String bsh() {
        String script = command.substring(RemoteStatusConstants.CMD_BSH.length());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        try {
            Interpreter interpreter = new Interpreter(null, ps, ps, false);        
            interpreter.set("engine", engine);
            interpreter.set("sqlTemplate", engine.getDatabasePlatform().getSqlTemplate());
            interpreter.set("log", logger);
            interpreter.eval(script);
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
            
        } catch (Exception ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("Exception during bsh  '" + script + "'", ex);
            }
            return ex.toString();
        }
    }

    private String ayt() {
        return "node " + engine.getNodeId() + " is here.";
    }

    private String pong() {
        return "pong from " + engine.getNodeId();
    }

    private String help() {
        return "Usage: \n" +
                  "\tping - sends a ping to the remote node.\n" +
                  "\tayt - sends an 'are you there' test to remote node.\n" +
                  "\tsql - sends a sql statement to be run against remote node.\n" +
                  "\tbsh - sends a beanshell script to run against remote node.\n" +
                  "\tbatchstatus - returns batch information based on additional options.\n" +
                  "\t\t[-b] option to provide comma separated list of batches to return status on.\n" +
                  "\t\t[-f json] option to return the status as JSON.\n" +
                  "\t\tWithout [-b], returns unsent batch information.\n" +
                  "\tbatchps - list of batches currently being processed for the calling node.\n" +
                  "\tbatchstop - interrupt any process working on the batch ID given.\n" +
                  "\tmeta - returns catalog, schema, table meta data based on additional options.\n" +
                  "\t\t[-l] option to return only catalogs.\n" +
                  "\t\t[-c] option to return only schemas based on catalog provided.\n" + 
                  "\t\t[-s] opiton to return tables based on catalog(-c) and schema(-s) options";
    }

    public Gson getGson() {
        return gson;
    }

    public ISymmetricEngine getEngine() {
        return engine;
    }
    
    public String getCommand() {
        return command;
    }
    
    public String getRemoteNodeId() {
        return remoteNodeId;
    }
}
