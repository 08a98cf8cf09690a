/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.load;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.writer.DatabaseWriterFilterAdapter;

/**
 * A load filter whose scripts are Java: each script is the body of {@link JavaLoadFilter#execute}.
 */
public abstract class JavaDatabaseWriterFilter extends DatabaseWriterFilterAdapter {

    public interface JavaLoadFilter {

        boolean execute(DataContext context, Table table, CsvData data, Exception error);
    }

    protected static final String HEADER = "import org.norsator.symmetric.load.*;\n" + "import org.norsator.symmetric.io.data.*;\n"
            + "import org.norsator.db.model.*;\n" + "import java.util.*;\n"
            + "public class JavaDatabaseWriterFilterExt implements JavaDatabaseWriterFilter.JavaLoadFilter { \n"
            + "    public boolean execute(DataContext context, Table table, CsvData data, Exception error) {\n\n";

    /**
     * The lines that come before a script's first line once it is wrapped in its class.
     */
    public static int countHeaderLines() {
        return HEADER.split("\n").length;
    }
}
