package com.norsator.symmetric.console.remote;

public class RemoteStatusConstants {
    public static final String CMD_HELP = "help";
    public static final String CMD_PING = "ping";
    public static final String CMD_AYT = "ayt";
    public static final String CMD_SQL = "sql";
    public static final String CMD_BSH = "bsh";
    public static final String CMD_BATCH_STATUS = "batchstatus";
    public static final String CMD_BATCH_STOP = "batchstop";
    public static final String CMD_BATCH_PS = "batchps";
    public static final String CMD_PROCESS_STATUS = "processstatus";
    public static final String CMD_META = "meta";
}
