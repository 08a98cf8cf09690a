package com.norsator.symmetric.console.impl;

import java.io.IOException;

/**
 * Every write method may throw IOException; only setInError and getProcessingTime cannot.
 */
public interface CompareWriter {

    public void begin() throws IOException;

    public void writeDifferentRow(String[] pkValues) throws IOException;

    public void writeMissingRow(String[] pkValues) throws IOException;

    public void writeExtraRow(String[] values) throws IOException;

    public void setInError(boolean inError);

    public long getProcessingTime();

    public void end() throws IOException;

}
