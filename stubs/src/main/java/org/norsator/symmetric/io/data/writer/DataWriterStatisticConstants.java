/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.writer;

/**
 * The names under which a writer counts its work in its batch statistics.
 */
public class DataWriterStatisticConstants {

    public static final String LINENUMBER = "LINENUMBER";

    public static final String STATEMENTCOUNT = "STATEMENTCOUNT";

    public static final String INSERTCOUNT = "INSERTCOUNT";

    public static final String UPDATECOUNT = "UPDATECOUNT";

    public static final String DELETECOUNT = "DELETECOUNT";

    public static final String SQLCOUNT = "SQLCOUNT";

    public static final String CREATECOUNT = "CREATECOUNT";

    public static final String SQLROWSAFFECTEDCOUNT = "SQLROWSAFFECTEDCOUNT";

    public static final String FALLBACKINSERTCOUNT = "FALLBACKINSERTCOUNT";

    public static final String FALLBACKUPDATECOUNT = "FALLBACKUPDATECOUNT";

    public static final String MISSINGDELETECOUNT = "MISSINGDELETECOUNT";

    public static final String IGNOREROWCOUNT = "IGNOREROWCOUNT";

    public static final String LOADMILLIS = "LOADMILLIS";

    public static final String FILTERMILLIS = "FILTERMILLIS";
}
