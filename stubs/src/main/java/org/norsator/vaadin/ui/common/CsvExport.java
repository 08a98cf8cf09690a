/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.common;

import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes the provider's header and rows as comma separated values for download.
 */
public class CsvExport<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IDataProvider<T> dataProvider;

    private String fileName = "export.csv";

    public CsvExport(IDataProvider<T> dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public DownloadHandler getDownloadHandler() {
        return DownloadHandler.fromInputStream(event -> {
            byte[] bytes;
            VaadinSession session = event.getSession();
            session.lock();
            try {
                bytes = toCsv().getBytes(StandardCharsets.UTF_8);
            } finally {
                session.unlock();
            }
            return new DownloadResponse(new ByteArrayInputStream(bytes), fileName, "text/csv", bytes.length);
        });
    }

    protected String toCsv() {
        StringBuilder csv = new StringBuilder();
        appendLine(csv, dataProvider.getHeaders());
        for (List<Object> row : dataProvider.getRows()) {
            appendLine(csv, row);
        }
        return csv.toString();
    }

    private static void appendLine(StringBuilder csv, List<?> values) {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                csv.append(',');
            }
            Object value = values.get(i);
            String text = value == null ? "" : value.toString();
            if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
                text = "\"" + text.replace("\"", "\"\"") + "\"";
            }
            csv.append(text);
        }
        csv.append("\r\n");
    }
}
