package com.norsator.symmetric.console.impl;

import java.io.IOException;

/**
 * Every write method may throw IOException; only setSource and getRowCount cannot.
 */
public interface CompareWriter {

    public void begin() throws IOException;

    public void writeHeader(String[] pkValues) throws IOException;

    public void writeRow(String[] pkValues) throws IOException;

    public void writeFooter(String[] values) throws IOException;

    public void setSource(boolean isSource);

    public long getRowCount();

    public void end() throws IOException;

}
